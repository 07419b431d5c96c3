/*
 * Lists the user's groups and opens a group chat when one is tapped. initAdapter attaches an empty
 * GroupListAdapter and starts loader 9437200, which onCreateLoader builds as a
 * GroupListCursorLoader. The finished cursor reaches onLoadFinished, which casts it and hands it
 * to onCursorLoaded to swap into the adapter. The intent's group-type extra only chooses the
 * title. Tapping a row takes the group id from getItemId, opens GroupChatActivity, and then closes
 * CreatTalkActivity and this screen.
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

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.store.GroupDao;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.ui.im.chat.CreatTalkActivity;
import com.lorvofen.wemeet.im.ui.im.chat.GroupChatActivity;
import com.lorvofen.wemeet.im.ui.meet.GroupListCursorLoader;
import com.lorvofen.wemeet.im.util.AvatarDisplayHelper;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class OrganizeListChatActivity extends AbstractMyFragmentActivity
		implements LoaderManager.LoaderCallbacks {

	private ListView listView;
	private GroupListAdapter adapter;
	private int groupType = 0;

	public void onLoadFinished(Loader loader, Object data) {
		// The raw LoaderCallbacks signature passes the data as Object, so it is cast to Cursor
		// here.
		onCursorLoaded(loader, (Cursor) data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.meet_chat_activity_organizelist_chat);
		super.onCreate(savedInstanceState);

		super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
		Intent intent = getIntent();
		// Only the title depends on this extra: 1 selects one title, and any other value,
		// including a missing extra read as 0, selects the other.
		groupType = intent.getIntExtra("com.lorvofen.wemeet.extra.group_type", 0);
		if (groupType == 1){
			setTitleRes(R.string.meet_chat_group_organize_chat);
		}else{
			setTitleText(getString(R.string.meet_chat_choose_more_talk_member));
		}
		setTitleTextColor(R.drawable.text_back_selector_talk);
		setTitleIcon(R.drawable.back_selector_talk);
		listView = (ListView) findViewById(R.id.meet_organizelist_chat_list);
		setupListView();
		initAdapter();

	}

	private void setupListView() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id here is the group id returned by the adapter's getItemId, not the row
				// position.
				Intent chatIntent = new IntentHelper.IntentBuilder(
						OrganizeListChatActivity.this,
						GroupChatActivity.class).withGroupChatId(id).build();
				chatIntent.setData(Uri.parse(String.valueOf(id)));
				startActivity(chatIntent);
				// Closes the creation screen as well as this one, so going back from the chat
				// skips both.
				app.getActivityStack().finishActivity(CreatTalkActivity.class);
				finish();
			}

		});
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new GroupListCursorLoader(this, id, 1);
	}

	public void onCursorLoaded(Loader<android.database.Cursor> loader,
			Cursor cursor) {
		final int loaderId = loader.getId();
		// The id must match the one given to initLoader; a null cursor leaves the current one in
		// place.
		if (loaderId == 9437200 && cursor != null) {
			adapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (this.adapter != null) {
			// Swapping in null makes the adapter drop its reference to the old cursor.
			this.adapter.swapCursor(null);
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

	private void initAdapter() {
		adapter = new GroupListAdapter(this, null);
		listView.setAdapter(adapter);
		// Starts, or reconnects to, loader 9437200; the list stays empty until onCursorLoaded
		// swaps a cursor in.
		getSupportLoaderManager().initLoader(
				9437200, null, this);
	}

	public class GroupListAdapter extends CursorAdapter {
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Group group = GroupDao.groupFromCursor(cursor);
			// Reuses the holder stored by newView instead of looking the views up again.
			ViewHolder vh = (ViewHolder) view.getTag();
			vh.nameView.setText(group.getName());
			AvatarDisplayHelper.displaySampledUserHead(
					OrganizeListChatActivity.this, group.getAvatarUrl(app),
					vh.avatarView);

		}

		public GroupListAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public long getItemId(int position) {
			long groupId = 0;
			Cursor cursor = getCursor();
			if (cursor != null) {
				cursor.moveToPosition(position);
				// Reads the group_id column of the row at this position; with no cursor yet, the
				// id is 0.
				groupId = cursor.getInt(mCursor.getColumnIndex("group_id"));
			}
			return groupId;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated without a parent; the holder is stored in the view's tag so bindView can
			// reuse it.
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.meet_chat_layout_grouplist_chat_item, null);
			ViewHolder vh = new ViewHolder();
			vh.avatarView = (ImageView) view
					.findViewById(R.id.juweimi_circle_friend_avater);
			vh.nameView = (TextView) view
					.findViewById(R.id.juweimi_circle_friend_name);

			view.setTag(vh);
			return view;
		}

	}

	private static class ViewHolder {
		ImageView avatarView;
		TextView nameView;

	}

}
