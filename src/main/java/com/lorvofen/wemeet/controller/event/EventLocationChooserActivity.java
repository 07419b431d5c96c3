package com.lorvofen.wemeet.controller.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.widget.CleanableEditText;

/**
 * Lists saved locations from a cursor loader; the search box is prefilled from the "address"
 * extra.
 */
public class EventLocationChooserActivity extends AbstractMyFragmentActivity
		implements LoaderCallbacks<Cursor> {
	private TextView backButton;
	private TextView okButton;
	CleanableEditText searchInput;
	private ListView locationList;
	Intent resultIntent;
	private LocationCursorAdapter locationAdapter;

	private void setupTitle() {
		backButton.setText(R.string.meet_event_choose_location);
	}

	private void bindListeners() {
		okButton.setOnClickListener(new OkClickListener(this));
		
		View.OnClickListener backListener = new BackClickListener(this);
		backButton.setOnClickListener(backListener);
	}

	private void setupList() {
		locationAdapter = new LocationCursorAdapter(this, null);
		locationList.setAdapter(locationAdapter);
		locationList.setOnItemClickListener(new LocationItemClickListener(this));
		locationList
				.setOnCreateContextMenuListener(new LocationContextMenuListener(
						this));

		// 8210 is the loader id; onLocationsLoaded ignores any cursor from a loader with another
		// id.
		getSupportLoaderManager().initLoader(8210, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new LocationCursorLoader(id, this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		onLocationsLoaded(loader, data);
	}

	public void onLocationsLoaded(Loader<Cursor> loader,
			Cursor data) {
		// A null cursor leaves the current list as it is.
		if (loader.getId() == 8210 && data != null) {
			locationAdapter.bindCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader resets, so the list no longer holds a cursor
		// the loader is about to close.
		if (locationAdapter != null)
			locationAdapter.replaceCursor(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void hideKeyboard() {

		// peekDecorView returns null before the window has a decor view; the token check skips the
		// call when the view is not attached.
		View currentFocusView = getWindow().peekDecorView();

		if (currentFocusView != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (currentFocusView.getWindowToken() != null) {
				imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(),
						0);
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.location_item_delete) {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// The location id is read from the row view's tag. The deletion is passed on and the
			// event is still given to the superclass.
			String id = (String) menuInfo.targetView
					.getTag(R.id.location_choose_id);
			application.getCoreClient().getEventManager().deleteLocation(id);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_event_location);
		okButton = (TextView) findViewById(R.id.wemeet_ok_btn);
		searchInput = (CleanableEditText) findViewById(R.id.wemeet_location);
		locationList = (ListView) findViewById(R.id.wemeet_location_list);
		backButton = (TextView) findViewById(R.id.wowo_about_back);
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.getStringExtra("address") != null) {
				searchInput.setText(intent.getStringExtra("address"));
			}
		}
		setupTitle();
		bindListeners();
		setupList();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always returns RESULT_CANCELED with an empty intent and hides the keyboard first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			hideKeyboard();
			
			resultIntent = new Intent();
			setResult(Activity.RESULT_CANCELED, resultIntent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
