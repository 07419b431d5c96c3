/*
 * Lists the signed-in user's roster contacts under letter headers, lets the user tick several of
 * them, and turns the choice into a new multi-person chat group. A loader delivers a contacts
 * cursor, rebuildContactList flattens it into header maps and User rows for ContactAdapter, and a
 * letter bar beside the list scrolls it to a section. Confirming adds the contact passed in the
 * launching intent, removes duplicates, splits off contacts who are not mutual friends and starts
 * CreateTalkTask. The task creates the group through GroupApi, stores it with its members, posts
 * local system messages and then opens the chat or shows an error toast. The click handler and the
 * task share selectedUids, notFriendUids, isNotFriend and notFriendNames.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.SystemChatGroupMessage;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.store.MessageDao;
import com.lorvofen.wemeet.im.core.store.RosterDao;
import com.lorvofen.wemeet.im.ui.AbstractFragment;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.im.ChatSetActivity;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts one CreatNewTalkFragment in the activity's content area.
 */
public class CreatNewTalkActivity extends AbstractMyFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(android.R.id.content);

		// Adds a fragment only when none is attached, so a recreated activity keeps the fragment
		// the FragmentManager restored instead of stacking a second one.
		if (fragment == null) {
			fragment = new CreatNewTalkFragment();
			fm.beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	public static class CreatNewTalkFragment extends AbstractFragment implements
			LoaderManager.LoaderCallbacks {

		/**
		 * Keys and values are both the section letter; insertion order follows the cursor, so the
		 * letter bar shows letters in list order.
		 */
		private LinkedHashMap<String, String> letterToName = new LinkedHashMap<String, String>();
		private LinearLayout letterLayout;
		private List<Object> listItems = new ArrayList<Object>();
		/**
		 * Maps each letter to the list index of the first contact in its section, one past the
		 * header; the letter bar subtracts one to land on the header.
		 */
		private HashMap<String, Integer> letterPositions = new HashMap<String, Integer>();
		private ListView mFriendsList;
		private TextView mLetterShow;
		private TextView mSureButton;
		private TextView mAboutBack;
		private Cursor cursor;
		private long friendInfoUid;
		/**
		 * Uids ticked in the list; the confirm handler also adds the intent's contact and moves
		 * non-friends out before building the request.
		 */
		private List<Long> selectedUids = new ArrayList<Long>();
		private ContactAdapter contactAdapter;
		private CreateTalkTask createTask;
		/**
		 * Filled by the confirm handler and sent to the task as the notfriend parameter.
		 */
		private List<Long> notFriendUids = new ArrayList<Long>();
		/**
		 * Set when any selected uid is not a mutual friend; the task reads it to decide on the
		 * not-friend message and toast.
		 */
		private boolean isNotFriend = false;

		public CreatNewTalkFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

		}

		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(
					R.layout.meet_chat_activity_discussion_group, container,
					false);
			application = (WeMeetApplication) getActivity().getApplication();

			mAboutBack = (TextView) view.findViewById(R.id.wowo_about_back);
			mSureButton = (TextView) view.findViewById(R.id.wowo_sure);
			letterLayout = (LinearLayout) view
					.findViewById(R.id.wowo_letter_layout_text);
			letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
			mFriendsList = (ListView) view
					.findViewById(R.id.wowo_friends_list);
			mLetterShow = (TextView) view.findViewById(R.id.wowo_letter_show);
			mLetterShow.setVisibility(View.INVISIBLE);
			// Defaults to 0 when the extra is absent; this contact is disabled in the list but
			// always added to the group on confirm.
			friendInfoUid = getActivity().getIntent().getLongExtra(
					"com.lorvofen.wemeet.extra.view.friend_info", 0);
			setupListeners();
			return view;
		}

		/**
		 * Rebuilds all three structures from the current cursor and does nothing while no cursor
		 * has been loaded.
		 */
		private synchronized void rebuildContactList() {

			if (cursor != null) {
				letterToName.clear();
				letterPositions.clear();
				listItems.clear();
				if (cursor.moveToFirst()) {
					int position = 0;
					do {
						position++;
						User account = RosterDao.readFriend(cursor);
						// a header entry is inserted before the first contact of each letter
						if (!letterToName.containsKey(account.getLetter())) {
							// Worked example: with contacts A1, A2, A3, B1 the list is [A, A1, A2,
							// A3, B, B1]; B1 has position 4 and one letter is already known, so B
							// maps to 5, the index of B1.
							letterPositions.put(account.getLetter(), position
									+ letterToName.size());
							HashMap<String, Object> group = new HashMap<String, Object>();
							group.put("group", account.getLetter());
							letterToName.put(account.getLetter(),
									account.getLetter());
							listItems.add(group);
						}
						listItems.add(account);

					} while (cursor.moveToNext());
				}

				// The bar is rebuilt before the adapter is refreshed; the adapter copies listItems
				// rather than sharing it.
				refreshLetterBar();
				if (contactAdapter != null) {
					contactAdapter.setItems(listItems);
					contactAdapter.notifyDataSetChanged();
				}
			}
		}

		private TextView createLetterView(CharSequence text) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			TextView label = new TextView(getActivity());
			// The tag is the letter text so the touch handler can find this label with
			// findViewWithTag.
			label.setTag(text);
			label.setText(text);
			label.setLayoutParams(params);
			label.setPadding(10, 0, 10, 0);
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
			return label;
		}

		private void refreshLetterBar() {
			// Clearing first keeps repeated loads from appending duplicate letters; the touch
			// listener is installed only when there is at least one letter.
			letterLayout.removeAllViews();
			if (letterToName.size() > 0) {
				String[] letters = letterToName.keySet().toArray(new String[0]);
				for (int i = 0; i < letters.length; i++) {
					String letter = letters[i];
					TextView label = createLetterView(letterToName.get(letter));
					letterLayout.addView(label);
				}
				letterLayout.setOnTouchListener(new View.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// The y coordinate is relative to the letter bar, so it is compared with
						// each label's top and bottom inside the bar.
						int y = (int) event.getY();
						// scroll the list to the section of the letter under the finger
						for (String item : letterToName.values()) {
							TextView label = (TextView) v.findViewWithTag(item);
							if (label.getTop() <= y
									&& (label.getTop() + label.getHeight()) >= y) {
								// Following the earlier example, B gives 5; with no list headers
								// it becomes 4, the index of the B header row, which is scrolled
								// to the top.
								int position = letterPositions.get(item);
								if (mFriendsList.getHeaderViewsCount() > 0)
									position += mFriendsList
											.getHeaderViewsCount();
								if (position > 0)
									position -= 1;
								mFriendsList.setSelectionFromTop(position, 0);
								mLetterShow.setText(item);
								mLetterShow.setVisibility(View.VISIBLE);
								break;
							}
						}
						// The bar is darkened while pressed and made transparent again, with the
						// letter overlay hidden, on release or cancel; returning true keeps move
						// events coming.
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							letterLayout.setBackgroundColor(Color
									.parseColor("#606060"));
							break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							letterLayout.setBackgroundColor(Color
									.parseColor("#00ffffff"));
							mLetterShow.setVisibility(View.GONE);
							break;
						}
						return true;
					}
				});
			}
		}

		private void setupListeners() {
			// The adapter exists before the loader starts, so the first rebuildContactList can
			// hand it the items.
			contactAdapter = new ContactAdapter(getActivity());
			contactAdapter.addDisabledUid(friendInfoUid);
			mFriendsList.setAdapter(contactAdapter);
			mFriendsList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The User is stored as a tag by getView; header rows are never
							// enabled, so only contact rows reach this handler.
							User friend = (User) view.getTag(R.id.phone_contact_id);
							if (selectedUids.contains(friend.getUid())) {
								// Boxing to Long makes remove match by value instead of treating
								// the uid as an index.
								selectedUids.remove(Long.valueOf(friend.getUid()));
							} else {
								selectedUids.add(Long.valueOf(friend.getUid()));
							}
							// The adapter keeps its own copy, so it is handed the list again after
							// every toggle.
							contactAdapter.setSelectedUids(selectedUids);
							contactAdapter.notifyDataSetChanged();
						}
					});
			mAboutBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});

			mSureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The intent's contact is added on each press; the dedupe step keeps repeated
					// presses from adding it twice.
					selectedUids.add(friendInfoUid);
					removeDuplicateUids(selectedUids);
					// contacts who are not friends are moved to a separate list
					for (int i = 0; i < selectedUids.size(); i++) {
						if (!isFriend(selectedUids.get(i))) {
							isNotFriend = true;
							notFriendUids.add(selectedUids.get(i));
							// Removing the boxed value shifts later entries left, so i is stepped
							// back to check the entry that moved into slot i.
							selectedUids.remove(selectedUids.get(i));
							i--;
						}
					}
					// The list prints as "[12, 34]", which becomes "12,34" for the request.
					String uids = selectedUids.toString()
							.replace("[", "")
							.replace("]", "")
							.replace(" ", "");
					String notFriendIds = null;
					if(notFriendUids != null){
						notFriendIds = notFriendUids.toString()
								.replace("[", "")
								.replace("]", "")
								.replace(" ", "");
					}
					
					if (uids.length() > 1) {
						if (NetUtils.isNetworkAvailable(getActivity())) {
							// A task still running from an earlier press is cancelled before a new
							// one starts.
							if (createTask != null) {
								createTask.cancel(true);
							}
							createTask = new CreateTalkTask(getActivity());
							createTask.execute(new Request().addParam("uids", uids).addParam("notfriend", notFriendIds));
						} else {
							CachedToast.showToastText(getActivity(),
									getString(R.string.meet_net_error),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						CachedToast.showToastText(getActivity(),
								getString(R.string.meet_chat_choose_invite_friend),
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			// The loader id must match the id checked in onCreateLoader and onCursorLoaded.
			getActivity().getSupportLoaderManager().initLoader(
					524322, null, this);
		}

		/**
		 * Keeps the first occurrence of each value; the inner loop runs backward so a removal
		 * never shifts an index still to be checked. Example: [5,3,5,3] loses index 3 when i is 1
		 * and index 2 when i is 0, giving [5,3].
		 */
		public static void removeDuplicateUids(List<Long> list) {
			for (int i = 0; i < list.size() - 1; i++) {
				for (int j = list.size() - 1; j > i; j--) {
					if (list.get(j).equals(list.get(i))) {
						list.remove(j);
					}
				}
			}
		}
		
		/**
		 * A uid counts as a friend only when its roster status for the signed-in user equals the
		 * ordinal of the both item type.
		 */
		public boolean isFriend(Long uid){
			int type = application.getCoreClient().getRosterStore()
					.getRosterStatus(application.getLoginUser().getUid(), uid.longValue());
			return type == RosterPacket.ItemType.both.ordinal();
		}

		/**
		 * Holds its own copies of the items and selection, refreshed through the setters before
		 * each notifyDataSetChanged.
		 */
		private class ContactAdapter extends BaseAdapter {

			private Context context;
			private List<Object> items = new ArrayList<Object>();
			private List<Long> selectedUids = new ArrayList<Long>();
			private List<Long> disabledUids = new ArrayList<Long>();

			public ContactAdapter(Context context) {
				this.context = context;
			}

			public void setSelectedUids(List<Long> selectedUids) {
				this.selectedUids.clear();
				this.selectedUids.addAll(selectedUids);
			}

			public void setItems(List<Object> items) {
				this.items.clear();
				this.items.addAll(items);
			}

			public void addDisabledUid(long uid) {
				disabledUids.add(Long.valueOf(uid));
			}

			@Override
			public int getCount() {
				return items != null ? items.size() : 0;
			}

			@Override
			public Object getItem(int position) {
				return items != null ? items.get(position) : null;
			}

			/**
			 * Header rows have no uid and report 0.
			 */
			@Override
			public long getItemId(int position) {
				if (getItemViewType(position) == 0) {
					return ((User) items.get(position)).getUid();
				} else {
					return 0;
				}
			}

			/**
			 * Header rows are never enabled; a contact row is disabled when its uid was registered
			 * through addDisabledUid.
			 */
			@Override
			public boolean isEnabled(int position) {
				if (getItemViewType(position) == 0) {
					if (disabledUids != null) {
						long uid = getItemId(position);
						if (disabledUids.contains(uid)) {
							return false;
						}
					}
					return true;
				}
				return false;
			}

			@Override
			public int getItemViewType(int position) {
				// Type 0 is a User row and type 1 is a header map; getViewTypeCount of 2 keeps
				// recycled views matched to their type.
				return items.get(position) != null
						&& items.get(position) instanceof User ? 0 : 1;
			}

			@Override
			public int getViewTypeCount() {
				return 2;
			}

			@SuppressWarnings("unchecked")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final int type = getItemViewType(position);
				ContactViewHolder holder = null;

				// Each type inflates its own layout and fills only the holder fields it uses, so
				// header holders have null contact fields.
				if (convertView == null) {
					holder = new ContactViewHolder();
					if (type == 1) {
						convertView = getActivity().getLayoutInflater()
								.inflate(R.layout.meet_chat_layout_talk_text_item, null);
						holder.letterView = (TextView) convertView.findViewById(R.id.wowo_letter);

					} else {
						convertView = getActivity().getLayoutInflater()
								.inflate(R.layout.meet_chat_activity_create_talk_item,
												null);
						holder.nicknameView = (TextView) convertView.findViewById(R.id.wowo_friend_nickname);
						holder.avatarView = (ImageView) convertView.findViewById(R.id.ab_friend_avater);
						holder.selectIcon = (ImageView) convertView.findViewById(R.id.wemeet_friend_select);
						holder.itemLayout = convertView.findViewById(R.id.wemeet_talk_group_item);
					}
					convertView.setTag(holder);
				} else {
					holder = (ContactViewHolder) convertView.getTag();
				}

				// For a middle row, itemLayout is hidden when the next row is of another type,
				// that is on the last contact before a header, and shown otherwise.
				if (position > 0 && position < items.size() - 1) {
					if (type != getItemViewType(position + 1)) {
						if (holder.itemLayout != null) {
							holder.itemLayout.setVisibility(View.GONE);
						}
					} else {
						if (holder.itemLayout != null) {
							holder.itemLayout.setVisibility(View.VISIBLE);
						}
					}
				}
				// The final row always shows itemLayout.
				if (position == items.size() - 1) {
					if (holder.itemLayout != null) {
						holder.itemLayout.setVisibility(View.VISIBLE);
					}
				}

				if (type == 1) {
					Map<String, Object> map = (Map<String, Object>) items.get(position);
					holder.letterView.setText((CharSequence) map.get("group"));

				} else {
					User friend = (User) listItems.get(position);
					String avatar = friend.getAvatarUrl(application);
					ImageDisplayHelper.displaySampledUserHead(getActivity(),
							avatar, holder.avatarView);
					if(position == friendInfoUid){
						holder.selectIcon.setBackgroundResource(R.drawable.phone_contacts_pitchup);
					}
					// Enabled rows show selected or unselected icons from the adapter's selection
					// copy; disabled rows, such as the intent's contact, show a fixed icon.
					if(isEnabled(position)){
						if(selectedUids.contains(friend.getUid())){
							holder.selectIcon.setBackgroundResource(R.drawable.phone_contacts_pitchup);
						}else{
							holder.selectIcon.setBackgroundResource(R.drawable.meet_group_select_normal);
						}
					}else{
						holder.selectIcon.setBackgroundResource(R.drawable.wemeet_talk_member_cont_chose);
					}
					
					holder.nicknameView.setText(User.getDisplayName(friend));
					// Read back by the list's item click listener.
					convertView.setTag(R.id.phone_contact_id, friend);
				}
				return convertView;
			}
		};

		public static class ContactViewHolder {
			TextView letterView;
			TextView nicknameView;
			ImageView avatarView;
			ImageView selectIcon;
			View itemLayout;
		}

		/**
		 * Cancelling the running create task when the fragment pauses stops it from delivering to
		 * a paused screen.
		 */
		@Override
		public void onPause() {
			super.onPause();
			if (createTask != null) {
				createTask.cancel(true);
			}
		}

		/**
		 * Returns null for any id other than the contact loader's.
		 */
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Loader<Cursor> loader = null;
			if (id == 524322) {
				loader = new TalkContactCursorLoader(id, getActivity());
			}

			return loader;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onLoadFinished(android.support.v4.content.Loader loader,
				Object data) {
			onCursorLoaded(loader, (Cursor) data);
		}

		/**
		 * The new cursor replaces the old one, which is closed only when it is a different object,
		 * and the list is rebuilt either way.
		 */
		public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
			if (data != null && loader.getId() == 524322) {
				Cursor old = cursor;
				if (old != data) {
					cursor = data;
					if (old != null) {
						old.close();
					}
				}
				rebuildContactList();
			}
		}

		@Override
		public void onLoaderReset(android.support.v4.content.Loader loader) {
			// Closes the held cursor on reset unless it is already closed.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		public class CreateTalkTask extends RequestDialogTask {
			/**
			 * Filled in sendRequest and read again in onResponse for the not-friend toast.
			 */
			StringBuilder notFriendNames = new StringBuilder();
			public CreateTalkTask(Context context) {
				super(context);
				setShowOnStart(true);
			}

			/**
			 * Stores a system message in the local message store for the given group, stamped with
			 * the application's running time and attributed to the sender uid.
			 */
			private void sendGroupMessage(long from, long toGid, String message) {
				SystemChatGroupMessage gm = MessageDao
						.newSystemChatGroupMessage(
								application.getRunningTime(), message, toGid,
								null, "");
				application.getCoreClient().getMessageDao().addGroupMessage(from, gm);
			}

			@SuppressWarnings("null")
			@Override
			protected Response sendRequest(Request request) {
				String uids = request.getStringParam("uids");
				String notfriendIds = request.getStringParam("notfriend");
				
				List<Member> group_member = new ArrayList<Member>();
				List<User> user = new ArrayList<User>();
				GroupApi api = new GroupApi(getActivity());
				String[] splitNotFriend = notfriendIds.split(",");
				String[] splits = uids.split(",");
				StringBuilder displayNames = new StringBuilder();
				Group group = null;
				
				// The signed-in user is added first so the member loop below can mark them as
				// creator.
				user.add(application.getLoginUser());
				
				if(!"".equals(uids)){
					for (int i = 0; i < splits.length; i++) {
						long uid = Long.parseLong(splits[i]);
						User friend = application.getCoreClient().getRosterDao().findUser(uid);
						user.add(friend) ;
						
						// Only the first four contact names go into displayNames, each followed by
						// a comma.
						if (i < 4) {
							displayNames.append(User.getDisplayName(friend))
									.append(",");
						}
					}
				}
				
				// Every member gets the NONE role except the one whose uid equals the signed-in
				// user's, who becomes CREATOR.
				for (int i = 0; i < user.size(); i++) {
					Member to = new Member(user.get(i));
					if(to.getUid() == application.getLoginUser().getUid()){
						to.setRole(Member.Role.MEMBER_ROLE_CREATOR);
					}else{
						to.setRole(Member.Role.MEMBER_ROLE_NONE);
					}
					group_member.add(to);
				}
				
				if(isNotFriend){
					for (int i = 0; i < splitNotFriend.length; i++) {
						long unFriend = Long.parseLong(splitNotFriend[i]);
						User unfriend = application.getCoreClient().getRosterDao().findUser(unFriend);
						
						if (i < 4) {
							notFriendNames.append(User.getDisplayName(unfriend))
									.append(",");
						}
					}
				}
				
				// The group name is the user's own name plus the listed names with the trailing
				// comma dropped, cut to 15 characters; "Amy" with "Bob,Cat," gives "Amy,Bob,Cat".
				String displayName = User.getDisplayName(application.getLoginUser()) + "," + displayNames.toString().substring(0, displayNames.length() - 1);
				
				if(displayName.length() > 15){
					displayName = displayName.substring(0, 15);
				}
					
				if(uids.length() > 0){
					// Only the friend uids are sent to the server; non-friends appear just in the
					// local notice.
					group = api.createMchat(uids, displayName);
					
					if(group != null){
						// Code 0 marks success: the locally built member list is attached and the
						// group saved with it before the messages are posted.
						if(group.getCode() == 0){
							group.setMembers(group_member);
							application.getCoreClient().getGroupDao().saveGroupWithMembers(group);
							// More than three invited friends chooses the second message text;
							// displayNames still holds at most four names.
							if(splits.length > 3){
								sendGroupMessage(application.getLoginUser().getUid(),group.getGid(), getString(R.string.meet_chat_create_talk_message_two, displayNames.toString()
										.substring(0, displayNames.length() - 1)));
							}else{
								sendGroupMessage(application.getLoginUser().getUid(),group.getGid(), getString(R.string.meet_chat_create_talk_message_one, displayNames.toString()
										.substring(0, displayNames.length() - 1)));
							}
							
							if(isNotFriend){
								sendGroupMessage(application.getLoginUser().getUid(),group.getGid(), getString(R.string.meet_chat_not_friend_to_talk, notFriendNames.toString()
										.substring(0, notFriendNames.length() - 1)));
							}
						}
					}
				}
				
				// The group is passed on even when its code is an error; onResponse reads the
				// code.
				return new Response.Builder().getResponse().addParam("group", group);
			}

			/**
			 * On success opens TalkChatActivity for the new group, with the gid also set as the
			 * intent data, then closes ChatSetActivity and ChatActivity from the activity stack
			 * and this activity.
			 */
			@Override
			protected void onResponse(Response response) {
				super.onResponse(response);
				Group group = (Group) response.getObjectParam("group");
				
				if(group != null){
					if (group.getCode() == 0) {
						Intent talkIntent = new IntentHelper.IntentBuilder(getActivity(),TalkChatActivity.class)
											.withGroupChatId(group.getGid()).build();
							talkIntent.setData(Uri.parse(String.valueOf(group.getGid())));
							startActivity(talkIntent);
							getActivity().overridePendingTransition(0, 0);
							application.getActivityStack().finishActivities(ChatSetActivity.class,ChatActivity.class);
							getActivity().finish();
					} else {
						// Known error codes map to their own toasts, with -4008 and -2006 sharing
						// the name error text; other nonzero codes show nothing.
						if (group.getCode() == -1002) {
							CachedToast.showToastText(
									getActivity(),
									getString(R.string.meet_chat_talk_create_fail),
									Toast.LENGTH_SHORT).show();
						} else if (group.getCode() == -3006) {
							CachedToast.showToastText(getActivity(),
									getString(R.string.meet_chat_talk_member_ceiling), Toast.LENGTH_SHORT)
									.show();
						} else if (group.getCode() == -4000) {
							CachedToast.showToastText(
									getActivity(),
									getString(R.string.meet_chat_create_talk_type_err),
									Toast.LENGTH_SHORT).show();
						} else if (group.getCode() == -4008) {
							CachedToast.showToastText(
									getActivity(),
									getString(R.string.meet_chat_create_talk_name_err),
									Toast.LENGTH_SHORT).show();
						} else if (group.getCode() == -2006) {
							CachedToast.showToastText(
									getActivity(),
									getString(R.string.meet_chat_create_talk_name_err),
									Toast.LENGTH_SHORT).show();
						}
					}
				}else if(group == null && isNotFriend){
					CachedToast.showToastText(
							getActivity(),
							getString(R.string.meet_chat_not_friend_to_talk_tip, notFriendNames.toString()
									.substring(0, notFriendNames.length() - 1)),
							Toast.LENGTH_SHORT).show();
				}else{
					CachedToast.showToastText(getActivity(),
								getString(R.string.meet_network_or_system_error),
								Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
