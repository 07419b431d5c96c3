/*
 * Lets the user pick phone numbers from the app's copy of the device contacts and invite them to
 * an event by SMS. onCreate starts a background sync of the device contacts and a loader over the
 * local table. Each loaded cursor is turned by loadContacts into one list of letter headers and
 * users, plus a letter bar and a map of header positions for fast scrolling. Taps toggle numbers
 * in selectedPhones. The confirm button checks the network and the selection, then runs
 * InviteSendTask, whose completion opens the SMS app with the numbers and the event text.
 */
package com.lorvofen.wemeet.controller.event;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.AbstractCursorLoader;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.store.LocalUserDao;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.utils.DateUtils;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PublishToPhoneContacts extends AbstractMyFragmentActivity implements LoaderCallbacks{
	ContactsAdapter contactsAdapter;
	private Cursor contactsCursor;
	ListView friendsList;
	
	/**
	 * Mixed list for the adapter: a Map with key "group" for each letter header, followed by that
	 * letter's User rows.
	 */
	List items = new ArrayList();
	private TextView inviteSureButton;
	/**
	 * Keys are the chosen phone numbers and values are nicknames; only the keys are used for
	 * sending and for marking rows.
	 */
	Map selectedPhones = new HashMap();//选择的联系
	LinearLayout letterLayout;
	/**
	 * Each letter maps to itself; insertion order keeps the letter bar in the order the letters
	 * were first met.
	 */
	LinkedHashMap letterIndex = new LinkedHashMap();
	/**
	 * Maps each letter to one more than its header's index in items; the letter bar listener is
	 * built on this same map object.
	 */
	HashMap letterPositions = new HashMap();
	
	private Thread syncThread;
	private Event event;
	private InviteSendTask inviteTask;

	private TextView createLetterView(CharSequence letter){
		LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TextView view = new TextView(this);
		view.setTag(letter);
		view.setText(letter);
        view.setLayoutParams(layoutParams);               
        view.setPadding(10, 0, 10, 0);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        return view;
	}
	
	final void sendInviteSms(){
		// The size is only an initial capacity, and the builder grows as numbers are appended.
		StringBuilder phones = new StringBuilder(selectedPhones.size());
		for(Iterator<String> iterator=selectedPhones.keySet().iterator(); iterator.hasNext();){
			phones.append(iterator.next());
			phones.append(";");
		}
		// Every number is followed by ";", so the last one is cut off. For example, numbers "123"
		// and "456" give "123;456;", which becomes "smsto:123;456".
		if (phones.length()>0){
			Uri sms = Uri.parse("smsto:"+phones.substring(0, phones.length()-1));
			Intent intent = new Intent(Intent.ACTION_SENDTO, sms);
			// The pattern prints year, month, day, hour and minute; both times are multiplied by
			// 1000 before formatting.
			String startTime = DateUtils.format(event.getStartTime()*1000,
					"yyyy年MM月dd日 HH:mm");
			String finishTime = DateUtils.format(event
					.getFinishTime() * 1000, "yyyy年MM月dd日 HH:mm");
			// Category 2 uses the notification text, which takes no address; every other category
			// includes event.getAddress() in the body.
			if (event.getCategory() == 2){//通知
				intent.putExtra(
						"sms_body",
						getString(
								R.string.meet_sms_invite_notifacition,
								event.getTitle(),
								startTime+" - "+finishTime,
								"im.meetplatform.example"));
			}else{
				intent.putExtra(
						"sms_body",
						getString(
								R.string.meet_sms_invite_event,
								event.getTitle(),
								startTime+" - "+finishTime,
								event.getAddress(),
								"im.meetplatform.example"));
			}
			startActivity(intent);
		}else{
			ToastUtils.makeText(PublishToPhoneContacts.this, R.string.wowo_sms_send_error,
					Toast.LENGTH_SHORT).show();
		}
	
	}
	/**
	 * 加载电话本信息
	 */
	private synchronized void loadContacts(){
		// With no cursor yet, the previous list and letter bar stay as they are.
		if (contactsCursor != null) {
			letterIndex.clear();
			letterPositions.clear();
			items.clear();
			// An empty cursor skips the loop, so the cleared, empty list reaches the adapter and
			// the letter bar ends up empty.
			if (contactsCursor.moveToFirst()) {
				int position = 0, curpos = 0;
				do {
					// position counts users from 1 and curpos counts headers already added, so
					// their sum is one more than the index the new header takes in items.
					position += 1;

					User user = LocalUserDao.readUser(contactsCursor);

					// The query sorts by letter, so each letter's users come together and each
					// letter gets one header before its first user. For example, users A1, A2 and
					// B1 give [A, A1, A2, B, B1], with A stored as 1 and B as 4.
					if (!letterIndex.containsKey(user.getLetter())){
						letterPositions.put(user.getLetter(), position + curpos);

						Map letterItem = new HashMap();
						letterItem.put("group", user.getLetter());
						letterIndex.put(user.getLetter(), user.getLetter());
						items.add(letterItem);
						curpos ++;
					}
					items.add(user);
				
				} while (contactsCursor.moveToNext());

			}
			refreshLetterBar();
			if (contactsAdapter != null) {
				contactsAdapter.setData(items);
				contactsAdapter.notifyDataSetChanged();
			}
		}			
	}
	
	private void refreshLetterBar(){
		// Old letter views are removed first so repeated loads do not stack them.
		letterLayout.removeAllViews();
		if (this.letterIndex.size() > 0){
			String[] letters = (String[])letterIndex.keySet().toArray(new String[0]);
			for(int i =0; i < letters.length; i++){
				String letter = letters[i];
				TextView view = createLetterView((CharSequence)letterIndex.get(letter));
				letterLayout.addView(view);
			}
			// A new listener is attached on each call that finds letters. It reads
			// letterPositions, which is refilled in place, so it sees the latest positions.
			letterLayout.setOnTouchListener(new LetterBarTouchListener(this));
		}
	}
	
	private void startSync(){
		// A sync still running is interrupted before a new one starts, so at most one thread is
		// tracked.
		if (syncThread != null) {
			syncThread.interrupt();
		}
		syncThread = new Thread(new ContactsSyncTask(this));
		syncThread.start();
	}

	private void setupList(){
		contactsAdapter = new ContactsAdapter(this, this);
		friendsList.setAdapter(contactsAdapter);
		friendsList.setOnItemClickListener(new ContactItemClickListener(this));
		inviteSureButton.setOnClickListener(new InviteSureClickListener(this));
		// Loader id 1 is the only id handleLoadResult acts on.
		getSupportLoaderManager().initLoader(1, null, this);
	}
	
	public void handleLoadResult(Loader loader, Cursor cursor){
		  if (cursor != null){
			  if ( loader.getId() == 1) {
				  Cursor cur = contactsCursor;
				  // The old cursor is closed only when a different one replaces it; if the same
				  // cursor comes back, the list is simply rebuilt from it.
				  if (cur != cursor) {
					  contactsCursor = cursor;
					  if (cur != null) {
						  cur.close();
					  }                 
				   }
				  loadContacts();//加载电话本信息
			  }
		 }
	  }
	
	public void sendInvites(){
		if (NetUtils.isNetworkAvailable(this)) {
			if (selectedPhones.size()>0){
				// A pending task is cancelled, so a double tap opens the SMS app at most once.
				if (inviteTask != null){
					inviteTask.cancel(true);
				}
				this.inviteTask = new InviteSendTask(this, this);
				// Without an event, the new task is stored but never executed, so no SMS screen
				// opens.
				if (event != null){
					this.inviteTask.execute(new Request()
					.addParam("title", event.getTitle())
					.addParam("categoryId", event.getCategory())
					.addParam("address", event.getAddress())
					.addParam("lat", event.getLat())
					.addParam("lon", event.getLon())
					.addParam("isShared", event.getShared())
					.addParam("startTime", event.getStartTime())
					.addParam("finishTime", event.getFinishTime())
					.addParam("maxPersonNum", event.getMaxPersonNum())
					.addParam("content", event.getContent())
					.addParam("creator", app.getLoginUser().getUid())//发布人员
					.addParam("covers", event.getCovers()));
					
				}
			}else{
				ToastUtils.makeText(PublishToPhoneContacts.this, getString(R.string.meet_event_invite_telephone_empty),
						Toast.LENGTH_SHORT).show();
			}
		}else {
			ToastUtils.makeText(this, getString(R.string.wowo_net_error),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the base class's onCreate runs with it in
		// place.
		super.setContentView(R.layout.activity_phone_contacts);
		super.onCreate(savedInstanceState);
		
		setTitleText(getString(R.string.group_invite_phonecontacts));
		
		letterLayout = (LinearLayout) this.findViewById(R.id.wowo_letter_layout);
		// The alpha of 00 makes the letter bar's background fully transparent.
		letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
		friendsList = (ListView) this.findViewById(R.id.wowo_friends);
		inviteSureButton = (TextView) this.findViewById(R.id.wowo_invite_sure);
		
		letterShow = (TextView) this.findViewById(R.id.wowo_letter_show);
		// The popup letter is hidden until the letter bar listener shows it.
		letterShow.setVisibility(View.INVISIBLE);
		
		event = (Event)getIntent().getSerializableExtra("com.lorvofen.wemeet.extra.event");
		
		// The sync starts before the loader, and the loader's content observer reloads the list
		// when the sync changes the local table.
		startSync();
		setupList();
	}
	
	TextView letterShow;
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// AsyncTask skips onPostExecute once a task is cancelled, so leaving the screen stops the
		// SMS app from opening later.
		if (inviteTask != null){
			inviteTask.cancel(true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new ContactsCursorLoader(id, this);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		handleLoadResult(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// The cursor is closed only if it is still open, because handleLoadResult may already have
		// closed it.
		if (contactsCursor != null && !contactsCursor.isClosed())
			contactsCursor.close();
	}

	/**
	 * Every phone contact the app has read from the device, by letter.
	 */
	private static class ContactsCursorLoader extends AbstractCursorLoader {
		private final int loaderId;
		private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

		ContactsCursorLoader(int loaderId, Context context) {
			super(context);
			this.loaderId = loaderId;
		}

		@Override
		public int getId() {
			// This overrides getId so handleLoadResult sees the id the loader was created with.
			return loaderId;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = ImDatabaseHelper.getInstance(getContext()).getReadableDb().getDatabase().rawQuery(
					"SELECT _id, local_nickname, local_letter, local_telephone FROM wowo_local_user ORDER BY local_letter ASC", null);
			// Calling getCount makes the query run here on the loader thread rather than on first
			// use in the UI.
			cursor.getCount();
			cursor.setNotificationUri(getContext().getContentResolver(), LocalUserDao.PHONE_URI);
			// The observer forces a reload when content at PHONE_URI is reported as changed.
			cursor.registerContentObserver(observer);
			return cursor;
		}
	}

	/**
	 * Reads the device's contacts into the app's phone contact store; the loader reloads when it
	 * changes.
	 */
	private static class ContactsSyncTask implements Runnable {
		private final PublishToPhoneContacts activity;

		ContactsSyncTask(PublishToPhoneContacts activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// This runs on syncThread, off the main thread; the list refresh comes from the
			// loader, not from this task.
			activity.app.getCoreClient().getLocalUserDao().syncPhoneContacts();
		}
	}

	/**
	 * Contact rows with a mark on the numbers chosen for the invitation.
	 */
	private static class ContactsAdapter extends LetterListAdapter {
		private final PublishToPhoneContacts activity;

		ContactsAdapter(Context context, PublishToPhoneContacts activity) {
			super(context);
			this.activity = activity;
		}

		@Override
		boolean isChosen(User user) {
			// Rows are marked by phone number, so two contacts sharing a number are marked
			// together.
			return activity.selectedPhones.containsKey(user.getTelephone());
		}
	}

	/**
	 * A tap on a contact chooses their number, or drops it when chosen.
	 */
	private static class ContactItemClickListener implements OnItemClickListener {
		private final PublishToPhoneContacts activity;

		ContactItemClickListener(PublishToPhoneContacts activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object item = parent.getItemAtPosition(position);
			// Letter headers are Maps, not Users, so taps on them change nothing.
			if (item instanceof User) {
				User user = (User) item;
				// If remove returns null, the number was not chosen, so it is added; otherwise the
				// remove has already dropped it.
				if (activity.selectedPhones.remove(user.getTelephone()) == null) {
					activity.selectedPhones.put(user.getTelephone(), user.getNickname());
				}
				activity.contactsAdapter.notifyDataSetChanged();
			}
		}
	}

	private static class InviteSureClickListener implements OnClickListener {
		private final PublishToPhoneContacts activity;

		InviteSureClickListener(PublishToPhoneContacts activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.sendInvites();
		}
	}

	private static class LetterBarTouchListener extends LetterIndexTouchListener {
		LetterBarTouchListener(PublishToPhoneContacts activity) {
			super(activity.friendsList, activity.letterLayout, activity.letterShow, activity.letterPositions);
		}
	}

	/**
	 * Sends the invitation to the chosen numbers. The request carries the event for the server,
	 * but the app's API (EventApi) has no call for it, so the invitation goes out as the SMS only.
	 */
	private static class InviteSendTask extends AsyncTask<Request, Void, Void> {
		private final PublishToPhoneContacts activity;

		InviteSendTask(Context context, PublishToPhoneContacts activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Request... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// This runs on the main thread after the empty background step and opens the SMS app.
			activity.sendInviteSms();
		}
	}
}
