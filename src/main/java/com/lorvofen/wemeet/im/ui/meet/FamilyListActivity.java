/*
 * Shows a list of groups read through a cursor loader, and opens a group's page when a row is
 * tapped. The activity adds a FamilyListFragment to its content area only when one is not already
 * there. The fragment creates its adapter with no cursor, then starts the loader; each finished
 * load swaps the new cursor into the adapter and shows or hides the empty-state text. The
 * adapter's getItemId returns each row's group_id column, and the click handler forwards that id
 * to GroupActivity.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.lorvofen.wemeet.im.ui.AbstractFragment;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.preference.WeMeetApplication;

public class FamilyListActivity extends AbstractMyFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager restores the existing fragment, so this lookup
		// keeps a second copy from being added.
		Fragment fragment = fm.findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = new FamilyListFragment();
			fm.beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
	
	/**
	 * The callbacks are raw-typed, so onLoadFinished receives an Object and casts it to a Cursor
	 * before passing it to onCursorLoaded.
	 */
	public static class FamilyListFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks {
		private ListView listView;
		private TextView emptyView;
		private GroupListAdapter groupAdapter;

		@Override
		public void onLoadFinished(Loader loader, Object cursor) {
			onCursorLoaded(loader, (Cursor) cursor);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Set before setupAdapter, because bindView passes application to getAvatarUrl once
			// rows arrive.
			application = (WeMeetApplication) getActivity().getApplicationContext();

			View v = inflater.inflate(R.layout.meet_activity_famliy_organize, container, false);
			
			listView = (ListView) v.findViewById(R.id.group_list);
			emptyView = (TextView) v.findViewById(R.id.meet_empty_data);
			emptyView.setText(R.string.meet_empty_family);
			
			setupItemClick();
			setupAdapter();
			return v;
		}
		
		private void setupItemClick() {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long groupId) {
					Intent intent = new IntentHelper.IntentBuilder(getActivity(), GroupActivity.class).withGroupId(groupId).build();
					startActivity(intent);
				}
			});
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new GroupListCursorLoader(getActivity(), id, 0);
		}

		public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
			// Only the id registered in setupAdapter is handled. A null result leaves the current
			// cursor and empty view unchanged.
			if (loader.getId() == 9437187 && data != null) {
				// swapCursor returns the old cursor without closing it.
				groupAdapter.swapCursor(data);
				
				// An empty result shows the empty-family text; any rows hide it.
				if (data.getCount() <= 0) {
					setEmptyVisible(true);
				} else {
					setEmptyVisible(false);
				}
			}
		}

		private void setEmptyVisible(boolean b) {
			emptyView.setVisibility(b ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onLoaderReset(Loader loader) {
			if (groupAdapter != null) {
				// Drops the adapter's reference to the cursor the loader is releasing.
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

		private void setupAdapter() {
			groupAdapter = new GroupListAdapter(getActivity(), null);
			listView.setAdapter(groupAdapter);
			// The loader is registered with the activity's LoaderManager under a fixed id. It is
			// started after groupAdapter is assigned, because an already-loaded result can be
			// delivered right away to onCursorLoaded, which uses the adapter.
			getActivity().getSupportLoaderManager().initLoader(9437187, null, this);
		}

		public class GroupListAdapter extends CursorAdapter {
			public GroupListAdapter(Context context, Cursor c) {
				super(context, c);
			}

			@Override
			public void bindView(View v, Context context, Cursor c) {
				Group group = GroupDao.groupFromCursor(c);
				GroupViewHolder holder = (GroupViewHolder) v.getTag();
				
				// For example, 5 members in a group with capacity 20 shows "5/20".
				holder.countText.setText(String.valueOf(group.getMemberNum()) + "/" + String.valueOf(group.getCapacityNum()));
				holder.nameText.setText(group.getName());
				// Type 0 gets the family icon; every other type gets the group icon.
				if(group.getType() == 0){
					holder.typeIcon.setBackgroundResource(R.drawable.meet_family_icon);
				}else{
					holder.typeIcon.setBackgroundResource(R.drawable.meet_group_icon);
				}
				
				AvatarDisplayHelper.displayOrgIcon(getActivity(), group.getAvatarUrl(application), holder.avatarView);
			}

			@Override
			public long getItemId(int position) {
				Cursor c = getCursor();
				// moveToPosition fails for out-of-range positions, and the method then returns 0.
				if (c != null && !c.isClosed() && c.moveToPosition(position)) {
					return c.getLong(c.getColumnIndex("group_id"));
				}
				return 0L;
			}

			@Override
			public View newView(Context context, Cursor c, ViewGroup parent) {
				// Inflating with a null parent means the layout_* attributes on the item's root
				// view are not applied.
				View v = LayoutInflater.from(mContext).inflate(R.layout.meet_chat_layout_family_andorganize_item, null);
				GroupViewHolder holder = new GroupViewHolder();
				holder.avatarView = (ImageView) v.findViewById(R.id.juweimi_circle_friend_avater);
				holder.nameText = (TextView) v.findViewById(R.id.juweimi_circle_friend_name);
				holder.countText = (TextView) v.findViewById(R.id.meet_group_number);
				holder.typeIcon = (ImageView) v.findViewById(R.id.meet_group_type_group);
				// The holder is kept in the view's tag so that bindView can reuse recycled rows
				// without calling findViewById again.
				v.setTag(holder);
				return v;
			}
		}

		private static class GroupViewHolder {
			ImageView avatarView;
			TextView nameText;
			TextView countText;
			ImageView  typeIcon;
		}
	}
}
