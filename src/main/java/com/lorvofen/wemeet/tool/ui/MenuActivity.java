package com.lorvofen.wemeet.tool.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.liuguangqiang.swipeback.SwipeBackLayout;
import com.lorvofen.wemeet.im.ui.AbstractActivity;
import com.lorvofen.wemeet.preference.WeMeetApplication;

/**
 * Hidden tool menu, opened by five quick long-presses on the login logo: lists the build and the
 * backend the app runs against.
 */
public class MenuActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ListView listView = new ListView(this);
		setContentView(listView);
		super.onCreate(savedInstanceState);
		// Swiping from the left edge closes the menu.
		setDragEdge(SwipeBackLayout.DragEdge.LEFT);

		// The rows hold the values the fields have when the menu opens. They are not refreshed
		// while it stays open.
		String[] items = {
				"build: " + WeMeetApplication.buildLabel + (WeMeetApplication.debugMode ? " (debug)" : ""),
				"api: " + WeMeetApplication.apiHttpHost,
				"im: " + WeMeetApplication.serverHost + ":" + WeMeetApplication.serverPort };
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
	}
}
