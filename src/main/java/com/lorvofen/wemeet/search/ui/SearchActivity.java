/*
 * Search screen where each edit of the keyword box cleans the text and, if anything is left,
 * starts a background SearchTask that replaces any earlier one. The task queries the search core
 * for the logged-in user and puts a CategoryItem header before the first hit of each result type.
 * onResponse gives that mixed list to ResultAdapter or shows a no-result message. The adapter
 * picks one of five row layouts from the item kind and channel, highlights the matched text in
 * green, and tags each row with its User or Group. The click listener reads that tag to open the
 * matching chat screen and close this one.
 */
package com.lorvofen.wemeet.search.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.im.chat.ChatActivity;
import com.lorvofen.wemeet.im.ui.im.chat.GroupChatActivity;
import com.lorvofen.wemeet.im.ui.im.chat.TalkChatActivity;
import com.lorvofen.wemeet.im.util.AvatarDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.search.core.entity.SearchResult;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends AbstractMyFragmentActivity {
	private EditText keywordInput; //关键字
	private ImageView clearButton; //清空搜索内容
	private ListView resultList;   //搜索列表
	private TextView emptyView;    //无结果提示

	private SearchTask searchTask;
	private ResultAdapter resultAdapter;

	private String keyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate. setupListeners then dereferences titleView,
		// which is inherited and not assigned in this class.
		setContentView(R.layout.meet_search_activity);
		super.onCreate(savedInstanceState);
		this.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
		this.keywordInput = (EditText) findViewById(R.id.search_keyword);
		this.clearButton = (ImageView)findViewById(R.id.delete_button);
		this.resultList = (ListView) findViewById(R.id.meet_query_result);
		this.emptyView = (TextView)findViewById(R.id.meet_no_result);
		// Listeners are attached before the adapter exists. afterTextChanged uses resultAdapter,
		// so this relies on no text change firing before setupResultList runs.
		setupListeners();
		setupResultList();
	}

	/**
	 * 设置列表处理事件
	 */
	private void setupResultList(){
		resultAdapter = new ResultAdapter(this);
		resultList.setAdapter(resultAdapter);
		// Each bound row carries its User or Group under tag_selector, set in getView. Every
		// branch that opens a chat also calls finish, so the search screen does not stay on the
		// back stack.
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header rows never get a tag_selector value and are also disabled in isEnabled,
				// so a click on them does nothing.
				if (view.getTag(R.id.tag_selector) == null) {
					return;
				}
				if (view.getTag(R.id.tag_selector) instanceof User) {
					User searchUser = ((User) (view.getTag(R.id.tag_selector)));
					Intent intent = new IntentBuilder(SearchActivity.this, ChatActivity.class)
							.withChatId(searchUser.getUid()).build();
					intent.setData(Uri.parse(String.valueOf(searchUser.getUid())));
					startActivity(intent);
					finish();
				}else if(view.getTag(R.id.tag_selector) instanceof Group){
					Group meetGroup = ((Group) (view.getTag(R.id.tag_selector)));
					// A group of type 2 opens TalkChatActivity. Every other type opens
					// GroupChatActivity, and the intent carries group type 2 in that case too.
					if(meetGroup.getType() == 2){
						Intent intent = new IntentBuilder(SearchActivity.this, TalkChatActivity.class)
								.withGroupChatId(meetGroup.getGid()).build();
						intent.setData(Uri.parse(String.valueOf(meetGroup.getGid())));
						startActivity(intent);
						finish();
					}else {
						Intent intent = new IntentBuilder(SearchActivity.this, GroupChatActivity.class)
								.withGroupChatId(meetGroup.getGid()).withGroupType(2).build();
						intent.setData(Uri.parse(String.valueOf(meetGroup.getGid())));
						startActivity(intent);
						finish();
					}
				}
			}
		});
	}

	/**
	 * The back key closes the screen with no transition animation and returns false. All other
	 * keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = false;
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(0, 0);
		}else{
			retVal = super.onKeyDown(keyCode, event);
		}

		return retVal;
	}

	/**
	 * 设置页面事件监听
	 */
	private void setupListeners() {

		// Tapping the title closes the screen the same way the back key does.
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(0, 0);
			}
		});

		keywordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button is hidden on every change. afterTextChanged shows it again only
				// when the cleaned keyword is not empty.
				clearButton.setVisibility(View.GONE);
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The text is trimmed first and then stripped of the characters ' " * % $ ( ). For
				// example, "( li" trims to "( li", and removing "(" leaves " li" with a leading
				// space, which is searched as is.
				keyword = keywordInput.getText().toString().trim();
				keyword = keyword.replaceAll("['\"*%$()]", "");
				if (keyword.length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
					// A new click listener replaces the old one on each change. Setting the text
					// to "" fires this watcher again with an empty keyword, which clears the list.
					clearButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							keywordInput.setText("");
							emptyView.setVisibility(View.GONE);
						}
					});
					// The search uses the cleaned keyword, while the no-result message in
					// onResponse shows the raw input text.
					runSearch(keyword);
				}
				else {
					emptyView.setVisibility(View.GONE);
					resultAdapter.clearItems();
					resultAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * 启动匹配线程
	 * @param keyword
	 */
	private void runSearch(String keyword){
		// Any earlier task is cancelled with interruption allowed. A new task is then created for
		// each keyword and run with it as the "keyword" request parameter.
		if (searchTask != null) {
			searchTask.cancel(true);
		}
		searchTask = new SearchTask(this);
		searchTask.execute(new Request().addParam("keyword", keyword));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs the index search off the user interface. onPostExecute casts the result to Response and
	 * passes it to onResponse to update the list.
	 */
	private class SearchTask extends RequestDialogTask {

		@Override
		protected void onPostExecute(Object response) {
			onResponse((Response) response);
		}

		public SearchTask(Context context) {
			super(context);
		}


		@Override
		protected Response sendRequest(Request params) {

			// The search is scoped to the logged-in user's uid and returns SearchResult entries in
			// the order the indexer gives them.
			List<SearchResult> resultList = app.getSearchCore().newIndexer()
					.searchAll(app.getLoginUser().getUid(), params.getStringParam("keyword"));
			List newResuList = new ArrayList();
			// Records which result types already have a header. A type gets a header only at its
			// first result, so if its results are not adjacent, the later ones get no second
			// header.
			Map<Integer, Boolean> utilResult = new HashMap<Integer, Boolean>();
			// 每种结果类型前插入一个分类标题
			for(SearchResult re : resultList){
				if(utilResult.get(re.getResultType()) == null ||
						!utilResult.get(re.getResultType())){
					CategoryItem categoryItem = new CategoryItem();
					// The header text depends on the channel. 4097 and 4098 get the group-contacts
					// string, 8195 gets an empty string (getView then hides the header's views),
					// and 8196 gets the talk string. Any other channel leaves the text unset. For
					// example, hits [A on 4097, A on 4097, B on 8196] become [header, A, A,
					// header, B].
					if(re.getResultChannel() != 4097 && re.getResultChannel() != 4098){
						if(re.getResultChannel() == 8195){
							categoryItem.setText("");
						}else if(re.getResultChannel() == 8196){
							categoryItem.setText(getString(R.string.meet_chat_talk));
						}
					}else{
						categoryItem.setText(getString(R.string.meet_chat_group_contacts));
					}
					newResuList.add(categoryItem);
					utilResult.put(re.getResultType(), true);
				}
				newResuList.add(re);
			}
			// The built list, headers included, goes back as the "result" parameter that
			// onResponse reads.
			return new Response.Builder().getResponse().addParam("result",
					newResuList);
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			List<Object> items = (List<Object>) response.getObjectParam("result");
			// A null or empty list hides the list view and shows the no-result message instead.
			if (items != null && items.size() > 0){
				resultList.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				resultAdapter.setItems(items);
				resultAdapter.notifyDataSetChanged();
			} else {
				resultList.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				// The message is built from the raw input text. The green span starts at the fixed
				// offset 13 and runs for the input's length, so the formatted string must place
				// the keyword at index 13. With input "li", characters 13 to 15 turn green.
				String searchRes = getString(R.string.meet_no_search_result, keywordInput.getText().toString());
				SpannableStringBuilder style = new SpannableStringBuilder(searchRes);
				style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.meet_new_green)), 13, 13 + keywordInput.getText().toString().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				emptyView.setText(style);
			}
		}
	}

	/**
	 * 绑定单个User信息
	 * @param user
	 * @param holder
	 */
	private void bindUserItem(SearchResult searchResult,User user, ViewHolder holder) {
		// When the user has a non-empty remark name, the true-name line shows the nickname,
		// highlighted where the matched text occurs in it. If there is no match, the remark layout
		// is hidden but the nickname text is still set. Without a remark name, both are hidden.
		String displayName = User.getDisplayName(user);
		if (!"".equals(user.getRemarkName()) && user.getRemarkName() != null) {
			holder.trueNameView.setVisibility(View.VISIBLE);
			holder.remarkNameLayout.setVisibility(View.VISIBLE);
			String displayTrueName = user.getNickname();

			int nicknameStartPosition = displayTrueName.indexOf(searchResult.getMatchDoc());
			if(nicknameStartPosition != -1){
				SpannableStringBuilder style = new SpannableStringBuilder(displayTrueName);
				style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.meet_new_green)),nicknameStartPosition, nicknameStartPosition+searchResult.getMatchDoc().toString().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.trueNameView.setText(style);
			}else {
				holder.remarkNameLayout.setVisibility(View.GONE);
				holder.trueNameView.setText(user.getNickname());
			}

		} else {
			holder.trueNameView.setVisibility(View.GONE);
			holder.remarkNameLayout.setVisibility(View.GONE);
		}
		ImageDisplayHelper.displayUserHead(this, user.getAvatarUrl(app),
				holder.contactAvatarView);

		// The highlight covers the first occurrence of the matched text in the display name. For
		// display name "Zhang Wei" and match "Wei", indexOf gives 6, so characters 6 to 9 turn
		// green.
		int matchStartIndex = displayName.indexOf(searchResult.getMatchDoc());
		if(matchStartIndex != -1){
			SpannableStringBuilder style = new SpannableStringBuilder(User.getDisplayName(user));
			style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.meet_new_green)),matchStartIndex, matchStartIndex+searchResult.getMatchDoc().toString().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.nicknameView.setText(style);
		}else {
			holder.nicknameView.setText(User.getDisplayName(user));
		}
	}

	/**
	 * Loads the group avatar, then highlights the first occurrence of the matched text in the
	 * group name. If the text is not found, the name is shown plain.
	 */
	private void bindGroupItem(SearchResult searchResult,Group group, ViewHolder holder){
		String groupName = group.getName();
		ImageDisplayHelper.displayUserHead(this, group.getAvatarUrl(app),
				holder.groupAvatarView);

		int matchStartIndex = groupName.indexOf(searchResult.getMatchDoc());
		if(matchStartIndex != -1){
			SpannableStringBuilder style = new SpannableStringBuilder(group.getName());
			style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.meet_new_green)),matchStartIndex, matchStartIndex+searchResult.getMatchDoc().toString().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.groupNameView.setText(style);
		}else {
			holder.groupNameView.setText(group.getName());
		}
	}

	/**
	 * A header row in the result list. Its text is the category label, and an empty string tells
	 * getView to hide the header's views.
	 */
	private static class CategoryItem {
		private String text;

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

	}

	/**
	 * Backs the result list with a mixed list of CategoryItem headers and SearchResult rows that
	 * the adapter owns. The view type of each position drives both the layout chosen and whether
	 * the row can be clicked.
	 */
	private class ResultAdapter extends BaseAdapter {
		private List<Object> items = new ArrayList<Object>();
		private Context context;

		public ResultAdapter(Context context) {
			this.context = context;
		}

		public void clearItems() {
			items.clear();
		}

		/**
		 * Copies the given items into the adapter's own list, so later changes to the caller's
		 * list do not reach the adapter.
		 */
		public void setItems(List<Object> result) {
			this.items.clear();
			items.addAll(result);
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
		 * Every row reports id 0. The click listener uses the view's tag, not this id.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Header rows (view type 0) are disabled, so the list does not treat them as clickable
		 * items.
		 */
		@Override
		public boolean isEnabled(int position) {
			if(getItemViewType(position) == 0){
				return false;
			}
			return true;
		}

		/**
		 * Null and CategoryItem items are type 0. Channel 4097 maps to 1, 4098 to 2 and 8196 to 4.
		 * Every other channel, including 8195, maps to 3.
		 */
		@Override
		public int getItemViewType(int position) {
			if(items.get(position) == null || items.get(position) instanceof CategoryItem){
				return 0;
			}
			SearchResult re = (SearchResult)items.get(position);
			if(re.getResultChannel() == 4097){
				return 1;
			}else if(re.getResultChannel() == 4098){
				return 2;
			}else if(re.getResultChannel() == 8196){
				return 4;
			}else {
				return 3;
			}
		}

		/**
		 * Must cover view types 0 to 4 returned above, so the list only recycles a row into a
		 * position of the same type.
		 */
		@Override
		public int getViewTypeCount() {
			return 5;
		}

		/**
		 * A new row inflates the layout for its view type and stores a ViewHolder as its plain
		 * tag. A recycled row reuses that holder. The bound entity is stored separately under
		 * tag_selector, so both tags coexist on the same view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				if(viewType == 0){
					convertView = LayoutInflater.from(context).inflate(
							R.layout.meet_search_activity_category, null);
					holder.categoryNameView = (TextView) convertView.findViewById(R.id.meet_category_name);
					holder.groupCategoryView = (TextView) convertView.findViewById(R.id.meet_group_category);
					// The upper divider of a header is hidden only when the header is inflated at
					// position 0. A recycled header keeps whatever visibility it had before.
					if(position == 0){
						holder.groupCategoryView.setVisibility(View.GONE);
					}else{
						holder.groupCategoryView.setVisibility(View.VISIBLE);
					}
				}else if(viewType == 1){
					// Types 1 and 2 use the same contact layout and fill the same holder fields.
					convertView = LayoutInflater.from(context).inflate(
							R.layout.meet_search_activity_contact_item, null);
					holder.nicknameView = (TextView) convertView.findViewById(R.id.meet_contact_nickname);
					holder.trueNameView = (TextView) convertView.findViewById(R.id.meet_contact_truename);
					holder.contactAvatarView = (ImageView) convertView.findViewById(R.id.meet_contact_avatar);
					holder.friendLineView = convertView.findViewById(R.id.wemeet_friend_line_one);
					holder.remarkNameLayout = (LinearLayout)convertView.findViewById(R.id.meet_remark_name);
				}else if(viewType == 2){
					convertView = LayoutInflater.from(context).inflate(
							R.layout.meet_search_activity_contact_item, null);
					holder.nicknameView = (TextView) convertView.findViewById(R.id.meet_contact_nickname);
					holder.trueNameView = (TextView) convertView.findViewById(R.id.meet_contact_truename);
					holder.contactAvatarView = (ImageView) convertView.findViewById(R.id.meet_contact_avatar);
					holder.friendLineView = convertView.findViewById(R.id.wemeet_friend_line_one);
					holder.remarkNameLayout = (LinearLayout)convertView.findViewById(R.id.meet_remark_name);
				}else if(viewType == 3){
					convertView = LayoutInflater.from(context).inflate(
							R.layout.meet_search_activity_group_item, null);
					holder.groupNameView = (TextView)convertView.findViewById(R.id.meet_group_name);
					holder.groupAvatarView = (ImageView)convertView.findViewById(R.id.meet_group_avatar);
					holder.groupLineView = convertView.findViewById(R.id.wemeet_group_line_one);
					// Rows of type 3 have their name, avatar and divider set to GONE when
					// inflated, and nothing later makes them visible again.
					holder.groupNameView.setVisibility(View.GONE);
					holder.groupAvatarView.setVisibility(View.GONE);
					holder.groupLineView.setVisibility(View.GONE);
				}else  if(viewType == 4){
					convertView = LayoutInflater.from(context).inflate(
							R.layout.meet_search_activity_group_item, null);
					holder.groupNameView = (TextView)convertView.findViewById(R.id.meet_group_name);
					holder.groupAvatarView = (ImageView)convertView.findViewById(R.id.meet_group_avatar);
					holder.groupLineView = convertView.findViewById(R.id.wemeet_group_line_one);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Only header layouts set categoryNameView, so the null check ties the binding to the
			// header holder.
			if(getItem(position) instanceof CategoryItem){
				CategoryItem item = (CategoryItem)getItem(position);
				if (item != null) {
					if(holder.categoryNameView != null){
						// An empty header text hides both the label and the upper divider, which
						// is how channel-8195 headers disappear.
						if(!item.getText().equals("")){
							holder.categoryNameView.setVisibility(View.VISIBLE);
							holder.categoryNameView.setText((item).getText());
						}else {
							holder.categoryNameView.setVisibility(View.GONE);
							holder.groupCategoryView.setVisibility(View.GONE);
						}
					}
				}
			}else{
				SearchResult searchResult = (SearchResult) getItem(position);
				if (searchResult != null) {
					// Binding must set the tag_selector tag on every row, because a recycled view
					// would otherwise keep the entity of the row it showed before.
					if(searchResult.getResultChannel() == 4097){
						User contact = searchResult.getResultUser();
						bindUserItem(searchResult, contact, holder);
						ImageDisplayHelper.displayUserHead(SearchActivity.this, contact.getAvatarUrl(app),
								holder.contactAvatarView);
						// The divider is hidden when the next row has a different view type, such
						// as a header, and shown otherwise. The first and last positions skip this
						// step and keep the divider state of a recycled view.
						if(position > 0 && position < items.size()-1 ){
							if(viewType != getItemViewType(position+1)){
								if (holder.friendLineView != null) {
									holder.friendLineView.setVisibility(View.INVISIBLE);
								}
							}else {
								if (holder.friendLineView != null) {
									holder.friendLineView.setVisibility(View.VISIBLE);
								}
							}

						}
						// The click listener reads this tag to open the chat with this contact.
						convertView.setTag(R.id.tag_selector, contact);
					}else if(searchResult.getResultChannel() == 4098){
						User contact = searchResult.getResultUser();
						ImageDisplayHelper.displayUserHead(SearchActivity.this, contact.getAvatarUrl(app),
								holder.contactAvatarView);
						bindUserItem(searchResult, contact, holder);
						if(position > 0 && position < items.size()-1 ){
							if(viewType != getItemViewType(position+1)){
								if (holder.friendLineView != null) {
									holder.friendLineView.setVisibility(View.INVISIBLE);
								}
							}else {
								if (holder.friendLineView != null) {
									holder.friendLineView.setVisibility(View.VISIBLE);
								}
							}
						}
						convertView.setTag(R.id.tag_selector, contact);
					}else {
						// Every channel other than 4097 and 4098 is bound as a group. Group type 0
						// gets a plain avatar and any other type a rounded one, drawn after
						// bindGroupItem has already loaded the avatar once.
						Group group = searchResult.getResultGroup();
						bindGroupItem(searchResult,group, holder);
						if(group.getType() == 0){
							AvatarDisplayHelper.displayUserHead(SearchActivity.this, group.getAvatarUrl(app),
									holder.groupAvatarView);
						}else {
							AvatarDisplayHelper.displayRoundedUserHead(SearchActivity.this, group.getAvatarUrl(app),
									holder.groupAvatarView);
						}
						if(position > 0 && position < items.size()-1 ){
							if(viewType != getItemViewType(position+1)){
								if (holder.groupLineView != null) {
									holder.groupLineView.setVisibility(View.INVISIBLE);
								}
							}else {
								if (holder.groupLineView != null) {
									holder.groupLineView.setVisibility(View.VISIBLE);
								}
							}
						}
						convertView.setTag(R.id.tag_selector,group);
					}
				}
			}

			return convertView;
		}
	}


	/**
	 * Caches the child views of one row. Each layout fills only its own fields and leaves the rest
	 * null, which is why the binding code checks views such as the divider lines for null.
	 */
	private static class ViewHolder {
		View friendLineView;
		View groupLineView;
		ImageView contactAvatarView;
		ImageView groupAvatarView;
		TextView nicknameView;   //昵称
		LinearLayout remarkNameLayout;
		TextView trueNameView;    //真实姓名
		TextView groupNameView;
		TextView categoryNameView;
		TextView groupCategoryView;
	}


}
