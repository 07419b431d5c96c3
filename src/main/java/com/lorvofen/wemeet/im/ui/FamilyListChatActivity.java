/*
 * Lists groups from a cursor loader and opens a group chat for the row the user taps. onCreate
 * picks the title from the group-type extra and wires the click listener. It then calls
 * initAdapter, which attaches an empty CursorAdapter and starts the loader. The loader callbacks
 * swap each loaded cursor into that adapter. A tap passes the adapter's item id, which is the
 * row's group_id column, to GroupChatActivity, then closes this screen and any CreatTalkActivity
 * on the app's activity stack.
 */
package com.lorvofen.wemeet.im.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.im.util.AvatarDisplayHelper;
import com.lorvofen.wemeet.im.core.store.GroupDao;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.ui.im.chat.CreatTalkActivity;
import com.lorvofen.wemeet.im.ui.im.chat.GroupChatActivity;
import com.lorvofen.wemeet.im.ui.meet.GroupListCursorLoader;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class FamilyListChatActivity extends AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks{
	
	private ListView groupListView;
	private GroupListAdapter groupAdapter;
	/**
	 * Read from the intent extra in onCreate. Only the value 1 selects the family-chat title; any
	 * other value, including a missing extra (default 0), selects the choose-members title.
	 */
	private int groupType = 0;

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The untyped callback casts the data to a Cursor and forwards it, so applyCursor decides
		// whether the cursor is used.
		applyCursor(loader, (Cursor)data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_chat_activity_familylist_chat);
		super.onCreate(savedInstanceState);
		setDragEdge(SwipeBackLayout.DragEdge.LEFT);
		groupType = getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_type", 0);
		if(groupType == 1) {
			setTitleRes(R.string.meet_chat_group_family_chat);
		} else {
			setTitleText(getString(R.string.meet_chat_choose_more_talk_member));
		}
		groupListView = (ListView) findViewById(R.id.meet_familylist_chat_list);
		setupItemClick();
		initAdapter();
		
	}
	private void setupItemClick(){
		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			 
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// id comes from GroupListAdapter.getItemId, so it is the row's group_id column,
				// not the cursor's row id.
				Intent intent = new IntentHelper.IntentBuilder(FamilyListChatActivity.this, 
						GroupChatActivity.class).withGroupChatId(id)
						.build();
				// The same id is also set as the intent's data URI in plain text; for example, id
				// 42 gives the URI "42".
				intent.setData(Uri.parse(String.valueOf(id)));
		        startActivity(intent);	
		        // Closing CreatTalkActivity and this activity after starting the chat means
		        // neither picker screen stays behind the chat.
		        app.getActivityStack().finishActivity(CreatTalkActivity.class);
		        FamilyListChatActivity.this.finish();
			}
			
		});
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader id passed to initLoader goes to GroupListCursorLoader together with a fixed
		// 0; groupType is not passed along.
		return new GroupListCursorLoader(this, id, 0);
	}
	public void applyCursor(Loader<Cursor> loader, Cursor cursor) {
		final int loaderId = loader.getId();
		// Only a cursor from the loader started in initAdapter, which uses the same id, reaches
		// the adapter. A null cursor is ignored, so the previous rows stay shown.
		if(loaderId == 9437186 && cursor != null) {
			groupAdapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (groupAdapter != null) {
			// Swapping in null drops the adapter's reference to the cursor the loader is
			// releasing, and the list empties.
			groupAdapter.swapCursor(null);
		}
		
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	private static class ViewHolder{
		TextView nameView;
		ImageView avatarView;
	}
	
	private void initAdapter() {
		groupAdapter = new GroupListAdapter(this, null);
		groupListView.setAdapter(groupAdapter);
		// The adapter is created before initLoader because a loader that already holds data can
		// deliver it at once to onLoadFinished, which uses groupAdapter.
		getSupportLoaderManager().initLoader(9437186, null, this);
	}
	public class GroupListAdapter extends CursorAdapter{
		public GroupListAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Group group = GroupDao.groupFromCursor(cursor);
			// The tag holds the ViewHolder that newView attached, so every view bound here must
			// come from newView.
			FamilyListChatActivity.ViewHolder viewHolder = (FamilyListChatActivity.ViewHolder)view.getTag();
			viewHolder.nameView.setText(group.getName());
			String url=group.getAvatarUrl(app);
			AvatarDisplayHelper.displayOrgIcon(FamilyListChatActivity.this, url, viewHolder.avatarView);
		}

		@Override
		public long getItemId(int position) {
			final Cursor cursor = getCursor();
			// This moves the adapter's cursor (the same object that getCursor returns) to the
			// position and reads its group_id column as the item id.
			cursor.moveToPosition(position);
			return cursor.getLong(mCursor.getColumnIndex("group_id"));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(mContext).inflate(R.layout.meet_chat_layout_grouplist_chat_item, null);
			FamilyListChatActivity.ViewHolder viewHolder=new FamilyListChatActivity.ViewHolder();
			viewHolder.avatarView = (ImageView) view.findViewById(R.id.juweimi_circle_friend_avater);
			viewHolder.nameView = (TextView) view.findViewById(R.id.juweimi_circle_friend_name);
			view.setTag(viewHolder);
			return view;
		}
	}
}
