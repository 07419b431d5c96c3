/*
 * Shows the user's contacts from a cursor loader as a list grouped under letter section headers,
 * with a touchable letter strip that scrolls to each section, and lets the user tap contacts to
 * pick chat participants. The loader hands its cursor to onContactsLoaded, which swaps in the new
 * cursor and closes the old one; refreshContactList then rebuilds the flat row list and the
 * letter-to-position map that the strip uses. Taps toggle uids in selectedUids, which is copied
 * into the adapter. On confirm, mutual friends are split from the others: one friend opens a
 * direct chat, and otherwise CreateTalkTask creates and stores a group, posts system messages, and
 * routes the result to the group chat or a toast.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.base.ui.account.FriendAddActivity;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.store.MessageDao;
import com.lorvofen.wemeet.im.core.store.RosterDao;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.SystemChatGroupMessage;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractFragment;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.OrganizeListChatActivity;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CreatTalkActivity extends AbstractMyFragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		// The fragment is added only when the content container is empty, so on recreation the
		// restored fragment is reused instead of a second copy being stacked on top.
		if (fm.findFragmentById(android.R.id.content) == null) {
			CreatTalkFragment frag = new CreatTalkFragment();
			fm.beginTransaction().add(android.R.id.content, frag).commit();
		}
	}
	
	/**
	 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object and must cast
	 * it to Cursor itself.
	 */
	public static class CreatTalkFragment extends AbstractFragment implements LoaderCallbacks{
		
		private TextView backButton, confirmButton;
		private LinearLayout letterLayout;
		/**
		 * Keys and values are both the letter; insertion order keeps the letters in the order they
		 * first appear in the cursor, which is the order of the index strip.
		 */
		private LinkedHashMap<String, String> sectionLetters = new LinkedHashMap<String, String>();
		private ListView friendList;
		private ContactAdapter adapter;
		/**
		 * Flat rows in display order: a Map with a "group" entry for each section header, followed
		 * by the User rows of that letter.
		 */
		private List<Object> listItems = new ArrayList<Object>();
		/**
		 * Each value is one more than the index of that letter's header in listItems; the touch
		 * handler converts it into a ListView position.
		 */
		private HashMap<String, Integer> letterPositions = new HashMap<String, Integer>();
		private TextView letterHint;
		private View headerView, footerView;
		private RelativeLayout organizeLayout, talkGroupLayout, addFriendLayout;
		private Cursor cursor; // 游标
		private List<Long> selectedUids = new ArrayList<Long>(); // 选中的加入讨论组的用户id
		private CreateTalkTask createTask;
		/**
		 * Both are set by the confirm listener and then read by CreateTalkTask in the background
		 * and in onResponse.
		 */
		private boolean hasNotFriend = false;
		private List<Long> notFriendUids = new ArrayList<Long>();
		@Override
		public void onLoadFinished(Loader loader, Object data) {
			this.onContactsLoaded(loader, (Cursor)data);
		}
		
		@Override
		public void onCreate(Bundle savedInstance){
			super.onCreate(savedInstance);
		}
		
		@Override
		public void onResume(){
			super.onResume();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstance){
			View convertView = inflater.inflate(R.layout.meet_chat_activity_discussion_group, container, false);
			application = (WeMeetApplication)getActivity().getApplication();
			backButton = (TextView) convertView.findViewById(R.id.wowo_about_back);
			confirmButton = (TextView) convertView.findViewById(R.id.wowo_sure);
			
			letterLayout = (LinearLayout) convertView.findViewById(R.id.wowo_letter_layout_text);
			// The strip stays transparent until touched; the touch listener turns it grey on
			// ACTION_DOWN and clears it again on UP or CANCEL.
			letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
			friendList = (ListView) convertView.findViewById(R.id.wowo_friends_list);
			headerView = inflater.inflate(R.layout.meet_layout_discussion_group_head, null, false);
			footerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_meet_add_more_friends, null, false);
			// Header and footer are added as non-selectable rows before bindListeners sets the
			// adapter, because older ListView versions require headers and footers to be added
			// before setAdapter.
			friendList.addHeaderView(headerView, null, false);
			friendList.addFooterView(footerView, null, false);
			organizeLayout = (RelativeLayout) headerView.findViewById(R.id.meet_discussion_to_organize);
			talkGroupLayout = (RelativeLayout) headerView.findViewById(R.id.meet_discussion_talk_group);
			addFriendLayout = (RelativeLayout) footerView.findViewById(R.id.meet_add_more_friends_rela);
			letterHint = (TextView) convertView.findViewById(R.id.wowo_letter_show);
			letterHint.setVisibility(View.INVISIBLE);
			bindListeners();
			return convertView;
		}
		
		/**
		 * Rebuilds all row data from the current cursor and does nothing until a cursor has
		 * arrived; it runs whenever the loader delivers.
		 */
		private synchronized void refreshContactList() {
			if(cursor == null){
				return;
			}

			sectionLetters.clear();
			letterPositions.clear();
			listItems.clear();
			User friend = null;
			Map addListMap = null;
			int position = 0;
			int sectionNum = 0;
			// A section header is emitted only at the first row of each letter, so rows must
			// arrive grouped by letter for every friend to sit under its own header.
			if(cursor.moveToFirst()){
				do {
					position++;
					friend = RosterDao.readFriend(cursor);
					if (!sectionLetters.containsKey(friend.getLetter())) {
						// list position of the section header for this letter
						letterPositions.put(friend.getLetter(), position+sectionNum);
						addListMap = new HashMap();
						addListMap.put("group", friend.getLetter());
						sectionLetters.put(friend.getLetter(),
								friend.getLetter());
						listItems.add(addListMap);
						sectionNum++;
					}
					listItems.add(friend);
				} while (cursor.moveToNext());
			}
			// The adapter keeps its own copy of the rows, so the new rows must be pushed to it
			// with setItems before notifyDataSetChanged.
			buildLetterIndex();
			if (adapter != null) {
				adapter.setItems(listItems);
				adapter.notifyDataSetChanged();
			}
		}
		
		private TextView createLetterView(CharSequence letter) {

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			TextView letterView = new TextView(getActivity());
			// The tag is the letter itself, so the touch handler can find this view again with
			// findViewWithTag.
			letterView.setTag(letter);
			letterView.setText(letter);
			letterView.setLayoutParams(layoutParams);
			letterView.setPadding(10, 0, 10, 0);
			letterView
					.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 13);
			return letterView;
		}
		
		private void buildLetterIndex() {
			letterLayout.removeAllViews();
			if (sectionLetters.size() > 0) {
				String[] groups = sectionLetters.keySet().toArray(
						new String[] {});
				for (int i = 0; i < groups.length; i++) {
					String key = groups[i];
					String letter = sectionLetters.get(key);
					TextView letterView = createLetterView(letter);
					letterLayout.addView(letterView);
				}
				// Installed again on each rebuild, replacing the earlier listener so it always
				// uses the current letters and positions.
				letterLayout.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// The touch y is relative to the strip, which matches the children's
						// getTop values since both use the strip's coordinates.
						int y = (int) event.getY();
						for (String startLetter : sectionLetters.values()) {
							TextView letterView = (TextView) letterLayout
									.findViewWithTag(startLetter);
							// If y falls between or beyond the letter views, nothing scrolls; only
							// the background and hint handling below runs.
							if (letterView.getTop() <= y
									&& letterView.getTop()
											+ letterView.getHeight() >= y) {
								// Continuing the example with one header view: B's stored 5
								// becomes 6 and then 5, which is B's header row (list index 4 plus
								// one header), so the section lands at the top.
								int position = letterPositions
										.get(startLetter);
								if (friendList.getHeaderViewsCount() > 0) {
									position += friendList
											.getHeaderViewsCount();
								}
								if (position > 0) {
									--position;
								}
								friendList.setSelectionFromTop(position, 0);
								letterHint.setText(startLetter);
								letterHint.setVisibility(View.VISIBLE);
								break;
							}
						}

						// The action is checked after scrolling, so an ACTION_UP still jumps to
						// the letter under the finger before the hint is hidden.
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
						// Returning true consumes ACTION_DOWN, so the strip keeps getting the MOVE
						// events that let the user drag across letters.
						return true;
					}
				});
			}
		}
		
		/**
		 * A contact counts as a friend only when the stored roster status for the logged-in user
		 * and this uid equals the ordinal of the mutual "both" type.
		 */
		public boolean isFriend(long uid) {
			return application.getCoreClient().getRosterStore().getRosterStatus(
					application.getLoginUser().getUid(), uid) == RosterPacket.ItemType.both.ordinal();
		}
		
		private void bindListeners(){
			adapter = new ContactAdapter(getActivity());
			friendList.setAdapter(adapter);
			friendList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View item, int pos, long id) {
					// getView sets this tag only on User rows; header rows are disabled by the
					// adapter and the list's own header and footer are non-selectable, so clicks
					// reach only users.
					User user = (User)item.getTag(R.id.phone_contact_id);
					if(selectedUids.contains(user.getUid())){
						// Long.valueOf makes this remove(Object) rather than remove(int index),
						// which would treat the uid as a list position.
						selectedUids.remove(Long.valueOf(user.getUid()));
					}else{
						selectedUids.add(user.getUid());
					}
					// The adapter keeps a copy, so the selection is copied again after every
					// toggle before the rows are redrawn.
					adapter.setSelectedUids(selectedUids);
					adapter.notifyDataSetChanged();
					updateConfirmButton();
				}
			});
			addFriendLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), FriendAddActivity.class);
					startActivity(intent);
				}
			});
			// onContactsLoaded ignores loaders with any other id, so this id must match the check
			// there.
			getActivity().getSupportLoaderManager().initLoader(524321, null, CreatTalkFragment.this);
			backButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Back returns to page 0 of MainActivity with CLEAR_TOP, so activities above
					// it in the task are dropped, and then this screen finishes.
					Intent intent = new IntentBuilder(getActivity(), MainActivity.class)
						.withSelectedMainPage(0).build();
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					getActivity().finish();
				}
			});
			// Sets the initial disabled state before anything is selected.
			updateConfirmButton();
			organizeLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), OrganizeListChatActivity.class);
					intent.putExtra("com.lorvofen.wemeet.extra.group_type", 0);
					startActivity(intent);
				}
			});
			talkGroupLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), TalkGroupListActivity.class);
					intent.putExtra("com.lorvofen.wemeet.extra.group_type", 0);
					startActivity(intent);
				}
			});
			// initLoader with an id that already exists reuses that loader rather than starting a
			// new one.
			getActivity().getSupportLoaderManager().initLoader(524321, null, CreatTalkFragment.this);
			
		}
		
		/**
		 * Called after each toggle: with a selection it enables the button and attaches a new
		 * click listener; when empty it disables it and only changes the colour.
		 */
		private void updateConfirmButton(){
			if(selectedUids.size() > 0){
				confirmButton.setEnabled(true);
				confirmButton.setTextColor(getResources().getColor(R.color.meet_talk_blue));
				confirmButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						removeDuplicates(selectedUids);
						// move users who are not mutual friends out of the selection
						for(int i=0; i<selectedUids.size(); i++){
							if(!isFriend(selectedUids.get(i))){
								hasNotFriend = true;
								notFriendUids.add(selectedUids.get(i));
								selectedUids.remove(selectedUids.get(i));
								i--;
							}
						}
						// List.toString gives "[12, 34]", which becomes "12,34"; an empty list
						// becomes "".
						String stringUids = selectedUids.toString().replace("[", "").replace("]", "").replace(" ", "");
						String notFriendStringUids = null;
						if(notFriendUids != null){
							notFriendStringUids = notFriendUids.toString().replace("[", "").replace("]", "").replace(" ", "");
						}
						// When nothing remains in either list, confirm does nothing.
						if(selectedUids.size() > 0 || notFriendUids.size() > 0){
							// One remaining uid opens a direct chat, passing it both as the chat
							// id and as the intent data.
							if(selectedUids.size() == 1){
								Intent intent = new IntentBuilder(getActivity(), ChatActivity.class)
									.withChatId(selectedUids.get(0)).build();
								intent.setData(Uri.parse(String.valueOf(selectedUids.get(0))));
								startActivity(intent);
								getActivity().finish();
							}else{
								if(NetUtils.isNetworkAvailable(getActivity())){
									// An earlier task is cancelled so only the latest request is
									// running.
									if(createTask != null){
										createTask.cancel(true);
									}
									createTask = new CreateTalkTask(getActivity());
									Request request = new Request()
										.addParam("uids", stringUids)
										.addParam("notfriend", notFriendStringUids);
									createTask.execute(request);
								}else{
									CachedToast.showToastText(getActivity(), getString(R.string.meet_net_error), 
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				});
			}else{
				confirmButton.setEnabled(false);
				confirmButton.setTextColor(getResources().getColor(R.color.meet_contact_color));
			}
		}
		
		@Override
		public void onPause(){
			super.onPause();
			// Leaving the screen cancels a running create request.
			if(createTask != null){
				createTask.cancel(true);
			}
		}
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle params) {
			return new TalkContactCursorLoader(id, getActivity());
		}

		/**
		 * Does the network and storage work in sendRequest, then handles the outcome in
		 * onResponse. The progress dialog is shown when the task starts.
		 */
		public class CreateTalkTask extends RequestDialogTask {
			
			/**
			 * Filled by sendRequest in the background and read later by onResponse for the
			 * not-friend message or toast.
			 */
			StringBuilder notFriendNames = new StringBuilder();
			
			@Override
			protected void onPostExecute(Object result) {
				// Forwards the Response from sendRequest to onResponse.
				onResponse((com.lorvofen.wemeet.im.core.entity.net.Response) result);
			}
			
			public CreateTalkTask(Context context) {
				super(context);
				setShowOnStart(true);
				setMessage(getString(R.string.meet_chat_create_talk_loading_text));
			}
			
			/**
			 * Stores a system message stamped with the application's running time in the local
			 * group message store, under the given owner uid.
			 */
			private void sendSystemMessage(long uid, long gid, String content) {
				SystemChatGroupMessage message = MessageDao.newSystemChatGroupMessage(application.getRunningTime(),
						content, gid, null, "");
				application.getCoreClient().getMessageDao().addGroupMessage(uid, message);
			}

			@Override
			protected com.lorvofen.wemeet.im.core.entity.net.Response sendRequest(
					Request request) {
				String stringUids = request.getStringParam("uids");
				String notFriendStringUids = request.getStringParam("notfriend");
				List<Member> members = new ArrayList<Member>();
				List<User> users = new ArrayList<User>();
				Group group = null;
				GroupApi groupApi = new GroupApi(getActivity());
				// "".split(",") yields one empty element, so uids is used only behind the
				// stringUids.length() > 0 checks.
				String[] uids = stringUids.split(",");
				String[] notFriendUids = notFriendStringUids.split(",");
				StringBuilder displayNames = new StringBuilder();
				// The logged-in user goes first in the member list and becomes the creator in the
				// role loop below.
				users.add(application.getLoginUser());
				if(stringUids.length() > 0){
					for(int i=0; i<uids.length; i++){
						User user = application.getCoreClient().getRosterDao().findUser(Long.parseLong(uids[i]));
						// Only the first two names are collected; friends A, B, C give "A,B,".
						if(i < 2){
							displayNames.append(User.getDisplayName(user)).append(",");
						}
						users.add(user);
						}
				}
				if(hasNotFriend){
					for(int i=0; i<notFriendUids.length; i++){
							User user = application.getCoreClient().getRosterDao().findUser(Long.parseLong(notFriendUids[i]));
							// Up to three non-friend names are collected for the message and the
							// toast.
							if(i < 3){
								notFriendNames.append(User.getDisplayName(user)).append(",");
							}
					}
				}
				
				for(int i=0; i<users.size(); i++){
					Member member = new Member(users.get(i));
					if(member.getUid() == application.getLoginUser().getUid()){
						member.setRole(Member.Role.MEMBER_ROLE_CREATOR);
					}else{
						member.setRole(Member.Role.MEMBER_ROLE_NONE);
					}
					members.add(member);
				}
				
				// Example: "Me" plus friends A and B gives "Me,A,B" once the trailing comma is
				// cut; with no names it is "Me,".
				String groupName = User.getDisplayName(application.getLoginUser()) + "," + (displayNames.length() > 0 ? displayNames.toString().substring(0, displayNames.length() - 1) : "");
				
				if(stringUids.length() > 0){
					// Names longer than 30 characters are cut to the first 30 before the group is
					// created.
					if(groupName.length() > 30){
						group = groupApi.createMchat(stringUids, groupName.substring(0, 30));
					}else{
						group = groupApi.createMchat(stringUids, groupName);
					}
					
					// Members are saved and system messages are posted only when the returned code
					// is 0.
					if (group != null && group.getCode() == 0) {
						group.setMembers(members);
						application.getCoreClient().getGroupDao().saveGroupWithMembers(group);
						if(hasNotFriend){
							sendSystemMessage(application.getLoginUser().getUid(), group.getGid(), getString(R.string.meet_chat_not_friend_to_talk, 
									notFriendNames.toString().substring(0, notFriendNames.length() - 1)));
						}
						// More than three friends select the second message text; both texts are
						// filled with the same first two names, e.g. four friends still give
						// "A,B".
						if(uids.length > 3){
							sendSystemMessage(application.getLoginUser().getUid(), group.getGid(), getString(R.string.meet_chat_create_talk_message_two, 
									displayNames.toString().substring(0, displayNames.length() - 1)));
						}else{
							sendSystemMessage(application.getLoginUser().getUid(), group.getGid(), getString(R.string.meet_chat_create_talk_message_one, 
									displayNames.toString().substring(0, displayNames.length() - 1)));
						}
					}
				}
				// The group is returned even when its code is non-zero, so onResponse can map the
				// code to a message. It is null when no friends were selected or creation returned
				// nothing.
				com.lorvofen.wemeet.im.core.entity.net.Response response = new com.lorvofen.wemeet.im.core.entity.net.Response.Builder()
				.getResponse()
				.addParam("group", group);
				return response;
			}

			@Override
			protected void onResponse(
					com.lorvofen.wemeet.im.core.entity.net.Response response) {
				super.onResponse(response);
				Group group = (Group) response.getObjectParam("group");
				if(group != null){
					// Code 0 shows the success toast and opens the group chat for the new gid,
					// closing this screen.
					if (group.getCode() == 0) {
						CachedToast.showToastText(getActivity(), getString(R.string.meet_chat_talk_create_succeed), 
								Toast.LENGTH_SHORT).show();
						Intent intent = new IntentBuilder(getActivity(), TalkChatActivity.class)
							.withGroupChatId(group.getGid()).build();
						intent.setData(Uri.parse(String.valueOf(group.getGid())));
						startActivity(intent);
						getActivity().finish();
					} else if(group.getCode() == -1002){
						CachedToast.showToastText(getActivity(), getString(R.string.meet_chat_talk_create_fail), Toast.LENGTH_SHORT).show();
					} else if(group.getCode() == -3006){
						CachedToast.showToastText(getActivity(), getString(R.string.meet_chat_talk_member_ceiling), Toast.LENGTH_SHORT).show();
					} else if(group.getCode() == -4000){
						CachedToast.showToastText(getActivity(), getString(R.string.meet_chat_create_talk_type_err), Toast.LENGTH_SHORT).show();
					} else if(group.getCode() == -4008){
						CachedToast.showToastText(getActivity(), getString(R.string.meet_chat_create_talk_name_err), Toast.LENGTH_SHORT).show();
					}else if(group.getCode() == -2006){
						CachedToast.showToastText(getActivity(), getString(R.string.meet_chat_create_talk_name_err), Toast.LENGTH_SHORT).show();
					}
				}else if(group == null && hasNotFriend){
					CachedToast.showToastText(getActivity(), getString(R.string.meet_chat_not_friend_to_talk_tip, 
							notFriendNames.toString().substring(0, notFriendNames.length() - 1)), Toast.LENGTH_SHORT).show();
				} else {
					CachedToast.showToastText(getActivity(), getString(R.string.meet_network_or_system_error), Toast.LENGTH_SHORT).show();
				}
				
			}
			
		}
		
		@Override
		public void onLoaderReset(Loader loader) {
			// The loader's data is going away, so the cursor is closed if it is still open.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
	    /**
	     * Swaps in the new cursor and closes the previous one only when it is a different object,
	     * so a redelivered cursor is never closed while still in use.
	     */
	    public void onContactsLoaded(Loader<Cursor> loader, Cursor cursor) {
	        if (cursor == null || loader.getId() != 524321) {
	            return;
	        }
	        Cursor oldCursor = this.cursor;
	        if (oldCursor != cursor) {
	            this.cursor = cursor;
	            if (oldCursor != null) {
	                oldCursor.close();
	            }
	        }
	        refreshContactList();
	    }
		
		/**
		 * Header rows fill only letterView; user rows fill the other four fields.
		 */
		public static class ContactViewHolder {
			ImageView avatarView;
			TextView nicknameView;
			ImageView selectIcon;
			View itemRow;
			TextView letterView;
		}
		
		/**
		 * Keeps the first copy of each value; j runs from the end so removals do not shift
		 * unchecked items, e.g. [3,5,3,3] becomes [3,5]; empty or single-item lists are left
		 * unchanged.
		 */
		public static void removeDuplicates(List<Long> list) {  
	        int i,j;  
	        for(i = 0; i < list.size()-1; i++)  
	            for(j = list.size()-1; j> i; j--)  
	                if(list.get(j).equals(list.get(i))) {  
	                    list.remove(j);  
	                }  
	    } 
		
		private class ContactAdapter extends BaseAdapter{

			public ContactAdapter(Context context){
				super();
				this.context = context;
			}
			
			/**
			 * Copies the ids, so later changes to the fragment's list show only after the next
			 * call.
			 */
			public void setSelectedUids(List<Long> uids){
				selectedIds.clear();
				selectedIds.addAll(uids);
			}
			
			public void setItems(List<Object> items) {
				this.items.clear();
				this.items.addAll(items);
			}

			@Override
			public int getCount() {
				return items != null ? items.size() : 0;
			}

			@Override
			public Object getItem(int position) {
				return items != null ? items.get(position) : null;
			}

			@Override
			public long getItemId(int position) {
				// User rows use their uid as item id; header rows use 0.
				return getItemViewType(position) == 0 ? ((User) items.get(position))
						.getUid() : 0;
			}
			
			@Override
			public boolean isEnabled(int position) {
				// Only User rows are enabled, so section headers do not react to taps.
				return getItemViewType(position) == 0 ? true : false;
			}

			@Override
			public int getItemViewType(int position) {
				// Type 0 is a User row and 1 is anything else (a header map), matching the two
				// view types declared below.
				return items.get(position) != null
						&& items.get(position) instanceof User ? 0 : 1;
			}

			@Override
			public int getViewTypeCount() {
				return 2;
			}
			
			@Override
			public View getView(int pos, View convertView, ViewGroup parent) {
				int itemType = getItemViewType(pos);
				
				ContactViewHolder holder = null;
				
				// Recycled views always come from the same view type, so the holder fields read
				// back from the tag match the row kind.
				if(convertView == null){
					holder = new ContactViewHolder();
					if (itemType == 1) {
						convertView = getActivity().getLayoutInflater()
								.inflate(R.layout.meet_chat_layout_talk_text_item, null);
						holder.letterView = (TextView) convertView
								.findViewById(R.id.wowo_letter);
					} else {
						convertView = getActivity().getLayoutInflater()
								.inflate(R.layout.meet_chat_activity_create_talk_item, null);
						holder.nicknameView = (TextView) convertView
								.findViewById(R.id.wowo_friend_nickname);
						holder.avatarView = (ImageView) convertView
								.findViewById(R.id.ab_friend_avater);
						holder.selectIcon = (ImageView) convertView
								.findViewById(R.id.wemeet_friend_select);
						holder.itemRow = convertView
								.findViewById(R.id.wemeet_talk_group_item);
					}
					convertView.setTag(holder);
				}else{
					holder = (ContactViewHolder) convertView.getTag();
				}
				
				// 动态隐藏灰色分割线效果
				if (pos > 0 && pos < items.size() - 1) {
					if (itemType != getItemViewType(pos + 1)) {
						if (holder.itemRow != null) {
							holder.itemRow.setVisibility(View.GONE);
						}
					} else {
						if (holder.itemRow != null) {
							holder.itemRow.setVisibility(View.VISIBLE);
						}
					}
				}
				if (pos == items.size() - 1 && holder.itemRow != null) {
					holder.itemRow.setVisibility(View.VISIBLE);
				}
				
				if(itemType == 1){
					Map addListMap = (Map) items.get(pos);
					holder.letterView.setText((CharSequence) addListMap.get("group"));
				}else{
					User user = (User) listItems.get(pos);
					String url = user.getAvatarUrl(application);
					ImageDisplayHelper.displaySampledUserHead(getActivity(), url, holder.avatarView);
					if(selectedIds.contains(user.getUid())){
						holder.selectIcon.setBackgroundResource(R.drawable.phone_contacts_pitchup);
					}else{
						holder.selectIcon.setBackgroundResource(R.drawable.meet_group_select_normal);
					}
					holder.nicknameView.setText(User.getDisplayName(user));
					// This tag is what the item click listener reads to find the tapped user.
					convertView.setTag(R.id.phone_contact_id, user);
				}
				return convertView;
			}			

			/**
			 * The adapter's own copy of the rows, replaced in full by setItems.
			 */
			private List<Object> items = new ArrayList<Object>();
			private Context context;
			private List<Long> selectedIds = new ArrayList<Long>();
		}
		
	}
}
