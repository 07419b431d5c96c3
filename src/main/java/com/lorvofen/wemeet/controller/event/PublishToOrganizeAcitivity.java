/*
 * Shows the organization groups from GroupListCursorLoader for picking and returns the chosen ids
 * to the caller. onCreate takes the id list from the "group" extra and hooks up the listeners.
 * setupList then builds the adapter on that list and starts the loader, and each delivered cursor
 * is swapped into the adapter. A tap toggles a row, and OK hands the list back and finishes.
 */
package com.lorvofen.wemeet.controller.event;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.meet.GroupListCursorLoader;

import java.util.ArrayList;
import java.util.List;

public class PublishToOrganizeAcitivity extends AbstractMyFragmentActivity implements LoaderCallbacks {

	private TextView okButton;
	ListView groupList;
	ArrayList pendingItems = new ArrayList();
	/**
	 * onCreate reassigns this from the intent before the adapter is built, so the adapter, the
	 * listeners and the result all work on the caller's list.
	 */
	List groupIds = new ArrayList();

	OrganizeGroupAdapter groupAdapter;

	private void bindListeners(){
		groupList.setOnItemClickListener(new OrganizeItemClickListener(this));
		okButton.setOnClickListener(new OrganizeOkClickListener(this));
	}
	
	
	private void setupList(){
		// The adapter starts without a cursor and stays empty until onLoadFinished supplies one.
		this.groupAdapter = new OrganizeGroupAdapter(this, this, null);
		groupList.setAdapter(groupAdapter);
		// handleLoadResult accepts only cursors carrying this same id, so the two numbers must
		// change together.
		getSupportLoaderManager().initLoader(9437202, null, this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_publisto_familyororganize);
		// super.onCreate runs after the layout is set, so the base class sees the inflated views.
		super.onCreate(savedInstanceState);
		
		setTitleText(getString(R.string.meet_event_organize_select));
		
		okButton = (TextView) this.findViewById(R.id.wemeet_group_select_ok);
		groupList = (ListView) this.findViewById(R.id.meet_publis_togroup_list);
		
		// This is null if the caller passes no "group" extra; the invite screen always passes a
		// copy of its current ids.
		groupIds = getIntent().getIntegerArrayListExtra("group");
	    
		bindListeners();
		setupList();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// This differs from the family picker's loader only in its last argument, 1 instead of 0.
		return new GroupListCursorLoader(this, id, 1);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		handleLoadResult(loader, (Cursor) data);
	}

	public void handleLoadResult(Loader loader, Cursor cursor){
		// Null cursors and cursors from other loader ids are skipped, which keeps whatever the
		// adapter already shows.
		if ((loader.getId() == 9437202) && (cursor != null)){
			groupAdapter.swapCursor(cursor);
		}
	}
	
	@Override
	public void onLoaderReset(Loader loader) {
		// The adapter is cleared of its cursor so it stops reading data the loader is resetting.
		if (groupAdapter != null){
			groupAdapter.swapCursor(null);
		}
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
		
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	private static class OrganizeGroupAdapter extends PublishGroupAdapter {
		OrganizeGroupAdapter(Context context, PublishToOrganizeAcitivity activity, Cursor cursor) {
			super(context, activity.groupIds, cursor);
		}
	}

	/**
	 * A tap chooses the group, or drops it when it was chosen.
	 */
	private static class OrganizeItemClickListener implements OnItemClickListener {
		private final PublishToOrganizeAcitivity activity;

		OrganizeItemClickListener(PublishToOrganizeAcitivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Header views take list positions, so their count is subtracted to reach the adapter
			// row; with none, position 4 toggles row 4.
			activity.groupAdapter.toggle(position - activity.groupList.getHeaderViewsCount());
		}
	}

	/**
	 * Hands the chosen group ids back to the invite screen under "org_group" (its request code 2).
	 */
	private static class OrganizeOkClickListener implements OnClickListener {
		private final PublishToOrganizeAcitivity activity;

		OrganizeOkClickListener(PublishToOrganizeAcitivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putIntegerArrayListExtra("org_group", (ArrayList) activity.groupIds);
			// The invite screen switches on its request code and ignores this result code. A back
			// press sends no intent, so data arrives null there and its selection stays as it was.
			activity.setResult(2, intent);
			activity.finish();
		}
	}
}
