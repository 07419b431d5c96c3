/*
 * Shows the user's talk groups from GroupListCursorLoader and lets them toggle which are chosen,
 * then returns the ids to the opening screen. onCreate takes the list from the "group" extra and
 * binds the tap and OK listeners. setupList builds the adapter on that list and starts the loader,
 * and handleLoadResult swaps each cursor in. The list goes back under "talk_group" with result
 * code 3 both from the OK button and from the back key, so the choice survives either exit.
 */
package com.lorvofen.wemeet.controller.event;

import android.content.Intent;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.meet.GroupListCursorLoader;

import java.util.ArrayList;
import java.util.List;

public class PublishToTalkGroupAcitivity extends AbstractMyFragmentActivity implements LoaderCallbacks {

	private TextView okButton;
	ListView groupList;
	ArrayList pendingItems = new ArrayList();
	/**
	 * This is replaced in onCreate by the intent's list before the adapter exists, so adapter,
	 * listeners and result all share the caller's list.
	 */
	List groupIds = new ArrayList();

	TalkGroupAdapter groupAdapter;

	private void bindListeners(){
		groupList.setOnItemClickListener(new TalkGroupItemClickListener(this));
		okButton.setOnClickListener(new TalkGroupOkClickListener(this));
	}
	
	
	private void setupList(){
		// The adapter has no cursor until the loader's first result arrives.
		this.groupAdapter = new TalkGroupAdapter(this, this, null);
		groupList.setAdapter(groupAdapter);
		// handleLoadResult filters by this exact id, so both places must use the same value.
		getSupportLoaderManager().initLoader(9437202, null, this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_publisto_familyororganize);
		// Setting the layout first lets the base class's onCreate run with the views already
		// inflated.
		super.onCreate(savedInstanceState);
		
		setTitleText(getString(R.string.meet_event_organize_select));
		
		okButton = (TextView) this.findViewById(R.id.wemeet_group_select_ok);
		groupList = (ListView) this.findViewById(R.id.meet_publis_togroup_list);
		
		// This is null when no "group" extra is given; the invite screen always sends a copy of
		// its ids.
		groupIds = getIntent().getIntegerArrayListExtra("group");
	    
		bindListeners();
		setupList();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// The last argument, 2, is what separates this query from the family and organize pickers,
		// which pass 0 and 1.
		return new GroupListCursorLoader(this, id, 2);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		handleLoadResult(loader, (Cursor) data);
	}

	public void handleLoadResult(Loader loader, Cursor cursor){
		// Cursors with another loader id, or null ones, leave the adapter's rows unchanged.
		if ((loader.getId() == 9437202) && (cursor != null)){
			groupAdapter.swapCursor(cursor);
		}
	}
	
	@Override
	public void onLoaderReset(Loader loader) {
		// Clearing the cursor stops the adapter from reading data the loader is resetting.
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
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// Unlike the OK button, this packs the list into a Bundle, but the invite screen reads
		// both ways the same, through data.getExtras() under "talk_group".
		case KeyEvent.KEYCODE_BACK: {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putIntegerArrayList("talk_group", (ArrayList) groupIds);
			intent.putExtras(bundle);
			// The result is set before finish, so it is delivered to the invite screen.
			setResult(3, intent);

			finish();
			break;
		}
		}
		// Other keys go to the base handling; for back, the screen is already finishing.
		return super.onKeyDown(keyCode, event);
	}

	private static class TalkGroupAdapter extends PublishGroupAdapter {
		TalkGroupAdapter(Context context, PublishToTalkGroupAcitivity activity, Cursor cursor) {
			super(context, activity.groupIds, cursor);
		}
	}

	/**
	 * A tap chooses the group, or drops it when it was chosen.
	 */
	private static class TalkGroupItemClickListener implements OnItemClickListener {
		private final PublishToTalkGroupAcitivity activity;

		TalkGroupItemClickListener(PublishToTalkGroupAcitivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Header views occupy list positions, so their count is removed to get the adapter
			// row; with no headers, position 1 toggles row 1.
			activity.groupAdapter.toggle(position - activity.groupList.getHeaderViewsCount());
		}
	}

	/**
	 * Hands the chosen group ids back to the invite screen under "talk_group" (its request code 3).
	 */
	private static class TalkGroupOkClickListener implements OnClickListener {
		private final PublishToTalkGroupAcitivity activity;

		TalkGroupOkClickListener(PublishToTalkGroupAcitivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putIntegerArrayListExtra("talk_group", (ArrayList) activity.groupIds);
			// The invite screen reads by its request code and ignores this result code; as with
			// the back key, the key is "talk_group".
			activity.setResult(3, intent);
			activity.finish();
		}
	}
}
