/*
 * Lists the user's recent story messages in two parts: the latest rows come from a Loader cursor,
 * and older history pages are appended by a background task. loadFirstPage reads the stored
 * history offsets, derives the page count and starts the loader. The loader's cursor is copied
 * into the adapter's latest list by swapCursor, which runs from onLoadFinished. Each time the list
 * settles at its bottom, LoadMessagesTask fetches the next page of 10, appends it to the history
 * list and advances page. The clear button asks for confirmation and then deletes everything
 * through DeleteMessagesTask. Messages are marked read on a background thread at each resume and
 * pause.
 */
package com.lorvofen.wemeet.story.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.account.FriendInfoActivity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.TimeFormatter;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.comment.RecentMessageStore;
import com.lorvofen.wemeet.story.core.entity.message.RecentMessage;
import com.lorvofen.wemeet.story.core.entity.story.Comment;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.entity.story.MediaItem;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;
import com.lorvofen.wemeet.widget.emoji.FaceManager;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class RecentMessageActivity extends AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks {

	/**
	 * Kept current by onScroll and read when the scroll state changes.
	 */
	private boolean atBottom;
	private ArrayList<RecentMessage> messages;
	private boolean autoScrollMode;
	/**
	 * Cursor from the loader; swapCursor closes the cursor it replaces.
	 */
	private Cursor cursor;
	/**
	 * Read from the stored "currentOffsetId"; it bounds both the loader query and every history
	 * page query.
	 */
	private long offsetId;
	private ListView listView;
	private TextView clearButton;
	/**
	 * Next history page to request, starting at 1. It is incremented only under the activity lock
	 * when a page returns rows.
	 */
	private int page;
	private View loadingFooter;
	private LoadMessagesTask loadTask;
	private boolean scrolling;
	private MessageAdapter adapter;
	private DeleteMessagesTask deleteTask;
	private final int loaderId = 10003;
	protected FaceManager emojiHelper;
	/**
	 * Set when a history load starts and cleared by resetLoading, so only one page request is in
	 * flight.
	 */
	private boolean loading;
	private WeMeetApplication application;
	/**
	 * History page count, 10 rows per page; 0 turns off history paging.
	 */
	private int totalPages;

	public RecentMessageActivity() {
		this.page = 1;
		this.loading = false;
		this.atBottom = false;
		this.autoScrollMode = true;
		this.scrolling = false;
		this.offsetId = 0;
		this.totalPages = 0;
	}

	/**
	 * The callbacks are declared with the raw type, so data arrives as Object and is cast to
	 * Cursor.
	 */
	public void onLoadFinished(Loader loader, Object data) {
		this.swapCursor(loader, (Cursor )data);
	}

	public void onCreate(final Bundle savedInstanceState) {
		super.setContentView(R.layout.meet_moment_activity_message_list);
		super.onCreate(savedInstanceState);
		super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
		this.emojiHelper = FaceManager.getInstance();
		this.clearButton = (TextView)super.findViewById(R.id.juweimi_circle_messages_clear);
		
		this.listView = (ListView)super.findViewById(R.id.juweimi_circle_messages_list);
		// The footer is inflated hidden and without a parent; the scroll listener attaches it to
		// the list when the first history load starts.
		this.loadingFooter = LayoutInflater.from(this).inflate(R.layout.meet_chat_layout_chat_loading, (ViewGroup)null);
		this.loadingFooter.setVisibility(View.GONE);
		this.clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				RecentMessageActivity.this.showClearDialog();
			}
		});
		this.setupViews();
	}

	private void setupViews() {
		// application must be set before loadFirstPage reads the login user, and the adapter must
		// exist before any cursor arrives.
		this.application = (WeMeetApplication)this.getApplication();
		this.setupScrollListener();
		this.setupListAdapter();
		this.loadFirstPage();
	}

	protected void onNewIntent(final Intent intent) {
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
		}
		// Only history rows are cleared here; the latest rows are replaced when the new loader
		// delivers its cursor.
		this.adapter.historyMessages.clear();
		this.adapter.notifyDataSetChanged();
		// initLoader reuses an existing loader with the same id and ignores new arguments, so
		// destroying it first makes loadFirstPage build a fresh loader.
		this.getSupportLoaderManager().destroyLoader(this.loaderId);
		this.loadFirstPage();
	}

	
	/**
	 * Reads from the cursor's current position to its end. A freshly delivered cursor starts
	 * before its first row, so every row is read.
	 */
	private void loadMessagesFromCursor() {
		if (this.messages == null) {
			this.messages = new ArrayList<RecentMessage>();
		}
		else {
			this.messages.clear();
		}
		final Cursor cursor = this.cursor;
		while (cursor.moveToNext()) {
			this.messages.add(RecentMessageStore.buildRecentMessage(this.application.getLoginUser().getUid(),cursor));
		}
		// setMessages copies the rows into the adapter's own list, so clearing messages on the
		// next load does not empty the list on screen.
		this.adapter.setMessages(this.messages);
		this.adapter.notifyDataSetChanged();
	}

	private void loadCursorPage(final Cursor cursor) {
		// The array is sized by getCount, so it matches the rows that moveToNext visits from a
		// fresh cursor.
		RecentMessage[] array = new RecentMessage[cursor.getCount()];
		int index = 0;
		while (cursor.moveToNext()) {
			array[index] = RecentMessageStore.buildRecentMessage(this.application.getLoginUser().getUid(), cursor);
			++index;
		}

		this.adapter.appendMessages(array);
		this.adapter.notifyDataSetChanged();
	}

	private void closeCursor() {
		final Cursor cursor = this.cursor;
		// this.cursor is left pointing at the closed cursor; swapCursor replaces it only when a
		// different non-null cursor arrives.
		if (!cursor.isClosed()) {
			cursor.close();
		}
		this.adapter.notifyDataSetInvalidated();
	}

	private void resetLoading() {
		// Uses the same lock as the page increment in LoadMessagesTask.
		synchronized (this) {
			this.loading = false;
		}
	}

	private void loadFirstPage() {
		this.loading = false;
		this.page = 1;
		// The returned map supplies "totalHistoryNum" and "currentOffsetId". When it is null, no
		// loader starts and the list stays empty.
		Map<String, String> store = this.application.getStoryCore().getRecentMessageStore().getHistoryOffsets(this.application.getLoginUser().getUid(), 20);
		if(store != null){
			if(store.get("totalHistoryNum") != null && !store.get("totalHistoryNum").equals(""))
				totalPages = (int) Math.ceil((Float.valueOf(store.get("totalHistoryNum"))/10));
			this.offsetId = Long.valueOf(store.get("currentOffsetId"));
			final Bundle bundle = new Bundle();
			bundle.putInt("limit", 10);
			bundle.putLong("offsetId", this.offsetId);
			// The bundle carries a limit of 10 and the offset into onCreateLoader.
			this.getSupportLoaderManager().initLoader(this.loaderId, bundle, (LoaderManager.LoaderCallbacks)this);
		}
	}

	private void setupScrollListener() {
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				RecentMessageActivity.this.atBottom = (firstVisibleItem + visibleItemCount == totalItemCount);
			}

			public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
				RecentMessageActivity.this.scrolling = (scrollState != SCROLL_STATE_IDLE);
				// Paging stops once page passes totalPages. With 3 pages, page reaches 4 after the
				// third load and no further request is made.
				if ((scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_TOUCH_SCROLL) && atBottom && !loading && totalPages > 0&& page <= totalPages) {
					loading = true;
					if (offsetId > 0) {
						// The footer is added to the list only once; later loads just toggle its
						// visibility.
						if ((loadingFooter != null) && (listView.getFooterViewsCount() <= 0)) {
							listView.addFooterView(loadingFooter);
							loadingFooter.setVisibility(View.VISIBLE);
						}
						// Any earlier task is cancelled before the new one starts, so only one
						// result reaches the adapter.
						if (loadTask != null) {
							loadTask.cancel(true);
						}
						loadTask = new LoadMessagesTask(RecentMessageActivity.this);
						loadTask.execute(new Request[] { new Request().addParam("current_page", page) });
					}
				}
				// When the list comes to rest on its last row, the always-scroll transcript mode makes
				// new rows scroll into view. Resting anywhere else turns it off so the view does not jump.
				switch (scrollState) {
				case SCROLL_STATE_IDLE: {
					if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
						if (!autoScrollMode) {
							listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
							autoScrollMode = true;
						}
					}
					else if (autoScrollMode) {
						listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
						autoScrollMode = false;
					}
					break;
				}
				}
			}
		});

		this.setTitleText(this.getString(R.string.meet_moment_message_moment_message));
	}

	private void setupListAdapter() {
		this.adapter = new MessageAdapter(this);
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
				final RecentMessage message = RecentMessageActivity.this.adapter.getMessage(position);
				// Only feeds created less than 86400000 ms, which is 24 hours, ago open the detail
				// screen; taps on older ones do nothing.
				if (System.currentTimeMillis() - message.getFeed().getCreateAt() < 86400000.0f) {
					final Intent intent = new IntentHelper.IntentBuilder(RecentMessageActivity.this, StoryBelowDetailActivity.class).withFeedId(message.getFeed().getFeedId()).build();
					RecentMessageActivity.this.startActivity(intent);
				}
			}
		});
	}

	
	private void markMessagesRead() {
		// Each call starts a new thread, so the store write stays off the main thread.
		new Thread(new Runnable() {
			public void run() {
				RecentMessageActivity.this.application.getStoryCore().getRecentMessageStore().markReadByCategory(RecentMessageActivity.this.application.getLoginUser().getUid(), 2);
			}
		}).start();
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	public void onResume() {
		super.onResume();
		// A delete still running when the activity comes back is cancelled.
		if (this.deleteTask != null) {
			this.deleteTask.cancel(true);
		}
		this.markMessagesRead();
	}

	public void onPause() {
		super.onPause();
		// Cancelling a pending page load goes through onCancelled, which clears loading so a later
		// scroll can request the page again.
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
		}
		this.markMessagesRead();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
	}

	public boolean onContextItemSelected(final MenuItem menuItem) {
		return true;
	}

	
	//****************start 以下为cursor管理函数*************************
	
	public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
		// The id is not checked; limit and offset come from the bundle built in loadFirstPage.
		return new FeedMsgCursorLoader(this, bundle.getInt("limit"), bundle.getLong("offsetId"));
	}

	public void swapCursor(final Loader<Cursor> loader, final Cursor cursor) {
		// Null results and the cursor already held are ignored.
		if (cursor != null && this.cursor != cursor) {
			final Cursor oldCursor = this.cursor;
			this.cursor = cursor;
			this.loadMessagesFromCursor();
			// The old cursor is closed only after the new rows are copied. The adapter holds built
			// message objects and no cursor rows, so closing it leaves the list intact.
			if (oldCursor != null) {
				oldCursor.close();
			}
		}
	}

	public void onLoaderReset(final Loader loader) {
		// Closes the held cursor and invalidates the list when the loader is reset.
		this.closeCursor();
	}
	//****************end 以上为cursor管理函数*************************
	
	private void showClearDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNegativeButton(this.getString(R.string.meet_reg_cancel), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface, final int which) {
				// The dismiss is skipped while the activity is finishing.
				if (!RecentMessageActivity.this.isFinishing()) {
					dialogInterface.dismiss();
				}
			}
		});
		builder.setPositiveButton(this.getString(R.string.meet_dialog_sure), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface, final int which) {
				dialogInterface.dismiss();
				// A running delete is cancelled so only the latest confirmation acts.
				if (RecentMessageActivity.this.deleteTask != null) {
					RecentMessageActivity.this.deleteTask.cancel(true);
				}
				RecentMessageActivity.this.deleteTask = new DeleteMessagesTask(RecentMessageActivity.this);
				RecentMessageActivity.this.deleteTask.execute(new Request[] { new Request().addParam("uid", Long.valueOf(RecentMessageActivity.this.application.getLoginUser().getUid())) });
			}
		});
		builder.setMessage(this.getString(R.string.meet_moment_remove_message));
		builder.show();
	}

	private class DeleteMessagesTask extends RequestDialogTask {
		public DeleteMessagesTask(final Context context) {
			super(context);
			this.setShowOnStart(true);
		}

		protected Response sendRequest(final Request request) {
			final long uid = request.getLongParam("uid");
			// The store's boolean result travels back as the "result" parameter.
			final boolean deleted = RecentMessageActivity.this.application.getStoryCore().getRecentMessageStore().clearRecentMessages(uid);
			return new Response.Builder().getResponse().addParam("result", deleted);
		}

		
		protected void onResponse(final Response response) {
			super.onResponse(response);
			// The list is emptied only when the store reports success; otherwise the rows stay on
			// screen.
			if (response.getBooleanParam("result")) {
				RecentMessageActivity.this.adapter.clearMessages();
				RecentMessageActivity.this.adapter.notifyDataSetChanged();
			}
		}
		
		/**
		 * Sends the result to onResponse.
		 */
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}
	}

	private class LoadMessagesTask extends RequestDialogTask {
		public LoadMessagesTask(final Context context) {
			super(context);
		}

		protected Response sendRequest(final Request request) {
			// Converts the 1-based page to a row offset: page 1 starts at 0, page 3 at 20.
			// offsetId is read when the task runs.
			final int offset = (request.getIntParam("current_page") - 1) * 10;
			final Cursor cursor = RecentMessageActivity.this.application.getStoryCore().getRecentMessageStore().queryMessagePage(RecentMessageActivity.this.application.getLoginUser().getUid(),offset, 10,RecentMessageActivity.this.offsetId);
			return new Response.Builder().getResponse().addParam("cursor", cursor);
		}

		protected void onCancelled() {
			super.onCancelled();
			RecentMessageActivity.this.resetLoading();
		}

		protected void onError(final Response response) {
			super.onError(response);
			RecentMessageActivity.this.resetLoading();
		}
		
		protected void onResponse(final Response response) {
			super.onResponse(response);
			final Cursor cursor = (Cursor) response.getObjectParam("cursor");
			if (cursor != null) {
				// An empty page leaves page unchanged, so the next bottom scroll asks for the same
				// page again.
				if (cursor.getCount() > 0) {
					RecentMessageActivity.this.loadCursorPage(cursor);
					synchronized (RecentMessageActivity.this) {
						++RecentMessageActivity.this.page;
					}
					
				}
				// The rows were already copied into message objects, so the cursor can be closed
				// here.
				cursor.close();
			}
			RecentMessageActivity.this.resetLoading();
			// The footer is only hidden; it stays attached for later loads.
			RecentMessageActivity.this.loadingFooter.setVisibility(View.GONE);
		}
		
		/**
		 * A cancel with a result goes through onError, which also clears the loading flag.
		 */
		protected void onCancelled(Object result) {
			onError((Response) result);
		}
		
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}
	}

	
	/**
	 * Rows are the latest messages followed by the history messages; positions index across both
	 * lists in that order.
	 */
	private class MessageAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private ArrayList<RecentMessage> historyMessages = new ArrayList<RecentMessage>();
		private ArrayList<RecentMessage> latestMessages = new ArrayList<RecentMessage>();

		public MessageAdapter(final Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
		}

		public void setMessages(final ArrayList<RecentMessage> list) {
			if (this.latestMessages != null) {
				this.latestMessages.clear();
			}
			this.latestMessages.addAll(list);
		}

		
		/**
		 * History pages append in arrival order, so older pages follow newer ones.
		 */
		public void appendMessages(RecentMessage[] messages) {
			this.historyMessages.addAll(Arrays.asList(messages));
		}

		public int getCount() {
			int count = 0;
			if (this.latestMessages != null) {
				count += this.latestMessages.size();
			}
			if (this.historyMessages != null) {
				count += this.historyMessages.size();
			}
			Logger.logInfo("--> total msg:" + count + "-->"+latestMessages.size()+"===>"+historyMessages.size());
			return count;
		}

		public RecentMessage getMessage(final int position) {
			// With 4 latest and 10 history rows, position 6 maps to history index 2, and positions
			// 0 to 3 map to latest rows.
			if (this.historyMessages.size() > 0) {
				if (position >= this.latestMessages.size()) {
					return this.historyMessages.get(position - this.latestMessages.size());
				}
				return this.latestMessages.get(position);
			}
			else {
				return this.latestMessages.get(position);
			}
		}

		public Object getItem(final int position) {
			return this.getMessage(position);
		}

		public long getItemId(final int position) {
			return this.getMessage(position).getId();
		}

		public int getItemViewType(final int position) {
			final RecentMessage message = this.getMessage(position);
			// Type 2 marks a comment that replies to a user; every other row is type 1.
			if (message.getComment() != null && message.getComment().getReplyToUser() != null) {
				return 2;
			}
			return 1;
		}

		public int getViewTypeCount() {
			// ListView requires each type below the count, so 3 covers types 1 and 2; type 0 is
			// never returned.
			return 3;
		}

		public View getView(final int position, View view, final ViewGroup viewGroup) {
			final int itemViewType = this.getItemViewType(position);
			ViewHolder holder;
			// A new row caches its child views in a holder stored as the view tag; recycled rows
			// reuse that holder.
			if (view == null) {
				holder = new ViewHolder();
				if (itemViewType == 1) {
					view = this.inflater.inflate(R.layout.meet_moment_comment_message, (ViewGroup) null);
					holder.avatarView = (ImageView)view.findViewById(R.id.juweimi_circle_comment_avatar);
					holder.outOfDateView = (TextView)view.findViewById(R.id.meet_story_out_of_date);
					holder.nameView = (TextView)view.findViewById(R.id.juweimi_circle_comment_name);
					holder.infoView = (TextView)view.findViewById(R.id.juweimi_circle_comment_info);
					holder.timeView = (TextView)view.findViewById(R.id.juweimi_circle_comment_time);
					holder.photoView = (ImageView)view.findViewById(R.id.juweimi_circle_feed_photo);
				}
				else if (itemViewType == 2) {
					view = this.inflater.inflate(R.layout.meet_moment_comment_message, (ViewGroup) null);
					holder.avatarView = (ImageView)view.findViewById(R.id.juweimi_circle_comment_avatar);
					holder.outOfDateView = (TextView)view.findViewById(R.id.meet_story_out_of_date);
					holder.nameView = (TextView)view.findViewById(R.id.juweimi_circle_comment_name);
					holder.infoView = (TextView)view.findViewById(R.id.juweimi_circle_comment_info);
					holder.timeView = (TextView)view.findViewById(R.id.juweimi_circle_comment_time);
					holder.photoView = (ImageView)view.findViewById(R.id.juweimi_circle_feed_photo);
				}
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder)view.getTag();
			}
			final RecentMessage message = this.getMessage(position);
			final Feed feed = message.getFeed();
			final Comment comment = message.getComment();
			final StoryUser fromUser = message.getFromUser();
			if (itemViewType == 1) {
				ImageDisplayHelper.displaySampledUserHeadRound(this.context, fromUser.getAvatarUrl(RecentMessageActivity.this.application),holder.avatarView);
				holder.nameView.setText(User.getDisplayName(fromUser));
				holder.infoView.setText(emojiHelper.replaceFaces(this.context, comment.getContent()));
				holder.timeView.setText(TimeFormatter.formatChatTime(CommonUtils.formatDateTimeFromString(message.getTimestamp())));
				// For type 1 the feed photo is shown when the feed has media. Media type 0 gets an
				// image thumbnail URL and any other type a video thumbnail URL, both 320 by 320.
				if (feed != null && feed.getMedia() != null) {
					holder.photoView.setVisibility(View.VISIBLE);
					holder.outOfDateView.setVisibility(View.GONE);
					if (feed.getMedia().getType() == 0) {
						ImageDisplayHelper.displayMessagePicture(context, MediaItem.getThumbImageUrl(comment.getPhotoFkey(), 320, 320),holder.photoView);
					} else {
						ImageDisplayHelper.displayMessagePicture(context, MediaItem.getVideoThumbImageUrl(comment.getPhotoFkey(), 320, 320),holder.photoView);
					}
					
				}
				
				// Feeds older than 24 hours show the out-of-date label, and their photo is made
				// unclickable.
				if (System.currentTimeMillis() - feed.getCreateAt() > 86400000.0f) {
					holder.outOfDateView.setVisibility(View.VISIBLE);
					holder.photoView.setClickable(false);
				}
			}
			else if (itemViewType == 2) {
				ImageDisplayHelper.displaySampledUserHeadRound(this.context, fromUser.getAvatarUrl(RecentMessageActivity.this.application),holder.avatarView);
				holder.nameView.setText(User.getDisplayName(fromUser));
				holder.infoView.setText(emojiHelper.replaceFaces(this.context, comment.getContent()));
				holder.timeView.setText(TimeFormatter.formatChatTime(CommonUtils.formatDateTimeFromString(message.getTimestamp())));
				// For type 2 the photo is shown only when the comment carries a photo key.
				if (comment != null && comment.getPhotoFkey() != null) {
					holder.photoView.setVisibility(View.VISIBLE);
					holder.outOfDateView.setVisibility(View.GONE);//默认将其置为不显示
					if(feed.getMedia().getType()== 0){
						ImageDisplayHelper.displayMessagePicture(context, MediaItem.getThumbImageUrl(comment.getPhotoFkey(), 320, 320),holder.photoView);
					}else{
						ImageDisplayHelper.displayMessagePicture(context, MediaItem.getVideoThumbImageUrl(comment.getPhotoFkey(), 320, 320),holder.photoView);
					}
				}
				
				//如果动态的发表时间超过24小时，也不让其点开
				if (System.currentTimeMillis() - feed.getCreateAt() > 86400000.0f) {
					holder.outOfDateView.setVisibility(View.VISIBLE);
					holder.photoView.setClickable(false);
				}
			}
			
			// Tapping the avatar opens the sender's profile. fromUser is captured for each row,
			// so a recycled view opens the right user.
			holder.avatarView.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					final Intent intent = new IntentHelper.IntentBuilder(RecentMessageActivity.this, FriendInfoActivity.class).withFriendInfoId(fromUser.getUid()).build();
					RecentMessageActivity.this.startActivity(intent);
				}
			});
			
			return view;
		}
		
		
		/**
		 * Empties both lists; the caller must notify the list afterwards.
		 */
		public void clearMessages() {
			this.historyMessages.clear();
			this.latestMessages.clear();
		}
		
		public class ViewHolder {
			private ImageView avatarView;
			private TextView infoView;
			private TextView nameView;
			private ImageView photoView;
			private TextView timeView;
			private TextView outOfDateView;
		}
	}

}
