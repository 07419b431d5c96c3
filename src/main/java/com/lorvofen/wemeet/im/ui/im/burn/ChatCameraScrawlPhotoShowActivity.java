/*
 * Sends a scrawl-edited camera photo as a burn message to the friend whose id comes in the intent.
 * onSend records the burn time and starts SendCameraPhotoTask. The task's sendRequest saves the
 * captured scrawl layout to a file. Its onResponse schedules sendPhotos on
 * BurnToRecentContactsActivity.mainHandler and moves on to the chat screen. Sending goes through
 * imService, a RosterAdapter built when the core service connects; the service is bound in
 * onResume and unbound in onPause, so imService is null until the first connection.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.scrawl.BaseScrawlPicActivity;
import com.lorvofen.wemeet.base.scrawl.ScrawlView;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.im.chat.ChatActivity;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumPhoto;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

public class ChatCameraScrawlPhotoShowActivity extends BaseScrawlPicActivity implements
		ScrawlView.ScrawlListener {
	/**
	 * Chat partner id from the intent extra, 0 when the extra is absent; it is both the message
	 * target carried through the request and the chat id of the ChatActivity opened afterwards.
	 */
	private long friendId;
	/**
	 * Burn time from the latest onSend call, passed unchanged to sendBurnPhotoMessage when the
	 * delayed send runs.
	 */
	private int burnTime;
	private RosterAdapter imService;
	private SendCameraPhotoTask sendTask;

	private Intent serviceIntent;
	private ServiceConnection serviceConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		friendId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
		bottomBar.hideButtons(true);
		initService();
	}

	@Override
	public void onSend(boolean isText, int burnTime) {
		super.onSend(isText, burnTime);
		this.burnTime = burnTime;
		// Called before the task starts, so whatever it commits is already on the view when
		// sendRequest captures the layout.
		scrawlView.commitPendingText();
		if (NetUtils.isNetworkAvailable(this)) {
			// A previous task still running is cancelled so that only the newest send finishes.
			if (sendTask != null)
				sendTask.cancel(true);

			sendTask = new SendCameraPhotoTask(ChatCameraScrawlPhotoShowActivity.this);
			sendTask.execute(new Request().addParam("save_file", imagePath).addParam(
					"mChatWith", friendId));
		} else {
			CachedToast.showToastText(this, getString(R.string.meet_net_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Background step that turns the scrawl view into a file, then a UI step that hands the file
	 * to the message service and leaves for the chat.
	 */
	private class SendCameraPhotoTask extends RequestDialogTask {

		public SendCameraPhotoTask(Context context) {
			super(context);
			setMessage(ChatCameraScrawlPhotoShowActivity.this
					.getString(R.string.meet_send_photo_msg));
			setShowOnStart(ChatCameraScrawlPhotoShowActivity.this.getWindow().isActive());
		}

		@Override
		protected Response sendRequest(Request request) {
			final long mChatWith = request.getLongParam("mChatWith");
			// The image sent is the captured layout, so drawings and text on the view are part of
			// it.
			Bitmap bitmap = scrawlView.captureLayout();
			String path = null;
			try {
				// The file goes under the inherited fileName; if saving throws, path stays null
				// and that null is what the response carries.
				path = ImageUtils.saveBitmapToFile(bitmap, fileName);// 存到本地
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The same saved path serves as both the full file and the thumbnail, since no
			// separate thumbnail is made here.
			Response response = new Response.Builder().getResponse()
					.addParam("save_file", path).addParam("save_thumb_file", path)
					.addParam("user_gid", mChatWith);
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
			// The send is delayed 100 ms on another activity's handler while this method goes on
			// to close screens and start the chat.
			BurnToRecentContactsActivity.mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendPhotos(
							new AlbumPhoto[] { new AlbumPhoto(response
									.getStringParam("save_thumb_file"), response
									.getStringParam("save_file")) }, userGid);
				}
			}, 100);
			// Releases the shared camera and closes the camera screen before the chat opens.
			application.releaseCamera();
			application.getActivityStack().finishActivity(ChatBurnCameraActivity.class);

			Intent intent = new IntentBuilder(ChatCameraScrawlPhotoShowActivity.this,
					ChatActivity.class).withChatId(friendId).build();
			intent.setData(Uri.parse(String.valueOf(friendId)));
			// Clears any instance of this activity from the stack before starting the chat;
			// finish() below closes this one as well.
			application.getActivityStack().finishActivities(
					new Class[] { ChatCameraScrawlPhotoShowActivity.class });
			startActivity(intent);
			scrawlView.releaseBackground();
			finish();
		}

	}

	/**
	 * Only prepares the intent and connection; bindCoreService in onResume does the actual
	 * binding.
	 */
	protected void initService() {
		Logger.logInfoTag("ChatCameraScrawlPhotoShowActivity", "called Chat startXMPPService()");

		serviceIntent = new Intent(this, WeMeetCoreService.class);
		serviceIntent.setAction("com.lorvofen.wemeet.service.msg");

		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Logger.logInfoTag("ChatCameraScrawlPhotoShowActivity",
						"called chat onServiceConnected()");
				imService = new RosterAdapter(MessageService.Stub.asInterface(service));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.logInfoTag("ChatCameraScrawlPhotoShowActivity",
						"called onServiceDisconnected()");
			}
		};
	}

	/**
	 * unbindService throws IllegalArgumentException when the connection is not bound, which is
	 * caught and logged.
	 */
	protected void unbindCoreService() {
		try {
			unbindService(serviceConnection);
		} catch (IllegalArgumentException ex) {
			Logger.logErrorTag("ChatCameraScrawlPhotoShowActivity", "Service wasn't bound!");
		}
	}

	protected void bindCoreService() {
		bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unbindCoreService();
		// Cancelling here stops an unfinished save when the screen is left.
		if (sendTask != null) {
			sendTask.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindCoreService();
	}

	public void sendPhotos(AlbumPhoto[] photos, long to) {
		sendPhotosToIm(photos, to);
	}

	/**
	 * Returns silently when photos or imService is null, and shows the network toast when the
	 * service reports offline.
	 */
	private void sendPhotosToIm(AlbumPhoto[] photos, long to) {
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
			// Each entry joins thumb and origin with a colon, e.g. "/p/t.jpg" and "/p/o.jpg" give
			// "/p/t.jpg:/p/o.jpg".
			imgPath[index] = photo.getThumbPath() + ":" + photo.getOriginPath();
			imService.sendBurnPhotoMessage(to, imgPath, burnTime);
			index++;
		}


	}

}
