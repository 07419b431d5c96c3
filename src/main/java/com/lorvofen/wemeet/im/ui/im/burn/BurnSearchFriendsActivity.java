/*
 * Lets the user search their contacts and send self-destructing photo messages to the chosen
 * contact. The photos are either the album selection passed in the intent or the single photo at
 * the passed path. Each edit of the search box cleans the keyword and runs SearchTask, which
 * queries the search indexer for the logged-in user and puts a label row before the first result
 * of each result type. SearchResultAdapter draws label rows and contact rows, and tags each
 * contact row with its User. Tapping a contact opens a confirm dialog that needs a network and an
 * online chat binding. The binding is made in onResume and released in onPause. After sending, the
 * screen closes the camera and album flow and returns to the main page.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.base.ui.MainCameraF;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumPhoto;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.search.core.entity.SearchResult;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索页面
 */
public class BurnSearchFriendsActivity extends AbstractMyFragmentActivity {
	private EditText searchInput;
	private ListView resultList;
	private SearchResultAdapter resultAdapter;
	private SearchTask searchTask;
	public static Handler uiHandler = new Handler();
	private ImageView deleteButton;
	/**
	 * Holds the text from the latest edit with surrounding blanks and the characters ' " * % $ ( )
	 * removed; searchFriends receives it.
	 */
	private String keyword;
	/**搜索到的用户为空的提示*/
	private TextView noResultView;
	private AlertDialog forwardDialog;
	private View forwardDialogView;
	private SendPhotoTask sendPhotoTask;

	/**
	 * Stays null until the chat service connects; the send paths check for null before using it.
	 */
	private RosterAdapter chatManager;

	/**
	 * Created in initChatService together with serviceConnection, which onCreate runs before the
	 * first onResume binds the service.
	 */
	private Intent serviceIntent;

	/**自销毁时间*/
	private String burnTime;
	private ServiceConnection serviceConnection;
	/**
	 * Used only when selectedPhotos is null or empty; it is then sent as a single photo through
	 * SendPhotoTask.
	 */
	private String takePhotosPath;
	/**
	 * When this "dataList" extra is present and not empty, these photos are forwarded directly and
	 * the taken-photo path is ignored.
	 */
	private ArrayList<AlbumPhoto> selectedPhotos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, because the base class's onCreate looks up
		// titleView in it; titleView is used later and is not assigned in this class.
		setContentView(R.layout.meet_burn_search_activity);
		super.onCreate(savedInstanceState);
		setDragEdge(SwipeBackLayout.DragEdge.LEFT);

		searchInput = (EditText) findViewById(R.id.search_keyword);
		deleteButton = (ImageView) findViewById(R.id.delete_button);
		resultList = (ListView) findViewById(R.id.meet_query_result);
		noResultView =(TextView) findViewById(R.id.meet_no_result);
		burnTime = getIntent().getStringExtra("burn_time");
		takePhotosPath = getIntent().getStringExtra("com.lorvofen.wemeet.extra.take_photos_path");
		selectedPhotos = (ArrayList<AlbumPhoto>) getIntent().getExtras().getSerializable("dataList");
		// The order matters: initChatService must have built serviceIntent and serviceConnection
		// before onResume calls bindChatService.
		initSearchListeners();
		initResultList();
		initChatService();

	}


	private void initResultList() {
		resultAdapter = new SearchResultAdapter(this);

		resultList.setAdapter(resultAdapter);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// Only rows whose view carries a User under tag_selector open the dialog; getView
				// sets that tag only on contact rows with channel 4097 or 4098.
				if (view.getTag(R.id.tag_selector) != null
						&& view.getTag(R.id.tag_selector) instanceof User) {
					User user = (User) view.getTag(R.id.tag_selector);
					showForwardDialog(user);
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back closes the screen with no transition animation; other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, 0);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void initSearchListeners() {
		// Tapping the title closes the screen the same way the back key does.
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BurnSearchFriendsActivity.this.finish();
				overridePendingTransition(0, 0);

			}
		});

		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Hidden on every change and shown again in afterTextChanged only when the cleaned
				// keyword is not empty.
				deleteButton.setVisibility(View.GONE);
			}

			@Override
			public void afterTextChanged(Editable s) {
				keyword = searchInput.getText().toString().trim();
				// 去除 ',",*,%,$,(,) 字符
				keyword = keyword.replaceAll("['\"*%$()]", "");

				// Example: input " (%) " trims to "(%)" and strips to "", so the list is cleared
				// and no search runs.
				if (keyword.length() > 0) {
					deleteButton.setVisibility(View.VISIBLE);
					// A new listener is set on each edit; clearing the text fires afterTextChanged
					// again with an empty keyword, which empties the list.
					deleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							searchInput.setText("");
							noResultView.setVisibility(View.GONE);
						}
					});
					// A search runs on every edit that leaves a non-empty keyword.
					searchFriends(keyword);
				} else {
					noResultView.setVisibility(View.GONE);
					resultAdapter.clearItems();
					resultAdapter.notifyDataSetChanged();
				}

			}
		});
	}

	private void searchFriends(String keyword) {
		// Asks the previous search task to cancel before starting one for the new keyword.
		if (searchTask != null) {
			searchTask.cancel(true);
		}

		searchTask = new SearchTask(this);
		searchTask.execute(new Request().addParam("keyword", keyword));
	}

	private class SearchTask extends RequestDialogTask {

		public SearchTask(Context context) {
			super(context);
		}

		@Override
		protected Response sendRequest(Request r) {
			// Runs inside sendRequest and searches with the logged-in user's uid and the keyword
			// stored in the request.
			List<SearchResult> results = app.getSearchCore().newIndexer()
					.searchUsers(app.getLoginUser().getUid(), r.getStringParam("keyword"));
			// 分类结果
			List<Object> categoryResults = new ArrayList<>();
			Map<Integer, Boolean> typeList = new HashMap<>();

			for (SearchResult result : results) {

				// The map only ever stores true, so this reads as "type not seen yet". Example:
				// results of types A, A, B give [label, A1, A2, label, B1], and every label uses
				// the same string.
				if (typeList.get(result.getResultType()) == null
						|| !typeList.get(result.getResultType())) {
					CategoryItem item = new CategoryItem();
					item.setLabel(getString(R.string.meet_chat_group_contacts));
					categoryResults.add(item);
					typeList.put(result.getResultType(), true);
				}
				categoryResults.add(result);

			}

			// The mixed list of CategoryItem and SearchResult objects travels to onResponse under
			// the "result" key.
			return new Response.Builder().getResponse()
					.addParam("result", (Object) categoryResults);
		}


		@Override
		protected void onPostExecute(Object r) {
			// Hands the finished response to onResponse.
			onResponse((Response) r);
		}

		@Override
		protected void onResponse(Response r) {
			super.onResponse(r);

			List<Object> results = (List<Object>) r.getObjectParam("result");

			// A missing or empty list hides the result list and shows the no-result message
			// instead.
			if (results != null && results.size() > 0) {
				resultList.setVisibility(View.VISIBLE);
				noResultView.setVisibility(View.GONE);
				resultAdapter.setItems(results);
				resultAdapter.notifyDataSetChanged();
			} else {
				resultList.setVisibility(View.GONE);
				noResultView.setVisibility(View.VISIBLE);
				String mFormatString = getString(R.string.meet_no_search_result, searchInput.getText().toString());
				SpannableStringBuilder mSpannableStr = new SpannableStringBuilder(mFormatString);
				// The highlight starts at a fixed offset of 13 in the formatted message and spans
				// as many characters as the raw input text, not the cleaned keyword.
				int mStartIndex = 13;
				mSpannableStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.meet_new_green)), mStartIndex,
						mStartIndex + searchInput.getText().toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				noResultView.setText(mSpannableStr);

			}
		}
	}

	/**
	 * Keeps its own list; setItems copies the given entries into it, so the adapter's contents
	 * change only through setItems and clearItems.
	 */
	private class SearchResultAdapter extends BaseAdapter {
		private Context context;
		private List<Object> items = new ArrayList<>();

		public SearchResultAdapter(Context context) {
			this.context = context;
		}

		public void clearItems() {
			items.clear();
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
		public Object getItem(int i) {
			return items != null ? items.get(i) : null;
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0; clicks are resolved through the view tag, not the id.
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			boolean result = true;
			// Label rows are disabled, so the list treats them as not clickable.
			if (getItemViewType(position) == 0) {// 0 代表 group categories
				result = false;
			}

			return result;
		}

		/**
		 * Type 0 is a label or null entry, type 1 a result with channel 4097, and type 2 a result
		 * with any other channel.
		 */
		@Override
		public int getItemViewType(int position) {
			// 0 代表 group categories
			// 1 代表 result item
			int type = 1;
			if (items.get(position) == null
					|| items.get(position) instanceof CategoryItem) {
				type = 0;
			} else {
				// group or contacts
				SearchResult result = (SearchResult) items.get(position);
				if (result.getResultChannel() == 4097) {
					type = 1;
				} else {
					type = 2;
				}
			}

			return type;
		}

		@Override
		public int getViewTypeCount() {
			// Matches the three values getItemViewType returns, so recycled views are only reused
			// for rows of the same type.
			return 3;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;
			int type = getItemViewType(pos);
			// Views are inflated and their holder filled only on first use; a recycled view keeps
			// the holder made for its type.
			if (convertView == null) {
				holder = new ViewHolder();
				if (type == 0) {
					convertView = LayoutInflater.from(context).inflate(
							R.layout.meet_search_activity_category, null);

					holder.categoryNameView = (TextView) convertView
							.findViewById(R.id.meet_category_name);
					holder.categoryGroupView = (TextView) convertView
							.findViewById(R.id.meet_group_category);
					// 第一项不显示
					if(pos == 0){
						holder.categoryGroupView.setVisibility(View.GONE);
					}else{
						holder.categoryGroupView.setVisibility(View.VISIBLE);
					}

				} else if (type == 1) {
					// Types 1 and 2 inflate the same layout and fill the same holder fields.
					convertView = LayoutInflater.from(context).inflate(
							R.layout.meet_search_activity_contact_item, null);
					holder.nicknameView = (TextView) convertView
							.findViewById(R.id.meet_contact_nickname);
					holder.trueNameView = (TextView)convertView
							.findViewById(R.id.meet_contact_truename);
					holder.avatarView = (ImageView) convertView
							.findViewById(R.id.meet_contact_avatar);
					// 分割线
					holder.lineView = convertView.findViewById(R.id.wemeet_friend_line_one);
					holder.remarkLayout = (LinearLayout) convertView.findViewById(R.id.meet_remark_name);
				} else if (type == 2) {
					convertView = LayoutInflater.from(context).inflate(
							R.layout.meet_search_activity_contact_item, null);
					holder.nicknameView = (TextView) convertView
							.findViewById(R.id.meet_contact_nickname);
					holder.trueNameView = (TextView)convertView
							.findViewById(R.id.meet_contact_truename);
					holder.avatarView = (ImageView) convertView
							.findViewById(R.id.meet_contact_avatar);
					// 分割线
					holder.lineView = convertView.findViewById(R.id.wemeet_friend_line_one);
					holder.remarkLayout = (LinearLayout) convertView.findViewById(R.id.meet_remark_name);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Label rows only get their text; result rows are bound by channel, and rows with a
			// channel other than 4097 or 4098 get no binding and no User tag.
			if (getItem(pos) instanceof CategoryItem) {
				CategoryItem item = (CategoryItem) getItem(pos);
				if (item != null && holder.categoryNameView != null) {
					holder.categoryNameView.setText(item.getLabel());
				}

			} else {
				SearchResult result = (SearchResult) getItem(pos);
				// A null entry is returned as it stands, with no binding.
				if (result == null) {
					return convertView;
				}
				if (result.getResultChannel() == 4097) {
					// fill contact elements
					User user = result.getResultUser();
					bindResultItem(result, user, holder);

					ImageDisplayHelper.displayUserHead(
							BurnSearchFriendsActivity.this,
							user.getAvatarUrl(app), holder.avatarView);

					// 分割线的显示
					if(pos>0) {
						// The divider shows only when the next row has the same type. Example: in
						// [label, c1, c2, label, c3], c1 shows its divider and c2 hides it because
						// a label follows. The first and last rows leave it unchanged.
						if (pos < items.size() - 1) {
							if(type != getItemViewType(pos + 1)){
								if(holder.lineView != null) {
									holder.lineView.setVisibility(View.INVISIBLE);
								}
							}else{
								if(holder.lineView != null) {
									holder.lineView.setVisibility(View.VISIBLE);
								}
							}
						}
					}

					// Read back by the item click listener to open the confirm dialog for this
					// user.
					convertView.setTag(R.id.tag_selector, user);
				} else if (result.getResultChannel() == 4098) {
					User user = result.getResultUser();
					ImageDisplayHelper.displayUserHead(
							BurnSearchFriendsActivity.this,
							user.getAvatarUrl(app), holder.avatarView);
					bindResultItem(result, user, holder);

					// 分割线的显示
					if(pos>0) {
						if (pos < items.size() - 1) {
							if(type != getItemViewType(pos + 1)){
								if(holder.lineView != null) {
									holder.lineView.setVisibility(View.INVISIBLE);
								}
							}else{
								if(holder.lineView != null) {
									holder.lineView.setVisibility(View.VISIBLE);
								}
							}
						}
					}

					convertView.setTag(R.id.tag_selector, user);
				}
			}

			return convertView;
		}
	}

	/**
	 * Label rows fill only the category fields and contact rows only the contact fields; the rest
	 * stay null, which is why getView null-checks categoryNameView and lineView.
	 */
	private static class ViewHolder {
		ImageView avatarView;
		TextView nicknameView;
		TextView categoryNameView;
		TextView categoryGroupView;
		TextView trueNameView;
		// 分割线
		View lineView;
		LinearLayout remarkLayout;
	}

	/**
	 * Marks a label row; its class, not its label, makes getItemViewType return 0.
	 */
	private static class CategoryItem {
		private String label;

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}
	}

	/**
	 * 绑定搜索结果中联系人的视图元素
	 *
	 * @param result
	 *            搜索结果对象
	 * @param user
	 *            用户信息对象
	 * @param holder
	 *            视图元素 holder
	 */
	private void bindResultItem(SearchResult result, User user, ViewHolder holder) {
		// The display name is the main line. The nickname appears as a second line only when a
		// non-empty remark name exists, and the first occurrence of the match text is coloured
		// green in each.
		String title = User.getDisplayName(user);
		int matchIndex = 0;
		/*不同的搜索结果显示对应的备注与名片*/
		if(!"".equals(user.getRemarkName()) && user.getRemarkName() != null) {
			holder.trueNameView.setVisibility(View.VISIBLE);
			holder.remarkLayout.setVisibility(View.VISIBLE);
			String nickName = user.getNickname();
			// Example: nickname "Alice Wang" with match "Wang" gives index 6, so characters 6 to
			// 10 are coloured. With no match, the remark layout is hidden but the plain nickname
			// is still set.
			if ((matchIndex = nickName.indexOf(result.getMatchDoc())) != -1) {
				SpannableStringBuilder spannable = new SpannableStringBuilder(nickName);
				spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.meet_new_green)), matchIndex,
						matchIndex + result.getMatchDoc().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.trueNameView.setText(spannable);
			} else {
				holder.remarkLayout.setVisibility(View.GONE);
				holder.trueNameView.setText(user.getNickname());
			}
		}else{
			holder.trueNameView.setVisibility(View.GONE);
			holder.remarkLayout.setVisibility(View.GONE);
		}
		ImageDisplayHelper.displayUserHead(
				BurnSearchFriendsActivity.this, user.getAvatarUrl(app),
				holder.avatarView);
		// Highlights only the first occurrence of the match text in the display name; with no
		// occurrence, the name is shown uncoloured.
		if ((matchIndex = title.indexOf(result.getMatchDoc())) != -1) {
			SpannableStringBuilder spannable = new SpannableStringBuilder(User.getDisplayName(user));
			spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.meet_new_green)), matchIndex,
					matchIndex + result.getMatchDoc().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.nicknameView.setText(spannable);
		} else {
			holder.nicknameView.setText(User.getDisplayName(user));
		}
	}

	public void showForwardDialog(User user) {
		// A new dialog and view are built on every tap and stored in the fields, replacing the
		// previous ones.
		forwardDialogView = LayoutInflater.from(this).inflate(
				R.layout.meet_dialog_message_forward_confirm, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		forwardDialog = builder.setView(forwardDialogView).create();
		forwardDialog.show();
		forwardDialog.setCanceledOnTouchOutside(false);
		TextView usernameView = (TextView) forwardDialogView
				.findViewById(R.id.wemeet_forward_username);
		TextView cancelView = (TextView) forwardDialogView
				.findViewById(R.id.wemeet_msg_cancel);
		TextView sendView = (TextView) forwardDialogView
				.findViewById(R.id.wemeet_msg_send);
		usernameView.setText(user.getNickname());
		setForwardDialogListeners(forwardDialog, cancelView, sendView, user);
	}
	private void setForwardDialogListeners(final AlertDialog dialog,
										   TextView cancelView, TextView sendView, final User user) {

		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		sendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes first. The network check and the online check on chatManager
				// then both end with the same network-error toast when they fail.
				dialog.dismiss();
				if (NetUtils.isNetworkAvailable(BurnSearchFriendsActivity.this)) {
					if (chatManager == null || !chatManager.isOnline()) {
						CachedToast.showToastText(BurnSearchFriendsActivity.this,
								getString(R.string.meet_net_error), Toast.LENGTH_SHORT).show();
						return;
					}
					// Cancels an earlier single-photo send that is still running before starting a
					// new send.
					if(sendPhotoTask != null) {
						sendPhotoTask.cancel(true);
					}
					long user_gid = user.getUid();
					// Album photos are forwarded at once, then the screen returns to the main
					// page.
					if(selectedPhotos != null&& selectedPhotos.size() > 0){
						AlbumPhoto[] selectedArray = new AlbumPhoto[selectedPhotos
								.size()];

						forwardPhotos(selectedPhotos.toArray(selectedArray), user_gid);
						returnToMainScreen();
					}else{
						// With no album selection, the taken photo goes through SendPhotoTask,
						// which returns to the main page in its onResponse.
						sendPhotoTask = new SendPhotoTask(BurnSearchFriendsActivity.this);
						sendPhotoTask.execute(new Request().addParam("save_file", takePhotosPath)
								.addParam("mChatWith", user_gid));
					}
				} else {
					CachedToast
							.showToastText(
									BurnSearchFriendsActivity.this,
									getString(R.string.meet_net_error),
									Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Makes a thumbnail of the taken photo in sendRequest, then forwards the photo pair and
	 * returns to the main page.
	 */
	private class SendPhotoTask extends RequestDialogTask {

		public SendPhotoTask(Context context) {
			super(context);
			setMessage(getString(R.string.meet_send_photo_msg));
			// The progress dialog is shown at start only if this window is active at construction
			// time.
			setShowOnStart(getWindow().isActive());
		}

		@Override
		protected Response sendRequest(Request r) {
			// Reads the keys set when the task was started from the send button.
			long user_gid = r.getLongParam("mChatWith");
			String save_file = r.getStringParam("save_file");
			String save_thumb_file = ImageUtils.createThumbnail(save_file,
					200, 200, 90);
			// When no thumbnail path comes back, the original file serves as its own thumbnail.
			if (save_thumb_file == null || "".equals(save_thumb_file)) {
				save_thumb_file = save_file;
			}
			return new Response.Builder().getResponse()
					.addParam("save_file", save_file)
					.addParam("save_thumb_file", save_thumb_file)
					.addParam("user_gid", (Object) user_gid);
		}

		@Override
		protected void onPostExecute(Object r) {
			onResponse((Response) r);
		}

		@Override
		protected void onResponse(final Response r) {
			super.onResponse(r);
			final long user_gid = r.getLongParam("user_gid");
			// 延迟发送图片
			BurnToRecentContactsActivity.mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					forwardPhotos(
							new AlbumPhoto[] { new AlbumPhoto(
									r.getStringParam("save_thumb_file"),
									r.getStringParam("save_file")) },
							user_gid);
				}
			}, 100);
			returnToMainScreen();

		}
	}
	/**
	 * Thin entry point used by both send paths; it delegates to sendPhotosToChat.
	 */
	public void forwardPhotos(AlbumPhoto[] photoArray, long user_gid) {
		sendPhotosToChat(photoArray, user_gid);

	}
	/**
	 * Only builds the intent and the connection; binding happens in onResume.
	 */
	protected void initChatService() {
		Logger.logInfoTag("BurnSearchFriendsActivity", "called Chat startXMPPService()");
		serviceIntent = new Intent(this, WeMeetCoreService.class);
		serviceIntent.setAction("com.lorvofen.wemeet.service.msg");

		this.serviceConnection  = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				Logger.logInfoTag("BurnSearchFriendsActivity", "called chat onServiceConnected()");
				// Wraps the service binder for sending. onServiceDisconnected only logs, so this
				// reference is not cleared when the service drops.
				chatManager = new RosterAdapter(MessageService.Stub.asInterface(binder));

			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.logInfoTag("BurnSearchFriendsActivity","called onServiceDisconnected()");

			}
		};
	}
	protected void unbindChatService(){
		try {
			// Catching the exception lets onPause go on when the connection is not registered.
			unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			Logger.logErrorTag("BurnSearchFriendsActivity", "Service wasn't bound!");
		}

	}

	protected void bindChatService(){
		bindService(
				serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	@Override
	public void onPause() {
		super.onPause();

		// The service is unbound on every pause and bound again on every resume. A running
		// single-photo send is cancelled here too.
		unbindChatService();

		if (sendPhotoTask != null) {
			sendPhotoTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		bindChatService();
	}

	private void sendPhotosToChat(AlbumPhoto[] photoArray, long user_gid) {
		// Does nothing when the array or chatManager is null; when offline it shows the
		// network-error toast and sends nothing.
		if (photoArray != null && chatManager != null) {
			if (!chatManager.isOnline()) {
				CachedToast.showToastResId(this,
						R.string.meet_net_error, Toast.LENGTH_SHORT)
						.show();
			} else {
				String[] photoPaths = new String[photoArray.length];
				int i = 0;
				for (AlbumPhoto photo : photoArray) {
					// Each entry is "thumb:origin". Example: thumb "/a/t.jpg" and origin
					// "/a/o.jpg" give "/a/t.jpg:/a/o.jpg".
					photoPaths[i] = photo.getThumbPath() + ":"
							+ photo.getOriginPath();
					i++;
				}
				// burnTime comes from the "burn_time" extra; Integer.valueOf throws
				// NumberFormatException if it is null or not a number.
				chatManager.sendBurnPhotoMessage(user_gid, photoPaths,
						Integer.valueOf(burnTime));
			}
		}
	}
	private void returnToMainScreen() {
		Intent intent = new IntentHelper.IntentBuilder(this,
				MainActivity.class).withSelectedMainPage(0).build();
		// Finishes the camera, album and contact-picking screens of the flow before opening the
		// main activity on page 0 with CLEAR_TOP, then closes this screen.
		this.app
				.getActivityStack()
				.finishActivities(MainCameraF.class, CameraPhotoShowActivity.class,
						BurnAlbumChooserActivity.class, BurnToRecentContactsActivity.class, BurnToContactsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
		finish();
	}
}
