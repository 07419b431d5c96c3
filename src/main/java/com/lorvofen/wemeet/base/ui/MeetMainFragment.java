/*
 * Shows a grid of system accounts, each cell marked by the state of that account's latest story.
 * Two cursor loaders feed it. The account loader's result triggers a fresh account list from the
 * account DAO, and the story loader's rows are read into Story objects. Both lists go to
 * ChannelAdapter, which pairs each account with a story by author uid. On every start two
 * background tasks pull newer channels, stories and accounts from the server into local stores,
 * and onPause cancels them. Tapping a cell either queues a sync for that account or opens
 * HotSpotActivity, depending on the story's loaded, viewed and update feed ids.
 */
package com.lorvofen.wemeet.base.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorvofen.wemeet.AbstractCursorLoader;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractFragment;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.widget.CircularImage;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.api.ChannelApi;
import com.lorvofen.wemeet.story.core.comment.StoryFeedStore;
import com.lorvofen.wemeet.story.core.entity.item.SyncItem;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.entity.story.HotChannal;
import com.lorvofen.wemeet.story.core.entity.story.Story;
import com.lorvofen.wemeet.story.core.entity.story.SystemAccount;
import com.lorvofen.wemeet.story.core.service.StoryQueueService;
import com.lorvofen.wemeet.story.ui.HotSpotActivity;
import com.lorvofen.wemeet.utils.NetUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * LoaderCallbacks is implemented raw so one callback object serves both cursor loaders.
 */
@SuppressWarnings("rawtypes")
public class MeetMainFragment extends AbstractFragment 
implements LoaderManager.LoaderCallbacks{
	private GridView channelGrid;
	private ChannelAdapter adapter;
	private AccountSyncTask accountTask;
	private ImageView backButton;
	public MeetCallback callback;
	
	private ChannelSyncTask channelTask;
	/**
	 * Holds the cursor delivered by loader 166274 (AccountCursorLoader); onCursorLoaded replaces
	 * it and closes the previous one.
	 */
	private Cursor feedCursor;
	/**
	 * Holds the cursor delivered by loader 143958 (FeedCursorLoader), read row by row in
	 * showStories.
	 */
	private Cursor storyCursor;

	NetUtils.NetworkType networkType;
	List<SyncItem> syncItems;
	Map<String, String> outSideModes;

	/**
	 * Static, so it is shared by every instance of this fragment; initDisplayOptions rebuilds it
	 * on each onCreateView, and the adapter uses it for every avatar load.
	 */
	private static DisplayImageOptions displayOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// Both loaders built in onCreateLoader return cursors, so the result is cast and then
		// dispatched by loader id.
		onCursorLoaded(loader, (Cursor) data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(
				R.layout.meet_activity_hot_channel, null);
		// Must be assigned before the store lookups below, since the loaders, tasks and adapter
		// all read it.
		application = (WeMeetApplication) this.getActivity().getApplicationContext();
		backButton = (ImageView) contentView.findViewById(R.id.meet_back_to_feed);
		channelGrid = (GridView) contentView.findViewById(R.id.wemeet_hot_channel_gridview);

		syncItems = application.getStoryCore().getSyncDao().getDeleteSyncItems(application.getLoginUser().getUid());

		outSideModes = application.getCoreClient().getNotifyStore().loadPref(application.getLoginUser().getUid(),
				"out_side_mode", 0);

		networkType = NetUtils.getNetworkType(application);

		// restartLoader discards any earlier loader with the same id, so each view creation
		// queries again; 166274 loads system accounts and 143958 loads friend stories.
		this.getActivity().getSupportLoaderManager()
		.restartLoader(166274, null, this);
		this.getActivity().getSupportLoaderManager()
		.restartLoader(143958, null, this);

		// showAccounts and showStories only update the grid when the adapter is non-null.
		initAdapter();

		initDisplayOptions();

		bindListeners();

		return contentView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Only when the page becomes visible: messages of category 1 are marked read off the main
		// thread and the cells are redrawn so their overlays reflect current data.
		if (isVisibleToUser) {
			markFeedViewed();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels with interruption so no sync keeps running while the fragment is paused; onStart
		// starts fresh ones.
		if (channelTask != null)
			channelTask.cancel(true);
		if (accountTask != null)
			accountTask.cancel(true);

	}

	@Override
	public void onStart() {
		super.onStart();
		// Any earlier task is cancelled before a new one is created, so each start runs one
		// channel sync and one account sync; the empty Request array is the only argument passed
		// to execute.
		if (channelTask != null)
			channelTask.cancel(true);
		channelTask = new ChannelSyncTask(getActivity());
		channelTask.execute(new Request[0]);
		if (accountTask != null)
			accountTask.cancel(true);
		accountTask = new AccountSyncTask(getActivity());
		accountTask.execute(new Request[0]);
	}

	private void initAdapter() {
		adapter = new ChannelAdapter(getActivity());
		channelGrid.setAdapter(adapter);
	}

	private void initDisplayOptions() {

		imageLoader = ImageLoader.getInstance();
		displayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.showImageOnLoading(R.drawable.meet_story_info_loading)
				.showImageForEmptyUri(R.drawable.meet_story_info_loading)
				.showImageOnFail(R.drawable.meet_story_info_loading).cacheInMemory(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565)).cacheOnDisk(true)
				.build();
	}

	private void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns to MainActivity with main page index 2 selected.
				Intent intent = new IntentBuilder(getActivity(), MainActivity.class).withSelectedMainPage(2).build();
				getActivity().startActivity(intent);
			}
		});
		channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter tags each cell with its matched Story; the placeholder cell and
				// accounts without a story carry null, so taps on them do nothing.
				Story story = (Story) view.getTag(R.id.story_story_id);
				if (story == null) {
					return;
				}
				// Missing ids count as 0; present ids go through Long.parseLong, which throws
				// NumberFormatException on a non-numeric string.
				long loadedId = story.getFeedLoadedID() != null ? Long
						.parseLong(story.getFeedLoadedID()) : 0;

						long viewedId = story.getFeedViewedID() != null ? Long
								.parseLong(story.getFeedViewedID()) : 0;

								long updateId = story.getUpdateFeed() != null
										&& story.getUpdateFeed().getFeedId() != null ? Long
												.parseLong(story.getUpdateFeed().getFeedId()) : 0;

												long hotId = story.getAuthor().getUid();

												// Example: loaded 5, viewed 5, update 7 means
												// everything loaded was seen but a newer feed
												// exists, so a sync task is queued for the author
												// and the grid redraws; loaded 7, viewed 5 takes the
												// else branch and opens the hot spot page.
												if (loadedId <= viewedId && updateId > viewedId) {

													application.getStoryCore()
													.getSyncDao()
													.addSyncTask(application.getLoginUser().getUid(),
															story.getAuthor().getUid());
													adapter.notifyDataSetChanged();
												} else {
													// Opens the author's hot spot page keyed by uid,
													// with the transition animation suppressed.
													Intent intent = new IntentBuilder(getActivity(), HotSpotActivity.class)
													.withFriendInfoId(hotId).build();
													startActivity(intent);

													getActivity()
													.overridePendingTransition(
															0, 0);
												}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void markFeedViewed() {
		// A plain thread keeps the database write off the main thread; nothing waits for it or
		// reports its failure.
		new Thread(new Runnable() {

			@Override
			public void run() {
				application.getStoryCore().getRecentMessageStore()
				.markReadByCategory(application.getLoginUser().getUid(), 1);
			}
		}).start();
	}

	/**
	 * Runs the friend story query in the background; getCount forces the query to execute there
	 * rather than on first use, and the registered ForceLoadContentObserver makes the loader
	 * reload when the cursor's data changes.
	 */
	private static class FeedCursorLoader extends AbstractCursorLoader {
		private final ForceLoadContentObserver observer;

		public FeedCursorLoader(Context context) {
			super(context);
			this.observer = new ForceLoadContentObserver();
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = app.getStoryCore().getStoryFeedStore()
					.getFriendStoryCursor(app.getLoginUser().getUid());
			if (cursor != null) {

				cursor.getCount();
				cursor.registerContentObserver(this.observer);
			}
			return cursor;
		}
	}

	/**
	 * Same pattern as FeedCursorLoader, but over the logged-in user's system accounts.
	 */
	private static class AccountCursorLoader extends AbstractCursorLoader {
		private final ForceLoadContentObserver observer;

		public AccountCursorLoader(Context context) {
			super(context);
			this.observer = new ForceLoadContentObserver();
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = app.getStoryCore().getSystemAccountDao()
					.querySystemAccounts(app.getLoginUser().getUid());
			if (cursor != null) {

				cursor.getCount();
				cursor.registerContentObserver(this.observer);
			}
			return cursor;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Ids must match those passed to restartLoader in onCreateView; any other id yields null.
		if (id == 166274) {
			return new AccountCursorLoader(getActivity());
		} else if (id == 143958) {
			return new FeedCursorLoader(getActivity());
		}
		return null;
	}

	/**
	 * Null data is ignored. The replaced cursor is closed only when a different one arrives, so a
	 * loader handing back the same cursor keeps it open. The grid refreshes only when the new
	 * cursor has rows, so an empty result leaves the previous lists on screen.
	 */
	public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {

		if (data != null) {
			if (loader.getId() == 166274) {

				Cursor oldCursor = this.feedCursor;
				if (oldCursor != data) {
					this.feedCursor = data;
					if (oldCursor != null) {
						oldCursor.close();
					}
				}

				if (this.feedCursor.getCount() > 0) {
					showAccounts();
				}
			} else if (loader.getId() == 143958) {
				Cursor oldCursor = this.storyCursor;
				if (oldCursor != data) {
					this.storyCursor = data;
					if (oldCursor != null) {
						oldCursor.close();
					}
				}

				if (this.storyCursor.getCount() > 0) {
					showStories();
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	/**
	 * The cursor only signals that accounts exist; the list itself comes from a separate DAO
	 * query. The grid is made visible here.
	 */
	private void showAccounts() {
		if (channelGrid != null) {
			channelGrid.setVisibility(View.VISIBLE);
		}
		List<SystemAccount> accounts = new ArrayList<SystemAccount>();
		accounts = application.getStoryCore().getSystemAccountDao()
				.getSystemAccounts(application.getLoginUser().getUid());
		if (adapter != null) {
			adapter.setAccounts(accounts);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads every row from the first onward into a Story via StoryFeedStore.readStory; an empty or
	 * null cursor yields an empty list, which still replaces the adapter's stories.
	 */
	private void showStories() {
		List<Story> stories = new ArrayList<Story>();
		if (storyCursor != null) {

			this.storyCursor.getCount();
			if (storyCursor.moveToFirst()) {
				this.storyCursor.getCount();
				do {
					Story Story = StoryFeedStore.readStory(storyCursor);
					stories.add(Story);
				} while (this.storyCursor.moveToNext());

			}
		}

		if (adapter != null) {
			adapter.setStories(stories);
			adapter.notifyDataSetChanged();
		}
	}

	public void setCallback(MeetCallback callback) {
		this.callback = callback;
	}

	/**
	 * Declares no methods; setCallback only stores the instance.
	 */
	public static interface MeetCallback {

	}

	/**
	 * Pulls hot channels newer than the last stored system feed time and saves them. On response
	 * it starts the story queue service and redraws the grid. The data work happens in
	 * createEmptyResponse, which then returns the parent's default response.
	 */
	public class ChannelSyncTask extends RequestDialogTask {

		public ChannelSyncTask(Context context) {
			super(context);

		}

		@Override
		protected Response createEmptyResponse() {
			long lastFeedTime = application
					.getStoryCore()
					.getStoryFeedStore()
					.getLastSystemFeedTime(
							application
							.getLoginUser()
							.getUid());
			List<HotChannal> creatingHotChannel = new ChannelApi(getActivity())
			.getHotChannels(String.valueOf(lastFeedTime));
			List<Feed> creatingFeeds = new ArrayList<Feed>();

			// A null list from the API skips all saving. Example: channels with 3, 0 and 2 stories
			// give 5 feeds to save and 2 channels to save.
			if (creatingHotChannel != null) {
				List<HotChannal> haveStoryChannels = new ArrayList<HotChannal>();
				for (int i = 0; i < creatingHotChannel.size(); i++) {
					creatingFeeds.addAll(creatingHotChannel.get(i)
							.getStory_list());
					if (creatingHotChannel.get(i).getStory_list().size() > 0) {
						haveStoryChannels.add(creatingHotChannel.get(i));
					}
				}
				if (haveStoryChannels.size() > 0) {
					application.getStoryCore().getStoryFeedStore()
					.saveHotChannels(haveStoryChannels);
				}
				if (creatingFeeds != null && creatingFeeds.size() > 0) {
					application.getStoryCore().getStoryFeedStore()
					.saveFeeds(
							application.getLoginUser()
							.getUid(),
							creatingFeeds);
				}
			}
			return super.createEmptyResponse();
		}

		@Override
		protected void onPostExecute(Response resp) {
			// Completion is routed straight to onResponse, and a cancelled run that carries a
			// response is routed to onError.
			onResponse(resp);
		}

		@Override
		protected void onCancelled(Response resp) {
			onError(resp);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onError(Response resp) {
			super.onError(resp);
		}

		@Override
		protected void onResponse(Response resp) {
			super.onResponse(resp);
			// Sends the queue-continue action to StoryQueueService after new channels and feeds
			// were saved.
			Intent intent = new Intent(application,StoryQueueService.class);
			intent.setAction("com.lorvofen.wemeet.story.action.queue.continue");
			application.startService(intent);

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Fetches system accounts newer than the latest stored timestamp and writes them to both the
	 * story feed store and the roster store; the feed store's success flag becomes the response's
	 * result parameter.
	 */
	public class AccountSyncTask extends RequestDialogTask {

		public AccountSyncTask(Context context) {
			super(context);
		}

		@Override
		protected Response createEmptyResponse() {
			List<SystemAccount> creatingAccounts = new ChannelApi(
					getActivity())
			.getSystemAccounts(String.valueOf(application.getStoryCore()
					.getSystemAccountDao().getLatestTimestamp(application.getLoginUser().getUid())));
			boolean allSuccess = application
					.getStoryCore().getStoryFeedStore()
					.saveSystemAccounts(application.getLoginUser().getUid(),
							creatingAccounts);

			application
			.getCoreClient()
			.getRosterStore()
			.syncSystemAccounts(application.getLoginUser().getUid(),
					creatingAccounts);
			return new Response.Builder().getResponse()
					.addParam("result", allSuccess);
		}

		@Override
		protected void onPostExecute(Response resp) {
			onResponse(resp);
		}
		@Override
		protected void onResponse(Response resp) {
			super.onResponse(resp);
			resp.getBooleanParam("result");
		}
	}

	/**
	 * Cells follow the accounts list plus one trailing placeholder; stories only decorate the cell
	 * of the account they match. selectedPosition is never changed from -1 in this class, so no
	 * cell is marked selected.
	 */
	private class ChannelAdapter extends BaseAdapter {

		private int selectedPosition = -1;
		private Context context;
		private LayoutInflater inflater;
		private List<SystemAccount> accounts;
		private List<Story> stories;

		public ChannelAdapter(Context context) {
			accounts = new ArrayList<SystemAccount>();
			stories = new ArrayList<Story>();
			this.context = context;
			inflater = LayoutInflater.from(this.context);
		}

		/**
		 * Copies into the adapter's own list; the caller must call notifyDataSetChanged
		 * afterwards.
		 */
		public void setAccounts(List<SystemAccount> accounts) {
			this.accounts.clear();
			this.accounts.addAll(accounts);
		}

		public void setStories(List<Story> stories) {
			this.stories.clear();
			this.stories.addAll(stories);
		}

		/**
		 * With 3 accounts this returns 4: positions 0 to 2 are accounts and position 3 is the
		 * placeholder.
		 */
		public int getCount() {
			// one extra cell at the end for the "developing" placeholder
			return this.accounts.size() + 1;
		}

		public Object getItem(int position) {
			return this.accounts.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled cells through ChannelViewHolder, so every branch below must reset the
		 * overlay state a recycled cell may still show.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			Story haveStory = null;
			ChannelViewHolder holder;
			if (convertView == null) {
				holder = new ChannelViewHolder();
				convertView = this.inflater.inflate(
						R.layout.layout_meet_hot_channel_item, null);

				holder.avatar = (CircularImage) convertView
						.findViewById(R.id.meet_hot_channel_icon);
				holder.loadingShade = (ImageView) convertView
						.findViewById(R.id.meet_hot_loading_shade);
				holder.loadingImage = (ImageView) convertView
						.findViewById(R.id.meet_hot_load_img);

				convertView.setTag(holder);

			} else {
				holder = (ChannelViewHolder) convertView.getTag();
			}

			// The last position is the placeholder and gets only the developing background.
			if (position == getCount() - 1) {

				holder.avatar
				.setBackgroundResource(R.drawable.meet_hot_channel_developing);

			} else {
				if (position == this.selectedPosition) {
					convertView.setSelected(true);
				} else {
					convertView.setSelected(false);
				}
				SystemAccount account = accounts.get(position);
				// Matches by comparing the author's uid, converted to a string, with the account
				// uid; if several stories match, the last one in the list wins.
				for (int j = 0; j < stories.size(); j++) {
					if (String.valueOf(stories.get(j).getAuthor().getUid())
							.equals(accounts.get(position).getUid())) {
						haveStory = stories.get(j);
					}

				}

				// Overlays are hidden and the animation stopped first, because a recycled cell may
				// still show the previous account's state.
				if (holder.loadingImage != null) {
					holder.loadingImage.setVisibility(View.GONE);
				}
				if (holder.loadingShade != null) {
					holder.loadingShade.setVisibility(View.GONE);
				}
				AnimationDrawable loadingDrawable = (AnimationDrawable) holder.loadingImage
						.getBackground();

				loadingDrawable.stop();

				// 有故事则显示最新,且插入viewTag
				if (haveStory != null) {
					// An account with a story shows its avatar1 thumbnail; one without shows
					// avatar2.
					String url = SystemAccount.getThumbPhotoUrl(
							account.getAvatar1(), application);

					imageLoader.displayImage(url, holder.avatar, displayOptions);

					long loadedId = haveStory.getFeedLoadedID() != null ? Long
							.parseLong(haveStory.getFeedLoadedID()) : 0;

							long viewedId = haveStory.getViewedFeed() != null ? haveStory
									.getViewedFeed().getLocalId() : 0;
									// Example: loaded 8, viewed 5 means unseen content is loaded,
									// so there is no overlay. Loaded 5, viewed 5 with sync status
									// 1 shows the shade and runs the loading animation. Loaded 5,
									// viewed 5 without such a sync item shows the shade only.
									if (loadedId != 0 && viewedId < loadedId) {
										holder.loadingShade
										.setVisibility(View.GONE);
										;
										holder.loadingImage
										.setVisibility(View.GONE);

										loadingDrawable.stop();
									} else if (loadedId == viewedId
											&& haveStory.getSyncItem() != null
											&& haveStory.getSyncItem()
											.getStatus() == 1) {

										holder.loadingShade
										.setVisibility(View.VISIBLE);
										holder.loadingImage
										.setVisibility(View.VISIBLE);
										loadingDrawable.start();

									} else {

										holder.loadingShade
										.setVisibility(View.VISIBLE);
										;
										holder.loadingImage
										.setVisibility(View.GONE);
										loadingDrawable.stop();
									}

								} else {

									String url = SystemAccount.getThumbPhotoUrl(
											account.getAvatar2(),
											application);
									imageLoader.displayImage(url, holder.avatar,
											displayOptions);
									loadingDrawable.stop();
								}
							}
							// Sets the tag to the matched story, or to null for the placeholder
							// and for story-less accounts; the grid's click listener reads this
							// tag.
							convertView.setTag(R.id.story_story_id, haveStory);
							return convertView;


		}
	}
	/**
	 * Caches a cell's avatar and both overlay views so recycled cells skip findViewById.
	 */
	private static class ChannelViewHolder {

		private CircularImage avatar;
		private ImageView loadingShade;
		private ImageView loadingImage;


	}
}
