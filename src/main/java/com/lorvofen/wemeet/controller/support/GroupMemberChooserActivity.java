/*
 * Lists the members of one group, given by the group_id intent extra, so that one can be chosen.
 * onCreate reads the id, then initMembers attaches an empty MemberAdapter and starts loader 16385
 * with the id in a bundle. onCreateLoader builds a MemberLoader from that bundle, and
 * onLoadFinished passes the resulting cursor to the adapter through onCursorLoaded. Taps on items
 * go to MemberItemClickListener.
 */
package com.lorvofen.wemeet.controller.support;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.ListView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyFragmentActivity;

public class GroupMemberChooserActivity extends AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = GroupMemberChooserActivity.class.getName();
    private int groupId;
    private MemberAdapter memberAdapter;
    private ListView memberList;
    private Cursor cursor;
    private void initMembers() {
        // The adapter starts with a null cursor, so the list stays empty until the loader delivers
        // rows.
        memberAdapter = new MemberAdapter(this, this, null);
        memberList.setAdapter(memberAdapter);
        memberList.setOnItemClickListener(new MemberItemClickListener(this));
        Bundle bundle = new Bundle();
        bundle.putInt("group_id", groupId);
        // The id 16385 must match the check in onCursorLoaded, or delivered cursors are ignored.
        getSupportLoaderManager().initLoader(16385, bundle, this);
    }
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cu) {
        if (cu != null) {
            // Null cursors and cursors from other loader ids are dropped.
            if (loader.getId() == 16385) {
                memberAdapter.setCursor(cu);
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_groupmember_chooser);
        super.onCreate(savedInstanceState);
        memberList = (ListView) findViewById(R.id.wemeet_group_member);
        groupId = getIntent().getIntExtra("group_id", 0);
        // finish() only schedules the close, so the rest of onCreate still runs and the loader is
        // started even when the id is 0 or negative.
        if (groupId <= 0) {
            finish();
        }
        setTitleText(R.string.wemeet_group_member_choose_title);
        initMembers();
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The group id comes from the bundle built in initMembers, not from the field.
        Loader<Cursor> loader = new MemberLoader(id, args.getInt("group_id"), GroupMemberChooserActivity.this);
        return loader;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cu) {
        onCursorLoaded(loader, cu);
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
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
}
