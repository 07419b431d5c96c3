/*
 * Lists chat members in a ListView fed by a cursor loader. onCreate reads the group_type extra to
 * pick the title, with 1 giving the family-chat title, then binds the item click listener and
 * starts loader 9437186. onCreateLoader builds that loader as a ChatMemberLoader. Finished cursors
 * are swapped into the FamilyListAdapter, and a reset clears it.
 */
package com.lorvofen.wemeet.controller;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.ListView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.meet.ChatMemberLoader;

public class FamilyListChatActivity extends AbstractMyFragmentActivity
		implements LoaderManager.LoaderCallbacks {
	int groupType = 0;
	private ListView chatListView;
	private FamilyListAdapter adapter;

	private void bindListeners() {
		chatListView.setOnItemClickListener(new ChatItemClickListener(this));
	}

	private void initAdapter() {
		// The adapter starts without a cursor; rows appear only once the loader delivers one.
		adapter = new FamilyListAdapter(this, this, null);
		chatListView.setAdapter(adapter);
		this.getSupportLoaderManager().initLoader(
				9437186, null, this);
	}

	public void showCursor(android.support.v4.content.Loader loader,
			Cursor cursor) {
		// Only results from the loader started in initAdapter are shown, so the two ids must
		// match, and a null cursor leaves the current rows in place.
		if (loader.getId() == 9437186) {
			if (cursor != null) {
				adapter.swapCursor(cursor);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.activity_familylist_chat);
		super.onCreate(savedInstanceState);
		groupType = getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_type", 0);
		if (groupType == 1) {
			this.setTitleText(R.string.group_family_chat);
		} else {
			this.setTitleText(getString(R.string.meet_choose_more_talk_member));
		}
		chatListView = (ListView) findViewById(R.id.meet_familylist_chat_list);
		bindListeners();
		initAdapter();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new ChatMemberLoader(this, id, 0);
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader loader,
			Object cursor) {
		showCursor((Loader) loader, (Cursor) cursor);

	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader loader) {
		if (adapter != null) {
			adapter.swapCursor(null);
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
