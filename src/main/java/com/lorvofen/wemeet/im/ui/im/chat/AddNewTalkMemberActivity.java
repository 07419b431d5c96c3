/*
 * Lets the user pick friends to add to an existing group chat whose id arrives as an intent extra.
 * Two loaders feed the fragment. The friend cursor becomes a list of letter headers and User rows
 * plus a side letter bar. The group member cursor becomes the set of uids shown as already in the
 * group and not clickable. Taps toggle uids in selectedUids, and confirm splits them into friends
 * and non-friends and passes both as comma-separated strings to AddMemberTask, which calls
 * GroupApi, stores the new members and writes local system messages.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.AbstractCursorLoader;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.store.MessageDao;
import com.lorvofen.wemeet.im.core.store.RosterDao;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.SystemChatGroupMessage;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.AbstractFragment;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.im.MessageServiceCallback;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddNewTalkMemberActivity extends AbstractMyFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is added only when none is attached to the content view yet. On re-creation
		// the fragment manager restores the old one, and adding again would stack a second copy.
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = (Fragment) fm.findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = new AddNewTalkMemberFragment();
			fm.beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
	
	/**
	 * The fragment is the loader callback for both cursors and owns the lists the adapter copies
	 * from. It binds to WeMeetCoreService between onResume and onPause.
	 */
	public static class AddNewTalkMemberFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<Cursor>{
		
		private TextView backButton;
		private TextView confirmButton;
		private LinearLayout letterLayout;
		private ListView friendsList;
		private TextView letterHint;
		
		private Intent serviceIntent;
		
		private RosterAdapter imService;
		private ServiceConnection serviceConnection;
		private MessageServiceCallback.Stub rosterListener;
		
		private long groupId;
		
		private ContactAdapter adapter;
		/**
		 * Keys are letters in first-seen order and each value equals its key; the letter bar and
		 * its touch handler both iterate this map.
		 */
		private LinkedHashMap<String, String> letterMap = new LinkedHashMap<String, String>();
		private List<Object> listItems = new ArrayList<Object>();
		/**
		 * Maps each letter to one more than the list index of its header row; the touch handler
		 * subtracts the one back.
		 */
		private HashMap<String, Integer> letterPositions = new HashMap<String, Integer>();
		
		private AddMemberTask addMemberTask;
		/**
		 * Uids the user has ticked; the adapter gets a copy after every tap.
		 */
		private List<Long> selectedUids = new ArrayList<Long>();
		private List<Long> notFriendUids = new ArrayList<Long>();
		/**
		 * Set again on every confirm and read later by AddMemberTask when it builds names and
		 * picks the toast.
		 */
		private boolean hasNotFriend = false;
		
		private Cursor friendCursor;
		private Cursor groupMemberCursor;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
		}
		
		@Override
		public void onResume() {
			super.onResume();
			bindCoreService();
		}
	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.meet_chat_activity_add_new_talkmember, container, false);
			application = (WeMeetApplication) getActivity().getApplication();
			
			backButton = (TextView) v.findViewById(R.id.wowo_about_back);
			confirmButton = (TextView) v.findViewById(R.id.wowo_sure);
			letterLayout = (LinearLayout) v.findViewById(R.id.wowo_letter_layout_text);
			letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
			
			friendsList = (ListView) v.findViewById(R.id.wowo_friends_list);
			letterHint = (TextView) v.findViewById(R.id.wowo_letter_show);
			
			letterHint.setVisibility(View.INVISIBLE);

			// A missing or non-positive group id finishes the activity, but setup below still runs
			// because there is no early return.
			groupId = getActivity().getIntent().getLongExtra("com.lorvofen.wemeet.extra.group_id", 0);
			if(groupId <= 0)
				getActivity().finish();
			setupListeners();
			// Must run before onResume's bindCoreService, which uses serviceIntent and
			// serviceConnection created here.
			initService();
			
			return v;
		}
		
		/**
		 * Rebuilds listItems from the friend cursor, inserting a letter header the first time each
		 * letter is seen. Headers group rows correctly only when the cursor returns friends
		 * already grouped by letter.
		 */
		private synchronized void buildFriendList() {
			if(friendCursor != null){
				letterMap.clear();
				letterPositions.clear();
				listItems.clear();
				int counter = 0;
				if (friendCursor.moveToFirst()) {
					do {
						counter++;
						User user = RosterDao.readFriend(friendCursor);
						if(!letterMap.containsKey(user.getLetter())){
							// counter already counts the current user and letterPositions.size()
							// counts earlier headers. For rows [A, u1, u2, B, u3], B is stored at
							// 3 + 1 = 4, one past its index 3.
							letterPositions.put(user.getLetter(), counter + letterPositions.size());
							Map<String, String> map = new HashMap<String, String>();
							map.put("group", user.getLetter());
							letterMap.put(user.getLetter(), user.getLetter());
							listItems.add(map);
						}
						listItems.add(user);
					} while (friendCursor.moveToNext());
				}
				buildLetterBar();
				// The adapter keeps its own copy, so it must be refreshed after listItems changes.
				if(adapter != null){
					adapter.setItems(listItems);
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		/**
		 * Collects the uids of current group members so the adapter draws those friends as
		 * disabled; a null cursor leaves the adapter unchanged.
		 */
		private synchronized void loadGroupMemberIds(){
			List<Long> disabledUids = new ArrayList<Long>();
			if(groupMemberCursor != null){
				disabledUids.clear();
				if (groupMemberCursor.moveToFirst()) {
					do {
						Member member = RosterDao.readMember(groupMemberCursor);
						disabledUids.add(member.getUid());
					} while (groupMemberCursor.moveToNext());
				}
				if(adapter != null){
					adapter.setDisabledUids(disabledUids);
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		/**
		 * The tag is the letter itself, which lets the touch handler find this view with
		 * findViewWithTag. Padding is in pixels and text size in sp.
		 */
		private TextView createLetterView(CharSequence letter) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			TextView textView = new TextView(getActivity());
			textView.setTag(letter);
			textView.setText(letter);
			textView.setLayoutParams(lp);
			textView.setPadding(10, 0, 10, 0);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			return textView;
		}
		
		/**
		 * Recreates one TextView per known letter and attaches a touch handler that scrolls the
		 * list to the letter under the finger.
		 */
		private void buildLetterBar() {
			letterLayout.removeAllViews();
			if (letterMap.size() > 0) {
				
				String[] keys = (String[]) letterMap.keySet().toArray(new String[] {});
				for (int i = 0; i < keys.length; i++) {
					TextView letterText = createLetterView(letterMap.get(keys[i]));
					letterLayout.addView(letterText);
				}
				
				letterLayout.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						// The y coordinate is relative to letterLayout, matching the getTop values
						// of its child views.
						int y = (int) event.getY();// 滑动字符条Y坐标
						Collection<String> values = letterMap.values();
						Iterator<String> it = values.iterator();
						// 查找滑动字符条坐标在哪个字符范围内
						while (it.hasNext()) {
							String letter = it.next();
							TextView letterView = (TextView) v.findViewWithTag(letter);
							// Skips letters whose view lies entirely above or below y; the first
							// view whose span contains y wins.
							if (letterView.getTop() > y) {
								continue;
							}
							if (letterView.getTop() + letterView.getHeight() < y) {
								continue;
							}
							int position = letterPositions.get(letter);
							if (friendsList.getHeaderViewsCount() > 0) {
								position += friendsList.getHeaderViewsCount();
							}
							// Undoes the one added when the position was stored. With no list
							// header views, B's stored 4 becomes index 3, its header row.
							if (position > 0) {
								position = position - 1;
							}
							friendsList.setSelectionFromTop(position, 0);
							letterHint.setText(letter);
							letterHint.setVisibility(View.VISIBLE);
							break;
						}
						// DOWN darkens the bar; UP and CANCEL restore the transparent background
						// and hide the hint. Returning true keeps move events coming to this view.
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							letterLayout.setBackgroundColor(Color.parseColor("#606060"));
							break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
							letterHint.setVisibility(View.GONE);
							break;
						}
						return true;
					}
				});
			}
		}
		
		/**
		 * Only a roster status equal to the ordinal of ItemType.both counts as a friend; every
		 * other status, including unknown ones, returns false.
		 */
		public boolean isFriend(Long uid){
			int rosterType = application.getCoreClient().getRosterStore().getRosterStatus(application.getLoginUser().getUid(), uid);
			if(rosterType == RosterPacket.ItemType.both.ordinal()) {
				return true;
			} else {
				return false;
			}
		}
		
		private void setupListeners() {
			// The adapter must exist before the loaders report, because both load handlers skip
			// the refresh while it is null.
			adapter = new ContactAdapter(getActivity());
			friendsList.setAdapter(adapter);
			
			Bundle args = new Bundle();
			args.putLong("group_id", groupId);
			
			// 524324: friends, 524325: current talk members
			getActivity().getSupportLoaderManager().initLoader(524324, null, this);
			getActivity().getSupportLoaderManager().initLoader(524325, args, this);
			
			// The User comes from the row's tag set in getView. Letter headers and disabled rows
			// are not enabled, so only selectable friends reach this listener.
			friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					User user = (User) view.getTag(R.id.phone_contact_id);
					if(selectedUids.contains(user.getUid())){
						selectedUids.remove(user.getUid());
						application.getCoreClient().getRosterDao().findUser(user.getUid());
					} else {
						selectedUids.add(user.getUid());
						application.getCoreClient().getRosterDao().findUser(user.getUid());
					}
					adapter.setSelectedUids(selectedUids);
					adapter.notifyDataSetChanged();
				}
			});
			
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
			
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Drop duplicates, then move non-friends out of the selection
					removeDuplicates(selectedUids);
					hasNotFriend = false;
					notFriendUids.clear();
					for(int i = 0; i < selectedUids.size(); i++){
						if(! isFriend(selectedUids.get(i))){
							hasNotFriend = true;
							notFriendUids.add(selectedUids.get(i));
							// After a removal the next uid slides into index i, so i is stepped
							// back to recheck that slot.
							selectedUids.remove(selectedUids.get(i));
							i--;
						}
					}
					// Turns a list such as [3, 8] into "3,8"; an empty list gives an empty string.
					String uids = selectedUids.toString().replace("[", "").replace("]", "").replace(" ", "");
					Logger.logInfo("not--friend--->>>" + notFriendUids);
					String friends = null;
					if(notFriendUids != null){
						friends = notFriendUids.toString().replace("[", "").replace("]", "").replace(" ", "");
					}
					// Non-friends stay selected, matching what the list shows.
					selectedUids.addAll(notFriendUids);
					
					// The request goes out when either group is non-empty. Otherwise the user is
					// asked to choose someone.
					if(uids.length() > 0 || friends.length() > 0) {
						if (NetUtils.isNetworkAvailable(getActivity())) {
							// Cancels an earlier task still in flight so only the latest confirm
							// reports back.
							if (addMemberTask != null) {
								addMemberTask.cancel(true);
							}
							addMemberTask = new AddMemberTask(getActivity());
							addMemberTask.execute(new Request()
								.addParam("uids", uids)
								.addParam("group_id", groupId)
								.addParam("notfriend", friends));
						} else {
							CachedToast.showToastText(getActivity(), getString(R.string.meet_net_error), Toast.LENGTH_SHORT).show();
						}
					} else {
						CachedToast.showToastText(getActivity(), getString(R.string.meet_chat_choose_invite_friend), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		
		/**
		 * Only prepares the intent and connection. Binding happens in onResume, and the connection
		 * wraps the binder in a RosterAdapter once it connects.
		 */
		private void initService() {
			serviceIntent = new Intent(getActivity(), WeMeetCoreService.class);
			serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
			
			serviceConnection = new ServiceConnection() {
				public void onServiceConnected(ComponentName className,
						IBinder service) {
					Logger.logInfoTag("WeMeet.IM.AddNewTalkMemberActivity", "called ContactsActivity onServiceConnected()");
					imService = new RosterAdapter(MessageService.Stub.asInterface(service));
				}
	
				public void onServiceDisconnected(ComponentName className) {
					Logger.logInfoTag("WeMeet.IM.AddNewTalkMemberActivity", "called onServiceDisconnected()");
				}
			};
		}
		
		/**
		 * unbindService throws IllegalArgumentException when the connection is not bound; that
		 * case is logged instead of crashing onPause.
		 */
		private void unbindCoreService() {
			try {
				getActivity().unbindService(serviceConnection);
			} catch (IllegalArgumentException e) {
				Logger.logErrorTag("WeMeet.IM.AddNewTalkMemberActivity", "Service wasn't bound!");
			}
		}
		
		private void bindCoreService() {
			getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		
		
		/**
		 * List to remove duplicate data
		 * @param list
		 */
		public static void removeDuplicates(List<Long> list){
			// Keeps the first occurrence of each value, scanning from the end so removals don't
			// shift unvisited indices. For example, [5, 7, 5] becomes [5, 7].
			for (int i = 0; i < list.size() - 1; i ++)
				for (int j = list.size() - 1; j > i; j --)
					if (list.get(j).equals(list.get(i)))
						list.remove(j);			
		}

		@Override
		public void onPause() {
			super.onPause();
			// imService is set only after the service has connected, hence the null check before
			// unregistering.
			if(imService != null)
				imService.unregisterCallback(rosterListener);
			unbindCoreService();
		}
		/**
		 * Header rows fill only letterView, and friend rows fill the others, so dividerView is
		 * null on header rows.
		 */
		public static class ContactViewHolder{
			TextView letterView, accountView, nicknameView;
			ImageView avatarView;
			ImageView selectView;
			View dividerView;
		} 
		
		/**
		 * Shows two row kinds, letter headers as Maps and friends as User objects. It keeps
		 * private copies of the item, selected and disabled lists, so callers must call the
		 * setters and notifyDataSetChanged after changes.
		 */
		private class ContactAdapter extends BaseAdapter {
			private Context context;
			private List<Long> disabledUids = new ArrayList<Long>();
			private List<Object> items = new ArrayList<Object>();
			private List<Long> selectedUids = new ArrayList<Long>();

			public ContactAdapter(Context context) {
				this.context = context;
			}
			
			public void setSelectedUids(List<Long> uids){
				selectedUids.clear();
				selectedUids.addAll(uids);
			}
			
			public void setDisabledUids(List<Long> uids){
				disabledUids.clear();
				disabledUids.addAll(uids);
			}

			public void setItems(List<Object> items) {
				this.items.clear();
				this.items.addAll(items);
			}

			@Override
			public int getCount() {
				return items == null ? 0 : items.size();
			}

			@Override
			public Object getItem(int position) {
				return items == null ? null : items.get(position);
			}

			/**
			 * Friend rows return their uid, which isEnabled checks against disabledUids; header
			 * rows return 0.
			 */
			@Override
			public long getItemId(int position) {
				int type = getItemViewType(position);
				if (type == 0) {
					return ((User)items.get(position)).getUid();
				} else {
					return 0;
				}
			}
			
			/**
			 * Headers are never enabled, and friends already in the group are disabled, so the
			 * list neither highlights nor delivers clicks for them.
			 */
			public boolean isEnabled(int position) {
				if (getItemViewType(position) == 1) {
					return false;
				} else {
					if(disabledUids != null){
						long id = getItemId(position);
						if(disabledUids.contains(Long.valueOf(id))){
							return false;
						}else{
							return true;
						}
					}
					return true;
				}
			}

			/**
			 * 0 friend 1 letter
			 */
			@Override
			public int getItemViewType(int position) {
				Object item = items.get(position);
				if (item != null && item instanceof User) {
					return 0; 
				} else { // get letter type
					return 1; 
				}
			}

			@Override
			public int getViewTypeCount() {
				return 2;
			}
			
			@Override
			public View getView(final int position, final View v, final ViewGroup parent) {
				ContactViewHolder holder;
				final int type = getItemViewType(position);
				View view = v;
				// Views are recycled per view type, so a recycled view always has the holder
				// layout that matches type.
				if (view == null) {
					holder = new ContactViewHolder();
					if (type == 1) {
						view = getActivity().getLayoutInflater().inflate(R.layout.meet_layout_letter_item, null);
						
						holder.letterView = (TextView) view.findViewById(R.id.wowo_letter);
					} else {
						view = getActivity().getLayoutInflater().inflate(R.layout.meet_chat_layout_add_newtalk_item, null);
						
						holder.nicknameView = (TextView) view.findViewById(R.id.wowo_friend_nickname);
						holder.accountView = (TextView) view.findViewById(R.id.wemeet_friend_account);
						holder.avatarView = (ImageView) view.findViewById(R.id.ab_friend_avater);
						holder.selectView = (ImageView) view.findViewById(R.id.wemeet_friend_select);
						holder.dividerView = view.findViewById(R.id.add_new_line);
					}
					view.setTag(holder);
				} else {
					holder = (ContactViewHolder) view.getTag();
				}

				// A divider is hidden when the next row has a different type, that is, on the last
				// friend before a header. The first row is left as it was, and the last row always
				// shows its divider.
				if(position >0 && position < items.size()-1){
					if(type != getItemViewType(position + 1)) {
						if(holder.dividerView != null)
							holder.dividerView.setVisibility(View.GONE);
					} else {
						if(holder.dividerView != null)
							holder.dividerView.setVisibility(View.VISIBLE);
					}
				} 
				
				if(position == items.size() -1 && holder.dividerView != null)
					holder.dividerView.setVisibility(View.VISIBLE);

				if (type == 1) {
					Map<String, String> map = (Map<String, String>) items.get(position);
					holder.letterView.setText(map.get("group"));
				} else {
					final User user = (User) listItems.get(position);

					String avatarUrl = user.getAvatarUrl(application);
					ImageDisplayHelper.displaySampledUserHead(getActivity(), avatarUrl, holder.avatarView);
					
					// Disabled friends, meaning existing members, get their own icon regardless of
					// selection; the others show ticked or plain depending on selectedUids.
					if(isEnabled(position)){
						if(selectedUids.contains(user.getUid()))
							holder.selectView.setBackgroundResource(R.drawable.phone_contacts_pitchup);
						else 
							holder.selectView.setBackgroundResource(R.drawable.meet_group_select_normal);
					}else{
						holder.selectView.setBackgroundResource(R.drawable.wemeet_talk_member_cont_chose);
					}
					
					if(user.getUsernameDisplay() == null || user.getUsernameDisplay().equals("")) {
						holder.accountView.setVisibility(View.GONE);
					} else {
						holder.accountView.setText(getString(R.string.meet_chat_group_creator_account) + user.getUsernameDisplay());
					}
					holder.nicknameView.setText(User.getDisplayName(user));
					// Stores the User under a key of its own, next to the holder tag, for the item
					// click listener to read.
					view.setTag(R.id.phone_contact_id, user);
				}
				return view;
			}
		}
		
		/**
		 * Loads the current members of one group for the logged-in user; with no logged-in user it
		 * returns a null cursor, which the load handler ignores.
		 */
		private static class TalkMemberCursorLoader extends AbstractCursorLoader {
			private int loaderId; 
			private long groupId;
			private final ForceLoadContentObserver contentObserver;
			
			public TalkMemberCursorLoader(int loaderId, long groupId, Context context) {
				super(context);
				this.loaderId = loaderId;
				this.groupId = groupId;
				contentObserver = new ForceLoadContentObserver();
			}
			
			@Override
			public int getId() {
				return loaderId;
			}
			
			@Override
			public Cursor loadInBackground() {
				Cursor cursor = null;
				if(app.getLoginUser() != null) {
					cursor = app.getCoreClient().getGroupDao().queryMembersOrdered(app.getLoginUser().getUid(), groupId, 1);
					if(cursor != null) {
						// getCount makes the cursor run its query here inside loadInBackground
						// rather than later on the UI thread.
						cursor.getCount();
						// The ForceLoadContentObserver reloads this loader when the member data
						// changes, so the disabled rows stay current.
						cursor.registerContentObserver(contentObserver);
					}
				} 
				return cursor;
			}
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			if (id == 524324) {
				return new TalkContactCursorLoader(id, getActivity());
			} else if (id == 524325) {
				return new TalkMemberCursorLoader(id, args.getLong("group_id"), getActivity());
			}
			return null;
		}
		
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			handleCursorLoaded(loader, data);
		}

		/**
		 * Keeps one live cursor per loader. A new cursor replaces and closes the previous one,
		 * while a repeated delivery of the same cursor is not closed and only rebuilds the view
		 * state.
		 */
		public void handleCursorLoaded(Loader<Cursor> loader, Cursor data) {
			if (data != null) {
				if (loader.getId() == 524324) {
					if (friendCursor != data) {
						Cursor old = friendCursor;
						friendCursor = data;
						if (old != null) {
							old.close();
						}
					}
					
					buildFriendList();
				} else if(loader.getId() == 524325) {
					if(groupMemberCursor != data){
						Cursor old = groupMemberCursor;
						groupMemberCursor = data;
						if (old != null) {
							old.close();
						}
					}
					
					loadGroupMemberIds();
				}
			}
		}

		@Override
		public void onLoaderReset(Loader loader) {
			if (friendCursor != null && !friendCursor.isClosed()) {
				friendCursor.close();
			}
			if(groupMemberCursor != null && !groupMemberCursor.isClosed()){
				groupMemberCursor.close();
			}
		}
		
		/**
		 * add new member to the talk chat task
		 *
		 */
		public class AddMemberTask extends RequestDialogTask {

			/**
			 * Built in sendRequest only when hasNotFriend is set; onResponse reads it for the
			 * non-friend toast. A new task is created per confirm, so it starts empty each time.
			 */
			StringBuilder notFriendNames = new StringBuilder();
			
			public AddMemberTask(Context context) {
				super(context);
				// Asks the base task to show its dialog when the task starts.
				this.setShowOnStart(true);
			}
			
			/**
			 * Writes a local system message into the group's history, stamped with the
			 * application's running time. It is sent nowhere.
			 */
			private void sendSystemMessage (long msgid, long to, String message) {
				Long ts = application.getRunningTime();
				SystemChatGroupMessage sysMessage = MessageDao.newSystemChatGroupMessage(ts, message, to, null, "");
				application.getCoreClient().getMessageDao().addGroupMessage(msgid, sysMessage);
			}
		
			/**
			 * Parses the comma-separated uid strings built on confirm and looks each friend up in
			 * the roster to build Member objects with no role and a name list. Only friend uids go
			 * to addMchatUser. A non-empty friend list that the server accepts with code 0 is also
			 * stored locally and announced.
			 */
			@Override
			protected Response sendRequest(Request request) {
				String uids = request.getStringParam("uids");
				long groupId = request.getLongParam("group_id");
				String notFriend = request.getStringParam("notfriend");
				
				List<Member> members = new ArrayList<Member>();
				List<User> memberInfos = new ArrayList<User>();
				String[] notuids = notFriend.split(",");
				String[] split = null;
				if(uids != null){
					split = uids.split(",");
				}
				StringBuilder sb = new StringBuilder();
				if(!"".equals(uids) && uids.length() > 0){
					for(int i = 0; i < split.length; i++){
						long uid = Long.parseLong(split[i]);
						User contact = application.getCoreClient().getRosterDao().findUser(uid);
						// At most the first four names go into sb, each followed by a comma that
						// is trimmed when the message is built.
						if(i < 4){
							sb.append(User.getDisplayName(contact)).append(",");
						}
						memberInfos.add(contact);
					}
				}
				
				for(int i = 0; i < memberInfos.size(); i++){
					Member member = new Member(memberInfos.get(i));
					member.setRole(Member.Role.MEMBER_ROLE_NONE);;
					members.add(member);
				}
				
				// hasNotFriend is a field that is set again on each confirm in the same screen.
				if(hasNotFriend == true){
					for(int i = 0; i < notuids.length; i++){
						long uid = Long.parseLong(notuids[i]);
						User contact = application.getCoreClient().getRosterDao().findUser(uid);
						if(i < 4){
							notFriendNames.append(User.getDisplayName(contact)).append(",");
						}
					}
				}
				
				GroupApi groupApi = new GroupApi(getActivity());
				Result result = null;
				if(uids.length() > 0){
					result = groupApi.addMchatUser(groupId, uids);
					if(result != null) {
						if(result.getCode() == 0) {
							application.getCoreClient().getGroupDao().addMembers(groupId, members);
							// More than three friends uses message_two and up to three uses
							// message_one. With five uids, sb holds four names and message_two is
							// chosen.
							if(split.length > 3){
								sendSystemMessage(application.getLoginUser().getUid(), groupId,
										getString(R.string.meet_chat_create_talk_message_two, 
												sb.toString().substring(0, sb.length()-1)));
							}else{
								sendSystemMessage(application.getLoginUser().getUid(), groupId,
										getString(R.string.meet_chat_create_talk_message_one, 
												sb.toString().substring(0, sb.length()-1)));
							}
							// Non-friend names are announced only after the friend part succeeded,
							// and always with message_one.
							if(hasNotFriend == true){
								sendSystemMessage(application.getLoginUser().getUid(), groupId,
										getString(R.string.meet_chat_create_talk_message_one, 
												notFriendNames.toString().substring(0, notFriendNames.length()-1)));
							}
						}
					}
				}
				
				// result stays null when no friend uid was sent or the call returned nothing.
				// onResponse tells these cases apart using hasNotFriend.
				return new Response.Builder().getResponse().addParam("result", result);
			}
			
			@Override
			protected void onPostExecute(Object result) {
				onResponse((Response) result);
			}

			@Override
			protected void onResponse(Response response) {
				// The base class runs first, then the Result code picks the toast. Code 0 closes
				// the screen, -3006 and -3010 show their own messages, and any other code shows
				// nothing further.
				super.onResponse(response);
				com.lorvofen.wemeet.core.entity.Result result = (com.lorvofen.wemeet.core.entity.Result) response.getObjectParam("result");
				if(result != null) {
					if(result.getCode() == 0) {
						CachedToast.showToastText(getActivity(), getString(R.string.meet_chat_add_talk_member_success), Toast.LENGTH_SHORT).show();
						getActivity().finish();
					} else if(result.getCode() == -3006) {
						CachedToast.showToastText(getActivity(), getString(R.string.meet_chat_talk_member_ceiling), Toast.LENGTH_SHORT).show();
					} else if(result.getCode() == -3010) {
						CachedToast.showToastText(getActivity(), getString(R.string.meet_chat_add_talk_member_already), Toast.LENGTH_SHORT).show();
					}
				} else {
					// A null result means no server call or no reply. If non-friends were picked,
					// their names are shown with the not-friend tip; otherwise a generic error is
					// shown.
					if(result == null && hasNotFriend == true){
						CachedToast.showToastText(getActivity(), 
								getString(R.string.meet_chat_not_friend_to_talk_tip, notFriendNames.toString().substring(0, notFriendNames.length()-1)),
								Toast.LENGTH_SHORT).show();
					}else{
						CachedToast.showToastText(getActivity(), getString(R.string.meet_network_or_system_error), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		
	}

}
