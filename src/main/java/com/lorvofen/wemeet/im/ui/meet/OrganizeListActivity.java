/*
 * Hosts a fragment that lists families and organizations from a loader-supplied cursor and opens
 * GroupActivity when a row is tapped. The activity adds OrganizeListFragment to its content view
 * only when no fragment is there yet, so a recreated activity keeps the restored one. In
 * onCreateView the fragment inflates its layout, wires the click handler, creates an empty
 * CursorAdapter and starts the loader. Each finished load swaps the new cursor into the adapter
 * and shows or hides the empty-state text. Row ids come from the cursor's group_id column, and the
 * click handler forwards that id as the group id.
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

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.store.GroupDao;
import com.lorvofen.wemeet.im.ui.AbstractFragment;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.util.AvatarDisplayHelper;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;

/**
 *家庭/组织列表
 *
 */
public class OrganizeListActivity extends AbstractMyFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks up an existing fragment first. After a configuration change the FragmentManager
        // re-attaches the old fragment, and adding another would stack two lists in the same
        // container.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new OrganizeListFragment();
            fm.beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }

    /**
     * 家庭/组织列表显示
     */
    public static class OrganizeListFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks {

        /**
         * These views and the adapter are created in onCreateView. onCursorLoaded dereferences
         * groupAdapter, which is safe because the loader is only started inside setupAdapter,
         * after the adapter is assigned.
         */
        private ListView listView;
        private TextView emptyView;
        private GroupListAdapter groupAdapter;

        @Override
        public void onLoadFinished(Loader loader, Object cursor) {
            // The raw LoaderCallbacks interface hands over an untyped loader and result. Both are
            // cast here, so the loader created in onCreateLoader must produce a Cursor.
            onCursorLoaded((Loader<Cursor>) loader, (Cursor) cursor);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Caches the application in the inherited field. bindView reads it to build avatar
            // URLs, so it must be set before any row is bound.
            this.application = (WeMeetApplication) getActivity().getApplication();
            View v = inflater.inflate(R.layout.meet_activity_famliy_organize, container, false);
            listView = (ListView) v.findViewById(R.id.group_list);
            emptyView = (TextView) v.findViewById(R.id.meet_empty_data);
            emptyView.setText(R.string.meet_empty_organize);
            // Click handling is attached before setupAdapter, because setupAdapter also starts the
            // loader, whose results need groupAdapter already in place.
            setupItemClick();
            setupAdapter();
            return v;
        }

        /**
         * 家庭/组织信息点击响应
         */
        private void setupItemClick() {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // id is the adapter's getItemId value. That is the row's group_id column, or 0
                    // when the cursor was missing or closed.
                    Logger.logInfo("--->group id:" + id);
                    Intent intent = new IntentHelper.IntentBuilder(OrganizeListFragment.this.getActivity(), GroupActivity.class)
                            .withGroupId(id).build();
                    OrganizeListFragment.this.startActivity(intent);
                }
            });
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The LoaderManager calls this only when no loader with this id exists yet. The id
            // comes from initLoader in setupAdapter.
            return new GroupListCursorLoader(getActivity(), id, 1);
        }

        /**
         * 家庭/组织数据加载，listview刷新
         */
        public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
            // Results from any other loader id, and null cursors, are ignored; the id must match
            // the one given to initLoader. swapCursor, unlike changeCursor, leaves the previous
            // cursor open.
            if (loader.getId() == 9437188 && data != null) {
                groupAdapter.swapCursor(data);
                // A cursor with zero rows shows the empty text; for example, a count of 0 makes it
                // VISIBLE and a count of 3 makes it GONE. The list's own visibility is not
                // changed.
                if (data.getCount() <= 0) {
                    setEmptyVisible(true);
                } else {
                    setEmptyVisible(false);
                }
            }
        }
        //empty组件显示
        private void setEmptyVisible(boolean visible) {
            // GONE rather than INVISIBLE, so the text takes no layout space while rows exist.
            emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        @Override
        public void onLoaderReset(Loader loader) {
            // Detaches the adapter from the cursor the loader is releasing, so no row is bound
            // from a closed cursor.
            if (groupAdapter != null) {
                groupAdapter.swapCursor(null);
            }
        }

        /**
         * These lifecycle overrides only forward to the superclass.
         */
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

        //家庭/组织加载器
        private void setupAdapter() {
            // Starts with a null cursor, so the list stays empty until the first load arrives.
            groupAdapter = new GroupListAdapter(getActivity(), null);
            listView.setAdapter(groupAdapter);
            // Uses the activity's LoaderManager rather than the fragment's. initLoader reuses an
            // existing loader with this id and redelivers its last result.
            LoaderManager loaderManager = getActivity().getSupportLoaderManager();
            loaderManager.initLoader(9437188, null, this);
        }

        /**
         * Caches a row's child views so bindView avoids findViewById on every recycled row.
         * newView stores it as the view's tag.
         */
        private static class GroupViewHolder {
            ImageView avatarView;
            TextView nameView;
            TextView countView;
            ImageView typeView;
        }

        /**
         * 家庭/组织适配器
         */
        public class GroupListAdapter extends CursorAdapter {
            public GroupListAdapter(Context context, Cursor c) {
                super(context, c);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // CursorAdapter has already moved the cursor to the bound row, and GroupDao reads
                // from that current position.
                Group group = GroupDao.groupFromCursor(cursor);
                GroupViewHolder holder = (GroupViewHolder) view.getTag();
                // Shows members over capacity; for example, 3 members with capacity 10 gives
                // "3/10".
                holder.countView.setText(String.valueOf(group.getMemberNum()) + "/" + group.getCapacityNum());
                holder.nameView.setText(group.getName());
                // Type 0 gets the family icon. Every other type value gets the group icon.
                if (group.getType() == 0) {
                    holder.typeView.setBackgroundResource(R.drawable.meet_family_icon);
                } else {
                    holder.typeView.setBackgroundResource(R.drawable.meet_group_icon);
                }
                AvatarDisplayHelper.displaySampledUserHead(OrganizeListFragment.this.getActivity(), group.getAvatarUrl(application), holder.avatarView);
            }

            @Override
            public long getItemId(int position) {
                // Reads the id from the group_id column instead of CursorAdapter's default _id
                // column, so click callbacks receive group ids. Returns 0 when there is no open
                // cursor. This moves the shared cursor, which bindView positions again before each
                // read.
                Cursor cursor = getCursor();
                long newItemId = 0;
                if (null != cursor && !cursor.isClosed()) {
                    cursor.moveToPosition(position);
                    newItemId = cursor.getLong(mCursor.getColumnIndex("group_id"));
                }
                return newItemId;
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.meet_chat_layout_family_andorganize_item, null);
                GroupViewHolder holder = new GroupViewHolder();
                holder.avatarView = (ImageView) view.findViewById(R.id.juweimi_circle_friend_avater);
                holder.nameView = (TextView) view.findViewById(R.id.juweimi_circle_friend_name);
                holder.countView = (TextView) view.findViewById(R.id.meet_group_number);
                holder.typeView = (ImageView) view.findViewById(R.id.meet_group_type_group);
                // bindView casts this tag back to a holder. Every view it receives was created
                // here.
                view.setTag(holder);
                return view;
            }
        }
    }
}
