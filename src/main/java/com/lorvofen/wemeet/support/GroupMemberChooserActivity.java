/*
 * Lets the user pick one member of a group and returns that member to the caller as the activity
 * result. The group id arrives in the "group_id" extra and is passed in a Bundle to the support
 * LoaderManager. MemberCursorLoader then queries the group's members, leaving out the logged-in
 * user, on a background thread. The finished cursor is swapped into MemberCursorAdapter, whose
 * bindView stores a Member on each row view. Tapping a row sends that Member back under the
 * "member" extra with RESULT_OK and closes the screen.
 */
package com.lorvofen.wemeet.support;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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

import com.lorvofen.wemeet.AbstractCursorLoader;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object and must cast it
 * to Cursor before handing it to onCursorLoaded.
 */
public class GroupMemberChooserActivity extends AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks {

    private static final String TAG = GroupMemberChooserActivity.class.getName();

    private ListView listView;

    private MemberCursorAdapter adapter;

    private long groupId;

    private Cursor cursor;


    @Override
    public void onLoadFinished(Loader loader, Object o) {
        onCursorLoaded(loader, (Cursor) o);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.meet_chat_activity_groupmember_chooser);
        super.onCreate(savedInstanceState);

        listView = (ListView) findViewById(R.id.wemeet_group_member);
        // A missing extra defaults to 0, which the check below treats like any other non-positive
        // id and closes the screen.
        groupId = getIntent().getLongExtra("group_id", 0);
        if (groupId <= 0) {
            finish();
        }
        setTitleRes(R.string.meet_chat_group_member_choose_title);
        initList();

    }

    private void initList() {
        // The adapter starts with no cursor, so the list stays empty until onCursorLoaded calls
        // changeCursor.
        adapter = new MemberCursorAdapter(this, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The Member comes from the tag that bindView attached to this row, so the result
                // always matches what the row currently shows; a row without that tag is ignored.
                Member member = (Member) view.getTag(R.id.tag_friend_selector);
                if (member != null) {
                    Intent returnData = new Intent();
                    returnData.putExtra("member", member);
                    setResult(RESULT_OK, returnData);
                    finish();
                }
            }
        });
        Bundle args = new Bundle();
        args.putLong("group_id", groupId);
        // The id 16385 must match the case in onCursorLoaded, or the loaded cursor is never shown.
        // initLoader reuses an existing loader with this id, for example after a rotation, instead
        // of starting a new query.
        getSupportLoaderManager().initLoader(16385, args, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The loader keeps the id it was created with so that getId reports the same value
        // onCursorLoaded switches on.
        return new MemberCursorLoader(i, bundle.getLong("group_id"), this);
    }

    public void onCursorLoaded(final Loader<Cursor> loader, final Cursor cursor) {
        if (cursor != null) {
            switch (loader.getId()) {
                case 16385:
                    // changeCursor closes the previous cursor, if there is one, so repeated loads
                    // do not leave old cursors open.
                    adapter.changeCursor(cursor);
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    private static class MemberCursorLoader extends AbstractCursorLoader {

        private long groupId;
        /**
         * Registered on each loaded cursor, so a change to the underlying data makes the loader
         * reload.
         */
        private final ForceLoadContentObserver contentObserver;

        private int loaderId;

        public MemberCursorLoader(int loaderId, long groupId, Context context) {
            super(context);
            this.loaderId = loaderId;
            this.groupId = groupId;
            contentObserver = new ForceLoadContentObserver();
        }

        @Override
        public int getId() {
            return loaderId;
        }

        @Override
        public Cursor loadInBackground() {

            Cursor cursor = null;
            if (app.getLoginUser() != null) {
                // Without a logged-in user no query runs and null is returned, which
                // onCursorLoaded ignores, leaving the list empty.
                cursor = app.getCoreClient().getGroupDao().queryMembersExcludingUser(app.getLoginUser().getUid(), groupId, 2);
                if (cursor != null) {
                    cursor.getCount(); // load it to the cursor
                    cursor.registerContentObserver(contentObserver);
                }
            }
            return cursor;
        }
    }

    private class MemberCursorAdapter extends CursorAdapter {
        public MemberCursorAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The ViewHolder tag set in newView saves repeated findViewById calls. The Member goes
            // under a separate tag key, so both tags can live on the same recycled view and the
            // Member is overwritten on every bind.
            final ViewHolder viewHolder = (ViewHolder) view.getTag();

            final Member member = readMember(cursor);

            viewHolder.nicknameView.setText(member.getNickname());
            ImageDisplayHelper.displaySampledUserHead(context, member.getAvatarUrl(app), viewHolder.avatarView);
            view.setTag(R.id.tag_friend_selector, member);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View view = LayoutInflater.from(context).inflate(R.layout.meet_chat_layout_group_member_item, null);
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.avatarView = (ImageView) view.findViewById(R.id.ab_friend_background);
            viewHolder.nicknameView = (TextView) view.findViewById(R.id.wowo_nickname);

            view.setTag(viewHolder);
            return view;
        }

        /**
         * Column names must match those returned by queryMembersExcludingUser. Only uid, nickname
         * and avatar are filled in, so other Member fields stay as the constructor leaves them.
         */
        private Member readMember(Cursor cursor) {
            Member member = new Member();
            member.setUid(cursor.getLong(cursor.getColumnIndex("uid")));
            member.setNickname(cursor.getString(cursor.getColumnIndex("u_nickname")));
            member.setAvatar(cursor.getString(cursor.getColumnIndex("u_avatar")));
            return member;
        }
    }

    public static class ViewHolder {
        ImageView avatarView;
        TextView nicknameView;
    }


}
