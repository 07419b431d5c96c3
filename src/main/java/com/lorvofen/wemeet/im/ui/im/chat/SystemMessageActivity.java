/*
 * Shows the user's system notifications of type 150 as a list with the newest at the bottom and
 * older pages loaded on demand at the top. startLoading reads the history count and offset id from
 * the message store and restarts the loader; each loaded cursor replaces the base list through
 * onCursorLoaded and refreshMessageList. Scrolling to the top runs LoadHistoryTask, which appends
 * a page of 20 rows to the adapter's separate history list. Resuming binds the core service, whose
 * connection clears this screen's notification, and marks the messages read; pausing unbinds and
 * marks them read again.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.MapDialogTask;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.ChatServerAdapter;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.SystemMessage;
import com.lorvofen.wemeet.im.core.entity.chat.UserMessage;
import com.lorvofen.wemeet.im.core.service.IChatService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.store.MessageDao;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.TimeFormatter;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SystemMessageActivity extends AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks {
	private static Handler uiHandler = new Handler();
		
	private MessageAdapter adapter;
	private ListView messageListView;
	private ArrayList<SystemMessage> messageList;
	private ChatServerAdapter coreService;
	private Intent serviceIntent;
	private ServiceConnection serviceConnection;
	private WeMeetApplication application;
	private Cursor cursor;
	
	/**
	 * 1-based index of the next history page; LoadHistoryTask turns it into a row offset of
	 * (pageIndex - 1) * 20.
	 */
	private int pageIndex = 1;
	/**
	 * The same number serves as the loader id, the service intent's data and the id passed to
	 * clearUserNotification.
	 */
	private int loaderId = 10000;
	/**
	 * Set while a history page is pending, so the scroll listener starts only one at a time.
	 */
	private boolean loadingMore = false;
	/**
	 * True while the last row is visible; refreshMessageList jumps to the end only then.
	 */
	private boolean scrollToBottom = true;
	private boolean userScrolling = false;
	private boolean fromNotification = false;
	
	private View loadingView;
	private long currentOffsetId = 0;
	/**
	 * Number of 20-row pages in the stored history; stays 0 until startLoading reads a count.
	 */
	private int totalPages = 0;
	
	public static class MessageViewHolder {
        public TextView messageView;
        public TextView timestampView;
    }
	
	/**
	 * Holds two lists: messages from the loader cursor and newMessages gathered from history
	 * pages. Both are shown in reverse of their stored order, with the history rows placed above
	 * the loader rows.
	 */
	private class MessageAdapter extends BaseAdapter {
		private ArrayList<SystemMessage> newMessages = new ArrayList<SystemMessage>();
		private ArrayList<SystemMessage> messages = new ArrayList<SystemMessage>();
		private Context context;
		
		public MessageAdapter(Context context) {
			this.context = context;
		}
		
		public void setMessages(ArrayList<SystemMessage> source) {
			this.messages = source;
		}
		
		public void clearNewMessages() {
			newMessages.clear();
		}
		
		public void addMessages(SystemMessage[] messages) {
			newMessages.addAll(Arrays.asList(messages));
		}
		
		public int getCount() {
	        int count = 0;
	        if(messages != null) count += messages.size();
	        if(newMessages != null) count += newMessages.size();
	        return count;
	    }

	    public int getNewMessageCount() {
	    	return newMessages.size();
	    }
	    
	    /**
	     * With 2 history and 3 loader rows, positions 0 and 1 give newMessages[1] and
	     * newMessages[0], and positions 2, 3 and 4 give messages[2], messages[1] and messages[0];
	     * each added page lands at the end of newMessages and so appears above earlier pages.
	     */
	    public Object getItem(int position) {
	        if (newMessages.size() > 0) {
	            if (position < newMessages.size()) {
	                return newMessages.get(newMessages.size() - position - 1);
	            } else {
	            	return messages.get(messages.size() - position + newMessages.size() - 1);
	            }
	        } else {
	            return messages.get(messages.size() - position - 1);
	        }
	    }
	    
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	MessageViewHolder holder;
	    	UserMessage msg = (UserMessage)getItem(position);	    	
	    	if (convertView == null) {
	    		holder = new MessageViewHolder();
	    		convertView = LayoutInflater.from(SystemMessageActivity.this).inflate(R.layout.meet_chat_activity_system_message_item, null);
	    		holder.timestampView = (TextView)convertView.findViewById(R.id.chat_timestamp);
	    		holder.messageView = (TextView)convertView.findViewById(R.id.wowo_system_message);
	    		convertView.setTag(holder);
	    	} else {
	            holder = (MessageViewHolder)convertView.getTag();
	        }
	    	
	    	holder.timestampView.setVisibility(View.GONE);
	    	// A row shows its timestamp only when it is more than five minutes (300000 ms) after
	    	// the row above, timestamps being parsed as millisecond counts; rows at 10:00:00 and
	    	// 10:06:00 differ by 360000, so the later one shows it.
	    	if (position >= 1) {
	            UserMessage previous = (UserMessage)getItem(position-1);
	            String previousDate = previous.getTimestamp();
	            String currentDate = msg.getTimestamp();
	            long currentTime = Long.valueOf(currentDate);
	            long previousTime = Long.valueOf(previousDate);
	            
	            if(currentTime - previousTime > 5 * 60 * 1000) {
	            	holder.timestampView.setText(TimeFormatter.formatDateWithPeriod(CommonUtils.formatDateTimeFromString(msg.getTimestamp())));
	            	holder.timestampView.setVisibility(View.VISIBLE);
	            }
	    	} else if(getNewMessageCount() > 0 || totalPages <= 0){
            	holder.timestampView.setText(TimeFormatter.formatDateWithPeriod(CommonUtils.formatDateTimeFromString(msg.getTimestamp())));
            	holder.timestampView.setVisibility(View.VISIBLE);
            }
	    
			String body = msg.getMessage();
			if(msg.getFromUser() != null) {
				// Each "TA" in the text is replaced with the sender's display name when a sender
				// is set.
				body = body.replace("TA", User.getDisplayName(msg.getFromUser()));
			}
			holder.messageView.setText(body);
			
	    	return convertView;
	    }
	}
	
	/**
	 * Rebuilds the base list from the current cursor and jumps to the last row only when the user
	 * was already at the bottom.
	 */
	private void refreshMessageList() {
		if(messageList == null) {
			messageList = new ArrayList<SystemMessage>(); 
		} else {
			messageList.clear();
		}
		// moveToNext reads on from the cursor's current position, so a freshly loaded cursor
		// yields every row.
		while(cursor.moveToNext()) {
			messageList.add(MessageDao.toSystemMessage(cursor));
		}	
		
		adapter.setMessages(messageList);
		adapter.notifyDataSetChanged();
		
		if(scrollToBottom) {
			messageListView.setSelectionFromTop(adapter.getCount() - 1, 0);
	    }
	}
	
	private void appendMessagesFromCursor(Cursor tempCursor) {		
		SystemMessage[] tempMessageList;
		int count = 0, top = 0;
		tempMessageList = new SystemMessage[tempCursor.getCount()];
		
		while(tempCursor.moveToNext()) {
			tempMessageList[count] = MessageDao.toSystemMessage(tempCursor);
			count++;
		}
		
		adapter.addMessages(tempMessageList);
		adapter.notifyDataSetChanged();
		
		if(!userScrolling) {
			if(messageListView.getChildAt(0)!= null) top = messageListView.getChildAt(0).getTop();
			// Selects position count, the number of rows just added above, at the top offset the
			// first visible child had, so the list does not jump to the newly added rows.
			messageListView.setSelectionFromTop(count, top);
		}
	}

	private void closeCursor() {
		// Runs on loader reset; the cursor is closed only if still open.
		if (!cursor.isClosed()) cursor.close();
		adapter.notifyDataSetInvalidated();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.setContentView(R.layout.meet_chat_activity_system_message);
		super.onCreate(savedInstanceState);
		
		setDragEdge(SwipeBackLayout.DragEdge.LEFT);
		
		messageListView = (ListView)findViewById(R.id.wowo_system_message_list);
		loadingView = LayoutInflater.from(this).inflate(R.layout.meet_chat_layout_chat_loading, null);
		// Inflated once and hidden; the scroll listener adds it as a list header while a history
		// page loads.
		loadingView.setVisibility(View.GONE);
		initViews();
	}
	
	private void initViews() {
		WindowManager windowManager = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);

		application = (WeMeetApplication) getApplication();
		fromNotification = getIntent().getBooleanExtra("notify", false);

		setupListeners();
		
		createServiceConnection();
		setupAdapter();
		startLoading();
		
	}
	
	@Override 
    protected void onNewIntent(Intent newIntent) { 
		fromNotification = newIntent.getBooleanExtra("notify", false);
		
		createServiceConnection();
		setupAdapter();
		startLoading();
		
		markAllRead();
    } 
		
	/**
	 * Resets paging and shows no history until the next fetch. restartLoader creates the loader
	 * again with the new bundle, so every call rereads the rows from the current offset id.
	 */
	private void startLoading() {
		// Clearing loadingMore and the history rows here lets paging start again from page 1 even
		// after it had stopped.
		loadingMore = false;
		pageIndex = 1;
		
		if(adapter != null) {
			adapter.clearNewMessages();
			adapter.notifyDataSetInvalidated();
		}
		
		Map<String, String> feedback = application.getCoreClient().getMessageDao().getSystemNotifyOffsetInfo(150, application.getLoginUser().getUid(), 20);
		
		// Without offset info the loader is not restarted.
		if(feedback != null) {
			// The page count rounds up: 45 stored messages give 45 / 20 = 2.25, so 3 pages. An
			// absent or empty count leaves totalPages as it was.
			if(feedback.get("totalHistoryNum") != null && !feedback.get("totalHistoryNum").equals("")) totalPages = (int)Math.ceil(Float.valueOf(feedback.get("totalHistoryNum"))/20);
			currentOffsetId = Long.valueOf(feedback.get("currentOffsetId"));
			
			Bundle bundle = new Bundle();
			bundle.putInt("limit", 20);
			bundle.putLong("offsetId", currentOffsetId);
			getSupportLoaderManager().restartLoader(loaderId, bundle, this);
			
		}
	}
	
	private void setupListeners() {
		messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// True in every scroll state but idle, which keeps appendMessagesFromCursor from
				// moving the list mid-scroll.
				userScrolling = scrollState!=SCROLL_STATE_IDLE;
				
				// A page is requested when the first row is visible at rest or under touch, no
				// page is pending, and pageIndex has not passed totalPages.
				if ((scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_TOUCH_SCROLL)
		    	        && messageListView.getFirstVisiblePosition() == 0) {
				
		    		if(!loadingMore && totalPages > 0 && pageIndex <= totalPages) {
						loadingMore = true;
						
						// With no positive offset id no task starts and loadingMore stays set, so
						// no page is tried again until startLoading resets it.
						if(currentOffsetId > 0) {
							// The header is added only once, and only after an adapter is set.
							if (loadingView != null && messageListView.getHeaderViewsCount() <= 0 && messageListView.getAdapter() != null) {
								messageListView.addHeaderView(loadingView);
								loadingView.setVisibility(View.VISIBLE);
			    	        }
			    	        
							new LoadHistoryTask(SystemMessageActivity.this, uiHandler).execute(new String[0]);
		    			}
					}
		    	}
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// At rest the list follows new rows only while the last row is visible;
					// scrolling away turns auto-scroll off and clears scrollToBottom.
					if(messageListView.getLastVisiblePosition() == messageListView.getCount() - 1){
						if(!scrollToBottom){
							messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
							scrollToBottom = true;
						}
					} else {
						if(scrollToBottom){
							messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
							scrollToBottom = false;
						}
					}
					break;
				}
				
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnToMain();
			}
		});
		
		setTitleText(this.getString(R.string.meet_message_systemmessage));
	}
	
	private void setupAdapter() {
		adapter = new MessageAdapter(this);
		messageListView.setAdapter(adapter);			
	}
	
	/**
	 * The unread reset for type 150 runs on a new thread, off the UI thread.
	 */
	private void markAllRead() {
		bindCoreService();
		
		new Thread(new Runnable() {        
            public void run() {
            	application.getCoreClient().getMessageDao().updateRecentUnreadCountByType(150, application.getLoginUser().getUid(), true);
            }
        }).start();
	}
	
	public void onResume() {
		super.onResume();
		markAllRead();
		
	}
	
	/**
	 * Unbinding a connection that was never bound throws IllegalArgumentException, which is only
	 * logged.
	 */
	public void releaseServiceAndMarkRead() {
		unbindCoreService();
		
		new Thread(new Runnable() {        
            public void run() {
            	application.getCoreClient().getMessageDao().updateRecentUnreadCountByType(150, application.getLoginUser().getUid(), true);
            }
        }).start();
	}
	
	public void onPause() {
		super.onPause();
		releaseServiceAndMarkRead();
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void createServiceConnection() {
		Logger.logInfoTag("wemeet.SystemMessageActivity", "called Chat startXMPPService()");
		
		serviceIntent = new Intent(this, WeMeetCoreService.class);
		serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
		serviceIntent.setData(Uri.parse(""+loaderId));
		
		serviceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				Logger.logInfoTag("wemeet.SystemMessageActivity", "called chat onServiceConnected()");
				// Runs on every connect, so each bind clears the notification under this screen's
				// id.
				coreService = new ChatServerAdapter(IChatService.Stub.asInterface(service), loaderId);
				coreService.clearUserNotification(loaderId);
			}

			public void onServiceDisconnected(ComponentName name) {
				Logger.logInfoTag("wemeet.SystemMessageActivity", "called onServiceDisconnected()");
			}
		};
	}

	
	private void unbindCoreService() {
		try {
			unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			Logger.logErrorTag("wemeet.SystemMessageActivity", "Service wasn't bound!");
		}
	}
	
	private void bindCoreService() {
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
		
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
		    ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		return true;
	}
	
	
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new SystemMessageCursorLoader(this, bundle.getInt("limit"), bundle.getLong("offsetId"));
    }
	
	@SuppressWarnings("unchecked")
	public void onLoadFinished(Loader loader, Object cursor) {
		onCursorLoaded(loader, (Cursor) cursor);
	}
	
	public void onCursorLoaded(Loader<Cursor> loader, Cursor newCursor) {
		Cursor oldCursor;
		// A null cursor or the one already held is ignored; otherwise the new cursor is read
		// before the old one is closed.
		if (newCursor == null || cursor == newCursor) return;
		oldCursor = cursor;
        cursor = newCursor;

		refreshMessageList();
		
		if (oldCursor != null) {
			oldCursor.close();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void onLoaderReset(Loader loader) {
		closeCursor();
	}
	
	private void returnToMain() {
		// Opened from a notification, leaving starts the main screen on its first page with
		// CLEAR_TOP; either way this screen then finishes.
		if(fromNotification) {
			Intent intent = new IntentHelper.IntentBuilder(this, MainActivity.class)
	    		.withSelectedMainPage(0)
	    		.build();
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
		}
		finish();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here, so the default back handling does not also run.
            result = true;

            returnToMain();
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
	
	/**
	 * doInBackground passes its params to request, and onPostExecute hands the resulting map to
	 * onComplete.
	 */
	private class LoadHistoryTask extends MapDialogTask{

		@Override
		protected Object doInBackground(Object[] params) {
			return request((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onComplete((Map) result);
		}

		public LoadHistoryTask(Context context, Handler uiHandler) {
			super(context, uiHandler);
		}
		
		@Override
		protected Map<String, Object> request(String... params) {
			Map<String, Object> response;
			Cursor tempCursor;
			
			// Row offset of the page: pageIndex 1 reads from row 0 and pageIndex 2 from row 20,
			// both relative to currentOffsetId.
			int firstPage = (pageIndex - 1) * 20;
			tempCursor = ((WeMeetApplication)context.getApplicationContext()).getCoreClient().getMessageDao()
					.querySystemNotifyMessagesPage(150, ((WeMeetApplication)context.getApplicationContext()).getLoginUser().getUid(), firstPage, 20, currentOffsetId);
			
			response = new HashMap<String, Object>();
			response.put("cursor", tempCursor);
			
			return response;
		}
		@Override
		protected void onComplete(Map response) {
			super.onComplete(response);
			Cursor tempCursor;
			tempCursor = (Cursor)response.get("cursor");
			
			if (tempCursor != null) {
				// Only a non-empty page advances pageIndex and clears loadingMore, so an empty
				// page stops paging until startLoading runs; the cursor is closed and the header
				// hidden in both cases.
				if(tempCursor.getCount() > 0) {
					appendMessagesFromCursor(tempCursor);
					pageIndex++;
					loadingMore = false;
				}
				tempCursor.close();
			}
			loadingView.setVisibility(View.GONE);				
		}
	}		
	
}
