/*
 * Shows a list whose rows come from a cursor that a support-library loader fills in the
 * background. onCreate picks the title from the group-type extra, finds the list view and attaches
 * the item click listener, then initList starts the loader. The list view has to exist before
 * initList runs, because initList sets the adapter on it. When a load finishes, its cursor is
 * swapped into the adapter; when the loader resets, the adapter gets a null cursor instead.
 */
package com.lorvofen.wemeet.controller.im.chat;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.widget.ListView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.controller.meet.ChatMemberLoader;
import com.lorvofen.wemeet.im.util.Logger;

public class TalkGroupListActivity extends AbstractMyFragmentActivity 
implements LoaderManager.LoaderCallbacks{
	
	/**
	 * handleLoadResult only accepts results from the loader with this id.
	 */
	private static final int LOADER_CONTACT_ID = 9437185;
	
	private ListView chatListView;
	private TalkGroupAdapter groupAdapter;
	
	int groupType = 0;
	
	private void bindItemClickListener(){
		chatListView.setOnItemClickListener(new TalkGroupItemClickListener(this));
	}
	
	private void initList(){
		// The adapter starts with a null cursor, so the list stays empty until the first load
		// finishes.
		groupAdapter = new TalkGroupAdapter(this, this, null);
		chatListView.setAdapter(groupAdapter);
		getSupportLoaderManager().initLoader(LOADER_CONTACT_ID, null, this);
	}
	
	public void handleLoadResult(android.support.v4.content.Loader loader,
            Cursor cursor) {
        // 数据加载完毕
        Logger.log("load id:" + loader.getId() + " result:" + cursor.getCount());
        if (loader.getId() == LOADER_CONTACT_ID) {
            if (cursor != null) {
                // A null cursor is ignored, so the adapter keeps whatever data it already had.
                groupAdapter.swapCursor(cursor);
            }
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_organizelist_chat);
		super.onCreate(savedInstanceState);
		
		// A missing extra falls back to 0, which gets the same title as any value other than 1.
		groupType = getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_type", 0);
		
		if (groupType == 1) {
			setTitleText(R.string.meet_my_talk_group);
		} else {
			setTitleText(getString(R.string.meet_choose_more_talk_member));
		}

		chatListView = (ListView) findViewById(R.id.meet_organizelist_chat_list);
		bindItemClickListener();
		initList();
	}

	@Override
	public android.support.v4.content.Loader onCreateLoader(
			int arg0, Bundle arg1) {
		// The loader id is passed through to the loader so its results can be matched in
		// handleLoadResult.
		return new ChatMemberLoader(this, arg0, 2);
	}

	@Override
	public void onLoadFinished(
			android.support.v4.content.Loader arg0, Object arg1) {
		handleLoadResult(arg0, (Cursor)arg1);
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader arg0) {
		// Clearing the cursor here makes the adapter stop reading from data the loader is about to
		// close.
		if (groupAdapter != null) {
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

}
