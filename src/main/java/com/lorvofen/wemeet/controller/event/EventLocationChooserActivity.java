/*
 * Lets the user pick an event address, either by typing a new one or by tapping one saved earlier.
 * Saved addresses are rows in wowo_event_location for the login uid, loaded newest first by a
 * cursor loader with id 8210. OK stores the typed text and hands it back; a tap on a saved row
 * hands that row back; a long press deletes it and restarts the loader. Back, from the key or the
 * title bar, finishes with RESULT_CANCELED. An incoming "address" extra pre-fills the box.
 */
package com.lorvofen.wemeet.controller.event;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.AbstractCursorLoader;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.widget.CleanableEditText;

public class EventLocationChooserActivity extends AbstractMyFragmentActivity
		implements LoaderCallbacks<Cursor> {
	private TextView backButton;
	private TextView okButton;
	CleanableEditText searchInput;
	private ListView locationList;
	/**
	 * Holds the result of the last exit path that ran.
	 */
	Intent resultIntent;
	private LocationCursorAdapter locationAdapter;

	private void setupTitle() {
		// The back button's text also serves as the screen title.
		backButton.setText(R.string.meet_event_choose_location);
	}

	private void bindListeners() {
		okButton.setOnClickListener(new OkClickListener(this));
		
		View.OnClickListener backListener = new BackClickListener(this);
		backButton.setOnClickListener(backListener);
	}

	private void setupList() {
		// Starts with no cursor; the loader supplies one once its query is done.
		locationAdapter = new LocationCursorAdapter(this, null);
		locationList.setAdapter(locationAdapter);
		locationList.setOnItemClickListener(new LocationItemClickListener(this));
		locationList
				.setOnCreateContextMenuListener(new LocationContextMenuListener(
						this));

		// The id 8210 must match in initLoader, in restartLoader and in the check in
		// onLocationsLoaded.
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
		// Only a non-null cursor from this loader is swapped in; any other loader's result is
		// ignored.
		if (loader.getId() == 8210 && data != null) {
			locationAdapter.bindCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter stops reading one the loader is releasing.
		if (locationAdapter != null)
			locationAdapter.replaceCursor(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void hideKeyboard() {

		// peekDecorView returns null before the window has a decor, and then nothing is hidden.
		View currentFocusView = getWindow().peekDecorView();

		if (currentFocusView != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// A view that is not attached has no window token, and then the hide call is skipped.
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
			// The row's _id was stored on the view tag by bindView as a String.
			String id = (String) menuInfo.targetView
					.getTag(R.id.location_choose_id);
			deleteLocation(id);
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
			// Pre-fills the box with the address the caller passed, if any.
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
		// Consumes the back key, so the default back handling does not also finish the screen.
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

	/** Removes a saved location (wowo_event_location row id) and reloads the list. */
	private void deleteLocation(String id) {
		ImDatabaseHelper.getInstance(this).getWritableDb().getDatabase()
				.delete("wowo_event_location", "_id = ?", new String[] { id });
		// Restarting the loader runs the query again, so the deleted row leaves the list.
		getSupportLoaderManager().restartLoader(8210, null, this);
	}

	/** Hands the chosen address back (the creation screens read the "address" extra) and finishes. */
	final void returnAddress(String address) {
		hideKeyboard();
		resultIntent = new Intent();
		resultIntent.putExtra("address", address);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	/** The typed address is saved for next time and handed back; an empty box does nothing. */
	static class OkClickListener implements View.OnClickListener {
		private final EventLocationChooserActivity activity;

		OkClickListener(EventLocationChooserActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The input is trimmed, so a box of only spaces counts as empty.
			String address = activity.searchInput.getText().toString().trim();
			if (address.length() == 0) {
				return;
			}
			ContentValues values = new ContentValues();
			values.put("my_uid", activity.app.getLoginUser().getUid());
			values.put("address", address);
			// Seconds since the epoch. The loader sorts newest first on this column.
			values.put("dateline", System.currentTimeMillis() / 1000);
			ImDatabaseHelper.getInstance(activity).getWritableDb().getDatabase()
					.insert("wowo_event_location", null, values);
			activity.returnAddress(address);
		}
	}

	/** Back in the title bar acts as the back key: nothing chosen. */
	static class BackClickListener implements View.OnClickListener {
		private final EventLocationChooserActivity activity;

		BackClickListener(EventLocationChooserActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.hideKeyboard();
			activity.resultIntent = new Intent();
			activity.setResult(Activity.RESULT_CANCELED, activity.resultIntent);
			activity.finish();
		}
	}

	/** One saved address a row; the row id rides on the view tag for the delete menu. */
	static class LocationCursorAdapter extends CursorAdapter {

		LocationCursorAdapter(Context context, Cursor cursor) {
			// Auto-requery is off because the loader supplies fresh cursors.
			super(context, cursor, false);
		}

		void bindCursor(Cursor cursor) {
			swapCursor(cursor);
		}

		void replaceCursor(Cursor cursor) {
			swapCursor(cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.meet_layout_location_item, parent, false);
			// The shared item layout has a title and a current-location icon that this list does
			// not use.
			view.findViewById(R.id.location_title).setVisibility(View.GONE);
			view.findViewById(R.id.current_location_img).setVisibility(View.GONE);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view.findViewById(R.id.location_address))
					.setText(cursor.getString(cursor.getColumnIndex("address")));
			// The tag carries the _id that the delete menu later reads.
			view.setTag(R.id.location_choose_id, cursor.getString(cursor.getColumnIndex("_id")));
		}
	}

	/** A saved address is handed back at once. */
	static class LocationItemClickListener implements AdapterView.OnItemClickListener {
		private final EventLocationChooserActivity activity;

		LocationItemClickListener(EventLocationChooserActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A CursorAdapter's item is its cursor, moved to the tapped row.
			Cursor cursor = (Cursor) parent.getItemAtPosition(position);
			activity.returnAddress(cursor.getString(cursor.getColumnIndex("address")));
		}
	}

	/** A long press offers to delete the saved address (handled in onContextItemSelected). */
	static class LocationContextMenuListener implements View.OnCreateContextMenuListener {
		private final EventLocationChooserActivity activity;

		LocationContextMenuListener(EventLocationChooserActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The item id must be location_item_delete, which is the only id onContextItemSelected
			// acts on.
			menu.add(0, R.id.location_item_delete, 0, activity.getString(R.string.meet_moment_delete_feed));
		}
	}

	/** The login user's saved addresses, newest first. */
	static class LocationCursorLoader extends AbstractCursorLoader {
		private final int loaderId;

		LocationCursorLoader(int id, Context context) {
			super(context);
			this.loaderId = id;
		}

		@Override
		public int getId() {
			// Returns the id given at construction, which is 8210 here.
			return loaderId;
		}

		@Override
		protected Cursor onLoadInBackground() {
			Cursor cursor = ImDatabaseHelper.getInstance(context).getReadableDb().getDatabase().rawQuery(
					"SELECT _id, address FROM wowo_event_location WHERE my_uid = ? ORDER BY dateline DESC",
					new String[] { String.valueOf(app.getLoginUser().getUid()) });
			// Calling getCount forces the SQLite query to run on this background thread rather
			// than when the main thread first reads the cursor.
			cursor.getCount();
			return cursor;
		}
	}
}
