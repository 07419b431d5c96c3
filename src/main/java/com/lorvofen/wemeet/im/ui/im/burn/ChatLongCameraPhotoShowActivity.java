/*
 * Shows a camera photo from a path in the intent and lets the user pick a burn time and send the
 * photo to the friend in the intent. The time picker popup writes the chosen number into timeView,
 * saves it under "BurnTimer" in preferences, and the text is read back when sending. The send
 * button checks network and service state, then starts SendLongPhotoTask. That task makes a
 * thumbnail in the background, schedules sendPhotos on BurnToRecentContactsActivity.mainHandler
 * and replaces the chat screen. The message service is bound in onResume and unbound in onPause,
 * and imService stays null until it connects.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.AbstractActivity;
import com.lorvofen.wemeet.im.ui.im.chat.ChatActivity;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumPhoto;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.PreferenceUtils;
import com.lorvofen.wemeet.im.widget.datatime.TimePickerPopup;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class ChatLongCameraPhotoShowActivity extends AbstractActivity {
	private ImageView photoView, closeView, sendView;
	private TextView timeView;
	/**
	 * burnTime holds timeView's text as a string and is parsed to an int only inside
	 * sendPhotosToIm.
	 */
	private String photoPath, burnTime;
	private TimePickerPopup timerPopup;
	private SendLongPhotoTask sendTask;
	private RosterAdapter imService;
	private Intent serviceIntent;
	private ServiceConnection serviceConnection;
	/**
	 * Chat partner id from the intent, 0 when absent; the close button opens this chat, while a
	 * successful send opens the chat for the response's user_gid.
	 */
	private long friendId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meet_long_camera_show_activity);
		// Swipe-back is dragged from the left edge.
		super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
		photoView = (ImageView) findViewById(R.id.meet_camera_photo);
		closeView = (ImageView) findViewById(R.id.meet_photo_close);
		sendView = (ImageView) findViewById(R.id.meet_photo_send);
		timeView = (TextView) findViewById(R.id.meet_camera_time);
		photoPath = getIntent().getStringExtra("com.lorvofen.wemeet.extra.take_photos_path");
		friendId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
		initViews();
		initService();
	}

	private void initViews(){
		// Reads the layout's starting text; the saved value set on the next line replaces it on
		// screen, and burnTime is read again before any send.
		burnTime = timeView.getText().toString().trim();
		// Shows the last saved burn time, or "3" when none is stored.
		timeView.setText((String) PreferenceUtils.loadBurnTimeValue(this, "BurnTimer", "3"));
		timerPopup = new TimePickerPopup(this);

		timeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timerPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
		});
		timerPopup.setTimePickerListener(new TimePickerPopup.TimePickerListener() {
			@Override
			public void onTimeChanged(int time) {
				// The picked number replaces the text that later becomes the burn time.
				timeView.setText(String.valueOf(time));
			}

			@Override
			public int getTimeValue() {
				burnTime = timeView.getText().toString().trim();
				PreferenceUtils.saveBurnTimeValue(
						ChatLongCameraPhotoShowActivity.this, "BurnTimer",
						burnTime);
				return Integer.valueOf(burnTime) - 1;
			}
		});

		// Closing returns to the chat with friendId and sends nothing.
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new IntentBuilder(ChatLongCameraPhotoShowActivity.this,
						ChatActivity.class).withChatId(friendId).build();
				intent.setData(Uri.parse(String.valueOf(friendId)));
				startActivity(intent);
				finish();			}
		});
		// If the background is not an AnimationDrawable, the cast throws and the exception is only
		// printed; the click listener below is still set.
		try {
			sendView.setBackgroundResource(R.drawable.sliding_camear);
			AnimationDrawable anim = (AnimationDrawable) sendView.getBackground();
			anim.start();

		} catch (Exception e) {
			e.printStackTrace();
		}

		sendView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Two checks share one toast: the device network first, then whether the bound
				// service exists and reports online.
				if (NetUtils.isNetworkAvailable(ChatLongCameraPhotoShowActivity.this)) {
					if (imService == null || !imService.isOnline()) {
						CachedToast.showToastText(ChatLongCameraPhotoShowActivity.this,
								getString(R.string.meet_net_error), Toast.LENGTH_SHORT).show();
						return;
					}
					// An earlier task is cancelled so only the latest press sends.
					if (sendTask != null)
						sendTask.cancel(true);

					sendTask = new SendLongPhotoTask(ChatLongCameraPhotoShowActivity.this);
					sendTask.execute(new Request()
							.addParam("save_file", photoPath).addParam(
									"mChatWith", friendId));
				} else {
					CachedToast
							.showToastText(ChatLongCameraPhotoShowActivity.this,
									ChatLongCameraPhotoShowActivity.this.getString(R.string.meet_net_error),
									Toast.LENGTH_SHORT).show();
				}			}
			});
	}

	/**
	 * Builds the service intent and connection only; onResume binds them.
	 */
	protected void initService() {
		Logger.logInfoTag("ChatCameraPhotoShowActivity", "called Chat startXMPPService()");

		serviceIntent = new Intent(this, WeMeetCoreService.class);
		serviceIntent.setAction("com.lorvofen.wemeet.service.msg");

		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Logger.logInfoTag("ChatCameraPhotoShowActivity", "called chat onServiceConnected()");
				imService = new RosterAdapter(MessageService.Stub.asInterface(service));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.logInfoTag("ChatCameraPhotoShowActivity", "called onServiceDisconnected()");
			}
		};
	}

	/**
	 * IllegalArgumentException from unbinding a connection that is not bound is caught and logged.
	 */
	protected void unbindCoreService() {
		try {
			unbindService(serviceConnection);
		} catch (IllegalArgumentException ex) {
			Logger.logErrorTag("ChatCameraPhotoShowActivity", "Service wasn't bound!");
		}
	}

	protected void bindCoreService() {
		bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onPause() {
		super.onPause();
		unbindCoreService();
		// Leaving the screen cancels a thumbnail task that has not finished.
		if (sendTask != null) {
			sendTask.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindCoreService();
		// Reloads the photo on every resume as long as a path was given.
		if (photoPath != null) {
			ImageDisplayHelper.displayLocalImage(photoPath, photoView);
		}
	}

	private class SendLongPhotoTask extends RequestDialogTask {

		public SendLongPhotoTask(Context context) {
			super(context);
			setMessage(ChatLongCameraPhotoShowActivity.this.getString(R.string.meet_send_photo_msg));
			setShowOnStart(ChatLongCameraPhotoShowActivity.this.getWindow().isActive());
		}

		@Override
		protected Response sendRequest(Request request) {
			final long mChatWith = request.getLongParam("mChatWith");
			final String photoPath = request.getStringParam("save_file");
			// Asks for a 200 by 200 thumbnail with 90 as the last argument; when the result is
			// null or empty, the original path serves as the thumbnail.
			String thumbPic = ImageUtils.createThumbnail(photoPath, 200, 200, 90);
			if (thumbPic == null || thumbPic.equals("")) {
				thumbPic = photoPath;
			}
			Response response = new Response.Builder().getResponse()
					.addParam("save_file", photoPath)
					.addParam("save_thumb_file", thumbPic).addParam("user_gid", mChatWith);
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}

		@Override
		protected void onResponse(final Response response) {
			super.onResponse(response);
			final long userGid = response.getLongParam("user_gid");
			// Sending waits 100 ms on another activity's handler, while this method closes and
			// restarts the chat at once.
			BurnToRecentContactsActivity.mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendPhotos(
							new AlbumPhoto[] { new AlbumPhoto(response
									.getStringParam("save_thumb_file"), response
									.getStringParam("save_file")) }, userGid);
				}
			}, 100);
			// Any existing ChatActivity is finished first, so the one started below is the only
			// chat on the stack.
			application.getActivityStack().finishActivity(ChatActivity.class);

			Intent intent = new IntentBuilder(ChatLongCameraPhotoShowActivity.this,
					ChatActivity.class).withChatId(userGid).build();
			intent.setData(Uri.parse(String.valueOf(userGid)));
			startActivity(intent);
			finish();
		}
	}

	public void sendPhotos(AlbumPhoto[] photos, long to) {
		sendPhotosToIm(photos, to);
	}

	private void sendPhotosToIm(AlbumPhoto[] photos, long to) {
		// Burn time is taken from the text shown when the delayed send runs, not from when send
		// was pressed.
		burnTime = timeView.getText().toString().trim();

		if (photos == null || imService == null) {
			return;
		}

		if (!imService.isOnline()) {
			CachedToast.showToastResId(this, R.string.meet_net_error,
					Toast.LENGTH_SHORT).show();
			return;
		}

		String[] imgPath = new String[photos.length];
		int index = 0;
		for (AlbumPhoto photo : photos) {
			// Thumb and origin paths are joined with a colon, e.g. "/p/t.jpg:/p/o.jpg".
			imgPath[index] = photo.getThumbPath() + ":" + photo.getOriginPath();
			imService.sendBurnPhotoMessage(to, imgPath, Integer.valueOf(burnTime));
			index++;
		}


	}


}
