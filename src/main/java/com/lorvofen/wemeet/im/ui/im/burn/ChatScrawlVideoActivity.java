/*
 * Sends an exported scrawl video as a burn message to the friend from the intent. When the base
 * class reports an exported file, onExported starts SendVideoTask on the UI thread. The task
 * returns the file path through a MediaItem. Its onResponse schedules sendVideoToIm one second
 * later on the static handler while it opens the chat screen and finishes this activity. The
 * message service is bound in onResume and unbound in onPause, and imService stays null until the
 * first connection.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.scrawl.BaseScrawlVideoActivity;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.im.chat.ChatActivity;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.story.core.entity.story.MediaItem;
import com.lorvofen.wemeet.widget.CachedToast;

import java.io.File;

public class ChatScrawlVideoActivity extends BaseScrawlVideoActivity {
	/**
	 * Holds the delayed video send posted from SendVideoTask.onResponse.
	 */
	public static Handler handler = new Handler();
	private SendVideoTask sendTask;
	/**
	 * Chat partner id from the intent, 0 when absent; used both as the send target and as the chat
	 * to open.
	 */
	private long friendId;
	private RosterAdapter imService;
	private Intent serviceIntent;
	private ServiceConnection serviceConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		friendId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
		// The story button is hidden here, so the video can only be sent to the chat.
		storyButton.setVisibility(View.GONE);
		initService();
	}

	protected void initService() {
		Logger.logInfoTag("ChatScrawlVideoActivity", "called Chat startXMPPService()");

		serviceIntent = new Intent(this, WeMeetCoreService.class);
		serviceIntent.setAction("com.lorvofen.wemeet.service.msg");

		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Logger.logInfoTag("ChatScrawlVideoActivity", "called chat onServiceConnected()");
				imService = new RosterAdapter(MessageService.Stub.asInterface(service));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.logInfoTag("ChatScrawlVideoActivity", "called onServiceDisconnected()");
			}
		};
	}

	protected void unbindCoreService() {
		try {
			unbindService(serviceConnection);
		} catch (IllegalArgumentException ex) {
			Logger.logErrorTag("ChatScrawlVideoActivity", "Service wasn't bound!");
		}
	}

	protected void bindCoreService() {
		bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unbindCoreService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindCoreService();
	}

	/**
	 * Cancels a task still running, then creates and starts the new one through runOnUiThread, so
	 * both happen on the UI thread whichever thread reports the export.
	 */
	@Override
	public void onExported(final File savedFile) {
		if (sendTask != null) {
			sendTask.cancel(true);
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sendTask = new SendVideoTask(ChatScrawlVideoActivity.this);
				sendTask.execute(new Request().addParam("save_file", savedFile.getAbsoluteFile()));
			}
		});
	}

	private class SendVideoTask extends RequestDialogTask {
		public SendVideoTask(Context context) {
			super(context);
			setMessage(ChatScrawlVideoActivity.this.getString(R.string.meet_send_video_msg));
			setShowOnStart(ChatScrawlVideoActivity.this.getWindow().isActive());
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}

		@Override
		protected Response sendRequest(Request request) {
			// The path is wrapped in a MediaItem and read back out as its original local uri under
			// "media_item_path".
			final String filePath = request.getStringParam("save_file");
			MediaItem item = new MediaItem();
			item.setOriginLocalUri(filePath);

			Response response = new Response.Builder().getResponse().addParam("media_item_path",
					item.getOriginalLocalUri());
			return response;
		}

		@Override
		protected void onResponse(final Response response) {
			// The send runs 1000 ms later, after this method has started the chat and finished
			// this activity.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendVideoToIm(response.getStringParam("media_item_path"), friendId);
				}
			}, 1000);
			Intent intent = new IntentBuilder(ChatScrawlVideoActivity.this, ChatActivity.class)
					.withChatId(friendId).build();
			intent.setData(Uri.parse(String.valueOf(friendId)));

			// Releases the camera and closes the camera screens before the chat starts.
			application.releaseCamera();
			application.getActivityStack().finishActivities(
					new Class[] { ChatBurnCameraActivity.class });


			startActivity(intent);
			finish();
		}
	}

	public void sendVideoToIm(String path, long to) {
		// Does nothing when the path or the service adapter is null; when the service reports
		// offline it shows the offline toast and returns without sending.
		if (path != null && imService != null) {
			if (!imService.isOnline()) {
				CachedToast.showToastResId(this, R.string.meet_toast_stored_offline,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The inherited duration goes with the video.
			imService.sendBurnVideoMessage(to, path, duration);
		}
	}

}
