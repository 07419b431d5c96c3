/*
 * Shows the user's followed contacts as a list grouped by letter, with a touchable letter index
 * beside it. The activity adds MyFollowContactFragment only when its content area has none yet.
 * The fragment starts loader 4641, and the cursor it delivers is swapped into the cursor field.
 * buildContactList then turns the cursor into a flat list that mixes letter-header maps and User
 * rows. That list feeds ContactsAdapter, whose two view types keep headers apart from users, and
 * addLetterIndex, which builds one view per letter and turns touches into scroll positions through
 * letterPositions. The fragment binds to WeMeetCoreService on every resume and unbinds on pause,
 * holding a RosterAdapter while connected.
 */
package com.lorvofen.wemeet.im.ui.im;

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
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.AbstractMainFragmentActivity;
import com.lorvofen.wemeet.base.ui.account.FriendInfoActivity;
import com.lorvofen.wemeet.base.ui.account.ModifyRemarkActivity;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.store.RosterDao;
import com.lorvofen.wemeet.im.ui.AbstractFragment;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 关注列表
 */
public class MyFollowContactsActivity extends AbstractMainFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentById(android.R.id.content);
		// When the activity is recreated, the fragment manager already holds the fragment, so a
		// new one is added only when none is found.
		if (f == null) {
			f = new MyFollowContactFragment();
			fm.beginTransaction()
				.add(android.R.id.content, f)
				.commit();
		}
	}

	/**
	 * LoaderCallbacks is used as a raw type, so onLoadFinished receives an Object and casts it to
	 * Cursor.
	 */
	public static class MyFollowContactFragment extends AbstractFragment implements LoaderCallbacks {

		private ListView listView;
		private LinearLayout letterLayout;
		private TextView letterHint;
		private TextView backButton;
		
		/**
		 * The fragment owns this cursor. swapCursor closes the previous one when a different
		 * cursor arrives.
		 */
		private Cursor cursor;
		private ContactsAdapter contactsAdapter;
		/**
		 * The keys keep insertion order, which is the order each letter first appears in the
		 * cursor, and that is the order of the letter index. Each value equals its key.
		 */
		private LinkedHashMap<String, String> letterMap = new LinkedHashMap<String, String>();
		/**
		 * Each element is either a Map whose "group" key holds a letter (a header row) or a User
		 * (a contact row).
		 */
		private List<Object> contacts = new ArrayList<Object>();
		/**
		 * Maps each letter to its header's position in contacts plus one. The touch handler takes
		 * the one back off.
		 */
		private HashMap<String, Integer> letterPositions = new HashMap<String, Integer>();

		private Intent serviceIntent;
		private ServiceConnection serviceConnection;
		private RosterAdapter imService;
		private MessageServiceCallback.Stub imMessageListener;

		public MyFollowContactFragment() {
			
		}
		
		@Override
		public void onLoadFinished(Loader loader, Object data) {
			swapCursor(loader, (Cursor) data);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onResume() {
			super.onResume();
			// Binding happens on every resume and is paired with the unbind in onPause.
			bindIm();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.meet_activity_my_follow, container, false);
			// The adapter reads avatar URLs and roster status through application, so it is
			// assigned before the list is set up.
			application = (WeMeetApplication)this.getActivity().getApplication();
			letterLayout = (LinearLayout)root.findViewById(R.id.wowo_letter_layout);
			// The index strip stays transparent until it is touched.
			letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
			backButton = (TextView)root.findViewById(R.id.meet_title_previous);
			listView = (ListView)root.findViewById(R.id.wowo_friends);
			letterHint = (TextView)root.findViewById(R.id.wowo_letter_show);
			letterHint.setVisibility(View.INVISIBLE);

			setupViews();
			initServiceConnection();
			
			return root;
		}

		/**
		 * Rebuilds contacts, letterMap and letterPositions from the whole cursor. A cursor of nil
		 * leaves them all as they were. An empty cursor clears them and removes the index views.
		 */
		private synchronized void buildContactList() {
			if (cursor != null) {
				letterMap.clear();
				contacts.clear();
				letterPositions.clear();
				
				int groupOffset = 0;
				if (cursor.moveToFirst()) {
					int itemOffset = 0;
					do {
						// itemOffset counts users and groupOffset counts headers added so far. For
						// rows A1, A2 and B1, letter A is stored as 0+1=1 and B as 1+3=4, while
						// the headers sit at indexes 0 and 3 in contacts [A, A1, A2, B, B1].
						itemOffset++;
						
						User user = RosterDao.readFriend(cursor);

						if (!letterMap.containsKey(user.getLetter())) {
							letterPositions.put(user.getLetter(), groupOffset + itemOffset);

							HashMap<String, Object> group = new HashMap<String, Object>();
							group.put("group", user.getLetter());
							letterMap.put(user.getLetter(), user.getLetter());
							groupOffset++;
							contacts.add(group);
						}

						contacts.add(user);

					} while (cursor.moveToNext());
				}
				
				addLetterIndex();

				// Updating the adapter is skipped if the adapter has not been created yet.
				if (contactsAdapter != null) {
					contactsAdapter.setItems(contacts);
					contactsAdapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * The letter is also set as the view's tag, so the touch handler can find the view with
		 * findViewWithTag.
		 */
		private TextView createLetterView(CharSequence letter) {
			LayoutParams rowLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			TextView rowText = new TextView(getActivity());
			rowText.setTag(letter);
			rowText.setText(letter);
			rowText.setLayoutParams(rowLayoutParams);
			rowText.setPadding(10, 0, 10, 0);
			rowText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

			return rowText;
		}

		private void addLetterIndex() {
			letterLayout.removeAllViews();

			if (letterMap.size() > 0) {
				// 为每个字母添加索引视图
				String[] letters = letterMap.keySet().toArray(new String[0]);
				// The index is rebuilt from scratch on every contact-list build. The touch
				// listener is attached only when at least one letter exists.
				for (int index = 0, size = letters.length; index < size; index++) {
					
					String letter = letters[index];
					TextView letterView = createLetterView(letterMap.get(letter));
					letterLayout.addView(letterView);
				}

				letterLayout.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						//监听touch动作  
						//变换背景色  
						int y = (int) event.getY();

						//找到触摸位置所在的字母，并将列表滚动到该分组
						for (String letter : letterMap.values()) {
							// y comes from the event and is relative to letterLayout, as the
							// letter views' tops are. A letter is matched when y lies within its
							// view's top and bottom.
							TextView letterView = (TextView) v.findViewWithTag(letter);
							if (letterView.getTop() > y) {
								continue;
							}
							if (letterView.getTop() + letterView.getHeight() < y) {
								continue;
							}

							// Worked example: B is stored as 4. With no header views, 4 minus 1
							// gives 3, B's header index. With one header view, 4 plus 1 minus 1
							// gives 4.
							int itemIndex = letterPositions.get(letter);

							// 当有头部视图时，对滚动位置进行补偿
							if (listView.getHeaderViewsCount() > 0) {
								itemIndex += listView.getHeaderViewsCount();
							}
							itemIndex = itemIndex > 0 ? itemIndex - 1 : itemIndex;

							// Scrolls so that the letter's header row sits at the very top of the
							// list.
							listView.setSelectionFromTop(itemIndex, 0);

							letterHint.setText(letter);
							letterHint.setVisibility(View.VISIBLE);
							break;
						}

						//触摸样式  
						switch (event.getAction()) {  
							// The strip darkens while pressed. On up or cancel, it turns
							// transparent again and the hint is hidden. Returning true keeps the
							// following move events coming to this listener, so dragging keeps
							// scrolling the list.
							case MotionEvent.ACTION_DOWN:
								letterLayout.setBackgroundColor(Color.parseColor("#606060"));
								break;
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
								letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
								letterHint.setVisibility(View.GONE);
								break;
						}  
						return true;  
					}
				});
			}
		}

		private void setupViews() {
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
			
			contactsAdapter = new ContactsAdapter(getActivity());
			listView.setAdapter(contactsAdapter);
			
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Header rows report id 0 and are disabled, so only user rows with a positive
					// uid open the friend info screen.
					if (id > 0) {
						Intent intent = new IntentBuilder(getActivity(), FriendInfoActivity.class)
							.withFriendInfoId(id)
							.build();
						startActivity(intent);
					}
				}
			});

			// Uses the activity's loader manager with id 4641, the same id that onCreateLoader and
			// swapCursor check.
			getActivity().getSupportLoaderManager().initLoader(4641, null, this);
		}
		
		private void initServiceConnection() {
			serviceIntent = new Intent(getActivity(), WeMeetCoreService.class);
			serviceIntent.setAction("com.lorvofen.wemeet.service.msg");

			serviceConnection = new ServiceConnection() {
				// 与后台服务断开连接时调用
				@Override
				public void onServiceDisconnected(ComponentName name) {
					Logger.logInfoTag("WeMeet.IM.MyFollowContactsActivity", "called onServiceDisconnected()");
				}

				// 与后台服务建立连接时调用
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					Logger.logInfoTag("WeMeet.IM.MyFollowContactsActivity", "called ContactsActivity onServiceConnected()");
					// imService stays null until the service connects. onPause checks for null
					// before unregistering.
					imService = new RosterAdapter(MessageService.Stub.asInterface(service));
				}
			};
		}
		
		private void unbindIm() {
			try {
				// unbindService throws IllegalArgumentException when the connection is not bound.
				// The exception is caught and only logged.
				getActivity().unbindService(serviceConnection);
			} catch (IllegalArgumentException ex) {
				Logger.logErrorTag("WeMeet.IM.MyFollowContactsActivity", "Service wasn't bound!");
			}
		}
		
		private void bindIm() {
			getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			// While the fragment is not visible to the user, the menu item is left to other
			// handlers.
			if (!getUserVisibleHint()) {
				return false;
			}
			if (item.getItemId() == R.id.friend_item_remark) {
				AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				// Moves the position back by the list's header view count before indexing contacts.
				int pos = menuinfo.position - listView.getHeaderViewsCount();
				User user = (User)contacts.get(pos);
				if (user != null) {
					Intent intent = new IntentBuilder(getActivity(), ModifyRemarkActivity.class)
						.withFriendInfoId(user.getUid())
						.build();
					startActivity(intent);
				}
			}
			// Any item is reported as handled while the fragment is visible, even one other than
			// the remark item.
			return true;
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public void onPause() {
			super.onPause();
			if (imService != null) {
				imService.unregisterCallback(imMessageListener);
			}
			unbindIm();
			Logger.logInfo("---> contactsactivity-->onPause");
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle data) {
			// Any id other than 4641 gets no loader.
			if (id == 4641) {
				return new MyFollowContactsCursorLoader(id, getActivity());
			}
			return null;
		}

		public void swapCursor(Loader<Cursor> loader, Cursor cursor) {
			// Null cursors and cursors from other loaders are ignored. When the same cursor is
			// delivered again, it is not closed, but the list is still rebuilt.
			if (cursor != null && loader.getId() == 4641) {
				Cursor old = this.cursor;
				if (old != cursor) {
					this.cursor = cursor;
					if (old != null) {
						old.close();
					}
				}
				buildContactList();
			}
		}

		@Override
		public void onLoaderReset(Loader loader) {
			// Closes the cursor on reset but keeps the field pointing at it.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		/**
		 * Header rows fill only letterText. User rows fill the other four fields, and divider may
		 * be null if the layout lacks it.
		 */
		private static class ContactViewHolder {
			TextView letterText;

			ImageView avatarView;
			TextView nicknameText;
			ImageView concernIcon;
			View divider;
		}

		private class ContactsAdapter extends BaseAdapter {

			private Context context;
			private List<Object> items = new ArrayList<Object>();

			public ContactsAdapter(Context context) {
				this.context = context;
			}

			/**
			 * Copies the list, so clearing contacts in a later build does not change what the
			 * adapter shows until setItems runs again.
			 */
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
				// User rows return their uid and header rows return 0, which the click listener
				// treats as no contact.
				return this.getItemViewType(position) == 0 ? ((User) items.get(position)).getUid() : 0;
			}

			/**
			 * Header rows are disabled, so tapping them raises no item click.
			 */
			@Override
			public boolean isEnabled(int position) {
				//分组标题返回false，不触发OnItemClick事件   
                return this.getItemViewType(position) == 0 ? true : false; 
			}

			@Override
			public int getItemViewType(int position) {
				// A User is type 0. Anything else, including null, is type 1, which matches the
				// two view types reported below.
				return items.get(position) != null && items.get(position) instanceof User ? 0 : 1;
			}

			@Override
			public int getViewTypeCount() {
				return 2;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				int type = this.getItemViewType(position);

				ContactViewHolder holder = null;

				// Because there are two view types, a recycled view always comes from the same
				// type, so its holder has the fields that this branch needs.
				if (convertView == null) {
					holder = new ContactViewHolder();
					if (type == 1) {
						convertView = LayoutInflater.from(context).inflate(R.layout.meet_activity_friends_group, null);
						holder.letterText = (TextView) convertView.findViewById(R.id.wowo_letter);
					} else {
						convertView = LayoutInflater.from(context).inflate(R.layout.meet_activity_friends_item, null);
						holder.nicknameText = (TextView)convertView.findViewById(R.id.wowo_nickname);
						holder.avatarView =(ImageView) convertView.findViewById(R.id.ab_friend_background);
						holder.concernIcon = (ImageView) convertView.findViewById(R.id.juweimi_friend_double_concern);
						holder.divider = convertView.findViewById(R.id.wemeet_friend_line);
					}

					//将ConvertView与ViewHolder进行绑定  
                    //其实就相当于给convertView这个Object添加一个tag属性，这个tag属性的类型是ViewHolder  
                    convertView.setTag(holder);  
                }  
                else {  
                	//直接获取convertView的tag  
                    holder = (ContactViewHolder) convertView.getTag();  
                }
				
				//如果既不是第一行也不是最后一行  
                if(position > 0 && position < items.size() - 1){
                	//当与后一行的type值不相等时，说明当前行是组的最后一行  
                	if (type != getItemViewType(position + 1)) {
						//并且将divider隐藏  
						if (holder.divider != null) {
							// For items [A, A1, A2, B, B1], A2 is followed by a header, so its
							// divider is hidden. A1 keeps its divider, and B1, as the last row,
							// always shows it. Position 0 is left as it is.
							holder.divider.setVisibility(View.INVISIBLE);
						}
					} else {
						//否则将divider显示  
						if (holder.divider != null) {
							holder.divider.setVisibility(View.VISIBLE);
						}
					}
                }
                
                //如果是最后一行  
                if (position == items.size() - 1) {
					
                    //让divider显示出来  
                	if (holder.divider != null) {
						holder.divider.setVisibility(View.VISIBLE);
					}
				}  
				
				if (position > 0 && position < items.size() - 1) {
					if (type != getItemViewType(position + 1)) {
						if (holder.divider != null) {
							holder.divider.setVisibility(View.INVISIBLE);
						}
					} else {
						if (holder.divider != null) {
							holder.divider.setVisibility(View.VISIBLE);
						}
					}
				}
				if (position == items.size() - 1) {
					if (holder.divider != null) {
						holder.divider.setVisibility(View.VISIBLE);
					}
				}
				
				// Header rows show the letter stored under the "group" key.
				if (type == 1) {
					@SuppressWarnings("unchecked")
					Map<String, Object> group = (Map<String, Object>) items.get(position);
					holder.letterText.setText((CharSequence)group.get("group"));

				} else {
					User user = (User) contacts.get(position);
					String avatar = user.getAvatarUrl(application);
					ImageDisplayHelper.displaySampledUserHead(getActivity(), avatar, holder.avatarView);

					// 显示备注名称
					String nickname = "";
					// A remark name is shown on its own. Otherwise the nickname is used, falling
					// back to the display username, and a non-empty telephone nickname is added in
					// brackets. For example, nickname "Li" with telephone nickname "Ann" shows
					// "Li(Ann)".
					if (user.getRemarkName() != null && !user.getRemarkName().equals("")) {
						nickname = user.getRemarkName();
					} else {
						if (user.getNickname() != null && !user.getNickname().equals("")) {
							nickname = user.getNickname();
						} else if (user.getUsernameDisplay() != null) {
							nickname = user.getUsernameDisplay();
						}

						if (user.getTelephoneNickname() != null && !user.getTelephoneNickname().equals("")) {
							nickname = nickname + "(" + user.getTelephoneNickname() + ")";
						}
					}
					
					// 互相关注时显示双向关注的图标，否则隐藏
					int concern = application
							.getCoreClient()
							.getRosterStore()
							.getRosterStatus(
									application.getLoginUser().getUid(),
									user.getUid());
					// The roster status is compared with the ordinal of
					// RosterPacket.ItemType.both. Only that value shows the mutual-follow icon.
					if(concern == RosterPacket.ItemType.both.ordinal()){
						holder.concernIcon.setVisibility(View.VISIBLE);
					} else {
						holder.concernIcon.setVisibility(View.INVISIBLE);
					}
					
					holder.nicknameText.setText(nickname);
				}
				return convertView;
			}
		}
	}
}
