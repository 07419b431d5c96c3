/*
 * Plays a friend's story feeds one after another in a pager that cannot be swiped, one
 * StoryDetailFragment per feed, and lets the user send a friend request from that screen. onCreate
 * loads the feeds, sums their media lengths and gives each fragment the total plus its own start
 * offset. A fragment's close callback moves the pager to the next page, or finishes the activity
 * after the last one. While resumed, the activity binds the core message service and holds a
 * screen-bright wake lock, and onPause releases both. A friend request runs in AddFriendTask,
 * which sends the roster entry and then waits on the shared lock until the service callback
 * reports a response or 20 seconds pass.
 */
package com.lorvofen.wemeet.story.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.MotionEvent;
import android.widget.Toast;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.MapDialogTask;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.AbstractFragmentActivity;
import com.lorvofen.wemeet.im.ui.im.MessageServiceCallback;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.widget.NoScrollViewPager;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendActivity extends AbstractFragmentActivity implements
		StoryDetailFragment.DetailCloseListener {

	/**
	 * Shared by every instance of the activity and handed to each AddFriendTask it creates.
	 */
	private static Handler uiHandler = new Handler();

	public static String TAG = RecommendActivity.class.getSimpleName();

	private NoScrollViewPager pager;
	private StoryPagerAdapter pagerAdapter;

	/**
	 * One fragment per feed, in feed order, so a fragment's index equals its pager position;
	 * showNextPage and AddFriendTask.onComplete rely on this.
	 */
	ArrayList<StoryDetailFragment> fragments = new ArrayList<StoryDetailFragment>();

	private long friendId;
	private List<Feed> feeds = new ArrayList<Feed>();
	private PowerManager.WakeLock wakeLock = null;
	private MessageServiceCallback.Stub serviceCallback;
	private AddFriendTask addFriendTask;
	private RosterAdapter coreService;
	/**
	 * Monitor shared by setResponse, which runs from the service callback, and
	 * AddFriendTask.request, which waits on it.
	 */
	private Object lock = new Object();
	private ServiceConnection serviceConnection;
	private Intent serviceIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_mystroy_details_activity);

		super.onCreate(savedInstanceState);

		initServiceCallback();
		initServiceConnection();

		pager = (NoScrollViewPager) findViewById(R.id.wemeet_map_stroage);
		pager.setOffscreenPageLimit(3);
		pager.setCurrentItem(0, false);
		// With swiping off, pages change only through showNextPage.
		pager.setNoScroll(true);
		
		
		// Defaults to 0 when the extra is absent.
		friendId = getIntent()
				.getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
		
		Logger.logInfoTag(TAG, "---mFriendId-----" + friendId);

		// If this returns nothing, the code falls back to getAuthorFeeds, and if that is empty too
		// the activity finishes; finish() does not return, so the rest of onCreate still runs and
		// builds an adapter with zero pages.
		feeds = app.getStoryCore().getStoryFeedStore().getFeedsByAuthor(friendId, false);
		Logger.logInfoTag(TAG, "---mRecommend-----" + feeds);
		if (feeds.size() <= 0) {
			feeds = app.getStoryCore().getStoryFeedStore().getAuthorFeeds(friendId);
			if (feeds.size() <= 0) {
				finish();
			}
		}
		// Sum of all media lengths, passed unchanged to every fragment as total_time.
		int time = 0;
		
		for (Feed feed : feeds) {
			time += feed.getMedia().getTimeLength();
		}
		
		// Running start offset: for media lengths 5, 8 and 3 the fragments get cur_time 0, 5 and
		// 13, and all of them get total_time 16.
		int curtime = 0;

		for (Feed feed : feeds) {

			Bundle args = new Bundle();
			args.putBoolean("is_recommend", true);
			args.putString("feed_id", feed.getFeedId());
			args.putInt("total_time", time);
			args.putInt("cur_time", curtime);

			// After recreation the FragmentManager may already hold the page under
			// FragmentPagerAdapter's tag "android:switcher:<viewId>:<position>"; fragments.size()
			// is the position this feed will take. A reused fragment keeps its old arguments.
			StoryDetailFragment fragment = (StoryDetailFragment) getSupportFragmentManager().findFragmentByTag(
					"android:switcher:" + pager.getId() + ":" + fragments.size());
			if (fragment == null) {
				fragment = new StoryDetailFragment();
				fragment.setArguments(args);
			}
			fragments.add(fragment);

			curtime += feed.getMedia().getTimeLength();
		}

		pagerAdapter = new StoryPagerAdapter(getSupportFragmentManager(),
				fragments);
		pager.setAdapter(pagerAdapter);
	}

	/**
	 * Does nothing when the roster status is both or from, or when the id fails isValidFriend.
	 * Otherwise, if the service is online, it replaces any running AddFriendTask with a new one;
	 * if it is offline, it shows a toast. coreService is only set once onServiceConnected has run.
	 */
	public void addFriend() {

		int contact = app
				.getCoreClient()
				.getRosterStore()
				.getRosterStatus(app.getLoginUser().getUid(), friendId);
		// 如果已在好友列表中，则取消本次处理
		if (contact == RosterPacket.ItemType.both.ordinal()
				|| contact == RosterPacket.ItemType.from.ordinal()) {
			return;
		}
		if (isValidFriend()) {

			// 判断是否在线
			if (coreService.isOnline()) {
				if (addFriendTask != null) {
					addFriendTask.cancel(true);
				}
				addFriendTask = new AddFriendTask(this, uiHandler);
				addFriendTask.execute();
			} else {
				CachedToast.showToastText(
						this,
						getString(R.string.meet_toast_stored_offline),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void initServiceCallback() {
		// onRefresh is the signal AddFriendTask waits for: it marks the task as responded and
		// wakes request().
		serviceCallback = new MessageServiceCallback.Stub() {

			@Override
			public void onRefresh() throws RemoteException {
				Logger.logInfo("called responseApproveSuccess()");
				if (addFriendTask != null) {
					addFriendTask.setResponse(true);
				}
			}

			@Override
			public void onCountChanged(int count) throws RemoteException {
			}
		};
	}

	/**
	 * Ids of 10000 or less are rejected with a toast and give false.
	 */
	private boolean isValidFriend() {
		boolean result = false;
		if (friendId <= 10000) {
			CachedToast.showToastResId(this, R.string.meet_invalid_friend,
					Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with bindCoreService in onResume; any pending friend request is cancelled along
		// with it.
		unbindCoreService();
		if (addFriendTask != null) {
			addFriendTask.cancel(true);
		}
		releaseWakeLock();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseWakeLock();
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindCoreService();
		// acquireWakeLock only creates a lock when none is held. The lock is released in
		// onPause and taken again here on resume.
		acquireWakeLock(this);
	}

	private void showNextPage() {
		// Positions run from 0 to feeds.size() - 1; on the last page the activity finishes instead
		// of advancing.
		if (pager.getCurrentItem() < feeds.size() - 1) {
			pager.setCurrentItem(pager.getCurrentItem() + 1, false);
		} else {
			finish();
		}
	}

	@Override
	public void onDetailClosed() {
		showNextPage();
	}

	/**
	 * Copies the list in its constructor, so later changes to the activity's list do not change
	 * the page count.
	 */
	private class StoryPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<StoryDetailFragment> fragments = new ArrayList<StoryDetailFragment>();

		public StoryPagerAdapter(FragmentManager fm,
				ArrayList<StoryDetailFragment> fs) {
			super(fm);
			fragments.addAll(fs);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	public void acquireWakeLock(Context context) {
		// Only creates and acquires a lock when the field is null; releaseWakeLock clears the
		// field, so the next resume takes a fresh lock.
		if (wakeLock == null) {
			PowerManager pm = null;
			pm = (PowerManager) context
					.getSystemService(android.content.Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
					"My Tag");
			wakeLock.acquire();
		}
	}

	public void releaseWakeLock() {
		// When the lock exists but is not held, the field stays non-null, and acquireWakeLock will
		// then not create a new lock.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	private class AddFriendTask extends MapDialogTask<Object> {

		private boolean responded = false;

		public AddFriendTask(Context context, Handler handler) {
			super(context, handler);
			setShowOnStart(true);
		}

		/**
		 * Runs on the callback's thread; notify wakes request() if it is waiting, and the loop
		 * there sees responded set to true.
		 */
		public void setResponse(boolean responded) {
			synchronized (lock) {
				this.responded = responded;
				lock.notify();
			}
		}

		@Override
		protected Map<String, Object> request(String... params) {

			// Sends the request with the logged-in user's nickname and avatar and two empty
			// strings.
			coreService.addRosterEntry(Long.valueOf(friendId), app.getLoginUser()
					.getNickname(), app.getLoginUser().getAvatar(), "", "");
			// 请求已发出

			try {
				// 最多等待 20 秒的回应
				long deadline = System.currentTimeMillis() + 20 * 1000;
				synchronized (lock) {
					// The loop re-checks responded after each wake-up and recomputes the time
					// left, so spurious wake-ups cannot stretch the wait past the deadline. If the
					// response came before the lock was taken, no wait happens at all.
					while (!responded) {
						long remaining = deadline - System.currentTimeMillis();
						if (remaining <= 0) {
							break;
						}
						lock.wait(remaining);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// "result" is true only if a response arrived before the deadline; after an interrupt
			// it stays false unless one had already arrived.
			Map<String, Object> output = new HashMap<String, Object>();
			output.put("result", responded);
			return output;
		}

		@Override
		protected void onComplete(Map<String, Object> output) {
			super.onComplete(output);
			boolean result = (Boolean) output.get("result");
			// The current page's video resumes whatever the outcome.
			fragments.get(pager.getCurrentItem()).resumeVideo();
			if (result) {
				// 显示加好友完成
				fragments.get(pager.getCurrentItem()).showAddComplete();

			} else {
				CachedToast.showToastText(RecommendActivity.this,
						RecommendActivity.this.getString(R.string.meet_add_failed),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Builds the bind intent with the service action and a connection that registers
	 * serviceCallback on connect and unregisters it on disconnect.
	 */
	private void initServiceConnection() {

		serviceIntent = new Intent(this, WeMeetCoreService.class);
		serviceIntent.setAction("com.lorvofen.wemeet.service.msg");

		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				// 获得WeMeetCoreService的实例
				coreService = new RosterAdapter(
						MessageService.Stub.asInterface(service));
				if (coreService != null) {
					// 注册Callback监听
					coreService.registerCallback(serviceCallback);
				}

			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				coreService.unregisterCallback(serviceCallback);
			}
		};

	}

	private void unbindCoreService() {
		// unbindService throws IllegalArgumentException when the connection is not bound; catching
		// it lets onPause unbind unconditionally.
		try {
			unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
		}
	}

	private void bindCoreService() {
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private ArrayList<TouchListener> touchListeners = new ArrayList<RecommendActivity.TouchListener>(
			10);


	public interface TouchListener {
		public boolean onTouch(MotionEvent event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every listener sees each event before normal dispatch, and their return values are
		// ignored.
		for (TouchListener listener : touchListeners) {
			listener.onTouch(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
