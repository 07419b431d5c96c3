/*
 * Lets the user pick where a message is forwarded; the message is identified by msgId and fromType
 * in the photoMessage bundle extra. Loader 1 supplies a friend cursor that buildContactList turns
 * into a list with a letter header before each new initial, plus a side index of those letters.
 * Loader 2 supplies a group cursor that is only kept. A header row offers family, organization and
 * talk-group targets, and the message service is bound in onResume and unbound in onPause.
 */
package com.lorvofen.wemeet.controller.im;

import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.ForwardHelper;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.controller.account.ModifyRemarkActivity;
import com.lorvofen.wemeet.core.db.AdminCursorMapper;
import com.lorvofen.wemeet.core.entity.account.User;
import com.lorvofen.wemeet.im.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class MessageForwardActivity extends AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks
{

	private RelativeLayout		familyButton;
	private RelativeLayout		organizeButton;
	private RelativeLayout		talkgroupButton;
	private View				 headerView;
	ListView 		 friendsList;
	private TextView 		 confirmButton;


	FriendListAdapter friendsAdapter;
	LinearLayout letterLayout;
	TextView letterPopup;

	private ServiceConnection serviceConnection;
	private Intent       serviceIntent;

	SendForwardTask sendTask;
	/**
	 * Flat list handed to the adapter: letter header maps mixed with User objects, in cursor
	 * order.
	 */
	private List contacts = new ArrayList();

	List selectedItems;
	/**
	 * Maps each initial letter to the ListView position of its header row.
	 */
	HashMap		 letterPositions;
	/**
	 * Keeps initials in first-seen order without duplicates, so the side index follows the cursor
	 * order.
	 */
	LinkedHashMap letterIndex;
	private Cursor	 friendCursor;
	private Cursor	 groupCursor;

	ForwardHelper helper;

	String fromType;
	int messageId;

	public MessageForwardActivity()
	{
		letterIndex = new LinkedHashMap();
		selectedItems = new ArrayList();
		letterPositions = new HashMap();
	}
	//创建首字母视图
	private TextView createLetterView(CharSequence charsequence)
	{
		// -2 is WRAP_CONTENT for both sides, and text size unit 2 is scaled pixels.
		android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(-2, -2);
		TextView textview = new TextView(this);
		textview.setTag(charsequence);
		textview.setText(charsequence);
		textview.setLayoutParams(layoutparams);
		textview.setPadding(10, 0, 10, 0);
		textview.setTextSize(2, 13F);
		return textview;
	}

	//构造联系人列表
	private synchronized void buildContactList()
	{
		// A null cursor leaves the previous list untouched; otherwise all three collections are
		// rebuilt from scratch.
		if(friendCursor != null)
		{
			letterIndex.clear();
			letterPositions.clear();
			contacts.clear();
			if(friendCursor.moveToFirst())
			{
				int i = 0;
				int j = 0;
				do
				{
					// i counts users from 1 and j counts headers added so far, so i + j is a new
					// header's index in contacts plus one. That equals its ListView position,
					// because one header view sits at position 0. For users A1, A2 and B1,
					// contacts is [A, A1, A2, B, B1], with A at position 1 and B at 4.
					i++;
					User user = AdminCursorMapper.toUser(friendCursor);

					if(!letterIndex.containsKey(user.getLetter()))
					{
						letterPositions.put(user.getLetter(), Integer.valueOf(i + j));
						HashMap hashmap = new HashMap();
						hashmap.put("group", user.getLetter());
						letterIndex.put(user.getLetter(), user.getLetter());
						contacts.add(hashmap);
						j++;
					}
					contacts.add(user);
				} while(friendCursor.moveToNext());
			}

			rebuildLetterIndex();
			if(friendsAdapter != null)
			{
				friendsAdapter.setItems(contacts);
				friendsAdapter.notifyDataSetChanged();
			}
		}
	}

	//首字母索引列表
	private void rebuildLetterIndex()
	{
		// Old letter views are removed first; when there are no letters, no new touch listener is
		// set.
		letterLayout.removeAllViews();
		if(letterIndex.size() > 0)
		{
			String as[] = (String[])letterIndex.keySet().toArray(new String[0]);
			for(int i = 0; i < as.length; i++)
			{
				String s = as[i];
				TextView textview = createLetterView((CharSequence)letterIndex.get(s));
				letterLayout.addView(textview);
			}

			letterLayout.setOnTouchListener(new LetterTouchListener(this));
		}
	}

	//增加监听
	private void initListenersAndLoaders()
	{
		friendsAdapter = new FriendListAdapter(this, this);
		friendsList.setAdapter(friendsAdapter);
		friendsList.setOnItemClickListener(new FriendItemClickListener(this));
		familyButton.setOnClickListener(new FamilyClickListener(this));
		organizeButton.setOnClickListener(new OrganizeClickListener(this));
		talkgroupButton.setOnClickListener(new TalkgroupClickListener(this));
		confirmButton.setOnClickListener(new ConfirmClickListener(this));
		// Results from id 1 are treated as friends and from any other id as groups; both arrive
		// through onCursorLoaded.
		getSupportLoaderManager().initLoader(1, null, this);
		getSupportLoaderManager().initLoader(2, null, this);
	}

	//服务连接
	private void initMsgService()
	{
		serviceIntent = new Intent(this, com.lorvofen.wemeet.core.service.WeMeetMsgService.class);
		serviceIntent.setAction("com.lorvofen.wemeet.messageservice");
		serviceConnection = new ForwardServiceConnection(this);
	}

	//解除服务连接
	private void unbindMsgService()
	{
		try
		{
			// Unbinding without an active bind throws IllegalArgumentException, which is only
			// logged.
			unbindService(serviceConnection);
		}
		catch(IllegalArgumentException illegalargumentexception)
		{
			Logger.warn("WeMeet.PublishToWeMeetContacts", "Service wasn't bound!");
		}
	}

	private void bindMsgService()
	{
		// Flag 1 is BIND_AUTO_CREATE, so the service is created if it is not running.
		bindService(serviceIntent, serviceConnection, 1);
	}

	//加载完成后保存游标并更新好友列表
	public void onCursorLoaded(Loader loader, Cursor cursor)
	{
		if(cursor != null)
		{
			if(loader.getId() == 1)
			{
				Cursor cursor1 = friendCursor;
				// The old cursor is closed only when a different one replaces it, so delivering
				// the same cursor again keeps it open.
				if(cursor1 != cursor)
				{
					friendCursor = cursor;
					if(cursor1 != null)
						cursor1.close();
				}
				buildContactList();
			} else
			{
				Cursor cursor2 = groupCursor;
				if(cursor2 != cursor)
				{
					groupCursor = cursor;
					if(cursor2 != null)
						cursor2.close();
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuitem)
	{
		if(menuitem.getItemId() == R.id.friend_item_remark)
		{
			// Position 0 belongs to the list header view, so one is subtracted to index contacts.
			int i = Integer.valueOf(((android.widget.AdapterView.AdapterContextMenuInfo)menuitem.getMenuInfo()).position).intValue() - 1;
			User user = (User)contacts.get(i);
			if(user != null)
				startActivity((new IntentBuilder(this, ModifyRemarkActivity.class)).withUserId(user.getUid()).build());
		}
		return true;
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		setContentView(R.layout.activity_message_forward);
		super.onCreate(bundle);
		confirmButton = (TextView)findViewById(R.id.wowo_message_sure);
		letterLayout = (LinearLayout)findViewById(R.id.wowo_letter_layout);
		// Alpha 00 keeps the index strip background fully transparent.
		letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
		LayoutInflater layoutinflater = LayoutInflater.from(this);
		friendsList = (ListView)findViewById(R.id.wowo_friends);
		letterPopup = (TextView)findViewById(R.id.wowo_letter_show);
		// 4 is View.INVISIBLE, so the popup keeps its space while hidden.
		letterPopup.setVisibility(4);
		headerView = layoutinflater.inflate(R.layout.layout_publish_wemeet_contants, null, false);
		// Added as a non-selectable header, which shifts every contact row down by one position.
		friendsList.addHeaderView(headerView, null, false);
		familyButton = (RelativeLayout)headerView.findViewById(R.id.meet_publish_to_family);
		organizeButton = (RelativeLayout)headerView.findViewById(R.id.meet_publish_to_organize);
		talkgroupButton = (RelativeLayout)headerView.findViewById(R.id.meet_publish_to_talkgroup);
		initListenersAndLoaders();
		initMsgService();
		Bundle bundle1 = new Bundle();
		// The photoMessage bundle supplies the msgId and fromType that identify the message to
		// forward.
		Bundle bundleExtra = getIntent().getBundleExtra("photoMessage");
		messageId = bundleExtra.getInt("msgId");
		fromType = bundleExtra.getString("fromType");
	}

	@Override
	public Loader onCreateLoader(int i, Bundle bundle)
	{
		return new ContactsLoader(i, this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader loader, Object obj)
	{
		onCursorLoaded(loader, (Cursor)obj);
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		// Each cursor is closed only if it is set and still open.
		if(friendCursor != null && !friendCursor.isClosed())
			friendCursor.close();
		if(groupCursor != null && !groupCursor.isClosed())
			groupCursor.close();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		unbindMsgService();
		// A running forward send is cancelled when the screen is left.
		if(sendTask != null)
			sendTask.cancel(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		bindMsgService();
	}

}
