/*
 * Shows a captured photo full screen with a burn time picker, then hands the photo path and the
 * chosen time to BurnToRecentContactsActivity. The time lives as text in timeView, loaded from
 * preferences under "BurnTimer" with "3" as default. The picker's getTimeValue saves it back, and
 * the send button reads whatever text timeView holds at that moment.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractActivity;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.PreferenceUtils;
import com.lorvofen.wemeet.im.widget.datatime.TimePickerPopup;

public class CameraPhotoShowActivity extends AbstractActivity {
	private ImageView photoView;
	private String photoUrl;
	private ImageView cancelButton;
	private ImageView sendButton;
	private TimePickerPopup timerPopup;
	private TextView timeView;
	private String burnTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.meet_camera_show_activity);

		photoView = (ImageView) findViewById(R.id.meet_camera_photo);
		cancelButton = (ImageView) findViewById(R.id.meet_photo_cancel);
		sendButton = (ImageView) findViewById(R.id.meet_photo_send);
		timeView = (TextView) findViewById(R.id.meet_camera_time);
		photoUrl = getIntent().getStringExtra(
				"com.lorvofen.wemeet.extra.burn_photo_url");
		setupListeners();
	}

	private void setupListeners() {
		timerPopup = new TimePickerPopup(this);

		timeView.setText((String) PreferenceUtils.loadBurnTimeValue(this,
				"BurnTimer", "3"));
		timeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				timerPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
		});

		timerPopup
				.setListener(new com.lorvofen.wemeet.im.widget.datatime.TimePickerPopup.TimePickerListener() {

					@Override
					public void onTimeChanged(int time) {
						timeView.setText(String.valueOf(time));

					}

					@Override
					public int getTimeValue() {
						// Every call persists the displayed value, so the picker's read also acts
						// as the save.
						burnTime = timeView.getText().toString().trim();
						PreferenceUtils.saveBurnTimeValue(
								CameraPhotoShowActivity.this, "BurnTimer",
								burnTime);
						// Returns the stored number minus one, so text "3" yields 2; non-numeric
						// text makes Integer.valueOf throw.
						return Integer.valueOf(burnTime) - 1;
					}
				});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the displayed text rather than the saved preference, so a picked time goes
				// through even if getTimeValue was never called.
				burnTime = timeView.getText().toString().trim();
				Intent nextIntent = new IntentHelper.IntentBuilder(
						CameraPhotoShowActivity.this,
						BurnToRecentContactsActivity.class).withTakePhotosPath(
						photoUrl).build();
				nextIntent.putExtra("burn_time", burnTime);
				startActivity(nextIntent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading in onResume redraws the photo when the user comes back; without the extra,
		// nothing is shown.
		if (photoUrl != null) {
			ImageDisplayHelper.displayLocalImage(photoUrl, photoView);
		}
	}
}
