/*
 * Shows the logged-in user's followers in a list that supports pull-to-refresh and loads them page
 * by page through FansApi. onCreate starts the first load. The pull-down listener reloads from
 * startOffset, and the pull-up listener requests the next page from nextStart. Each task fetches
 * its page in sendRequest and passes the result to onResponse, which calls appendFans. appendFans
 * merges the page into the shared fans list according to requestMode, copies the list into the
 * adapter, moves nextStart to the list size, and posts a delayed handler message that matches
 * requestMode. Responses that carry followers also store the follower count in SharedPreferences
 * under "fanscounts".
 */
package com.lorvofen.wemeet.im.ui.im;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.account.FriendInfoActivity;
import com.lorvofen.wemeet.base.ui.account.SearchFriendAddActivity;
import com.lorvofen.wemeet.im.core.api.FansApi;
import com.lorvofen.wemeet.im.core.entity.meet.Fans;
import com.lorvofen.wemeet.im.core.entity.meet.FansUser;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.lorvofen.wemeet.widget.xlistview.PullDownListener;
import com.lorvofen.wemeet.widget.xlistview.PullUpListener;
import com.lorvofen.wemeet.widget.xlistview.XListView;
import com.lorvofen.wemeet.widget.xlistview.XListView.XListViewCallback;

import java.util.ArrayList;
import java.util.List;

public class MyFansActivity extends AbstractMyActivity {

	private XListView fansList;
	private FansAdapter adapter;
	private RefreshFansTask loadTask;
	private LoadMoreFansTask loadMoreTask;
	private TextView titleBackView;
	/**
	 * This is the single list that both tasks write into. appendFans clears it only in refresh
	 * mode (requestMode 1), and the adapter holds its own copy.
	 */
	public List<FansUser> fans = new ArrayList<FansUser>();
	// 0: 首次加载, 1: 下拉刷新, 2: 加载更多
	private int requestMode = 0;

	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	/**
	 * Nothing changes startOffset, so the first load and every pull-down refresh request the page
	 * beginning at the first follower.
	 */
	private long startOffset = 0;
	private long pageSize = 30;
	/**
	 * nextStart starts at pageSize (30) and is then set to fans.size() after each append. For
	 * example, after 30 rows the next load-more sends start=30 and size=30, and after a further 12
	 * rows it sends start=42.
	 */
	private long nextStart = pageSize;
	
	/**
	 * The message codes match the requestMode values. Code 0 only redraws the list. Code 1 also
	 * stops the pull-down header, stamps it with the current time and attaches loadMoreListener
	 * again. Code 2 stops the load-more footer.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				adapter.notifyDataSetChanged();
				break;

			case 1:
				adapter.notifyDataSetChanged();
				fansList.stopRefresh(CommonUtils.getNowShortDateTime());
				fansList.setPullUpListener(loadMoreListener);
				break;

			case 2:
				adapter.notifyDataSetChanged();
				fansList.stopLoadMore();
				break;
			}
		}
	};

	// 单击显示好友信息
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 粉丝的both为1表示既是粉丝，又是关注用户，显示好友信息；否则显示添加好友信息。
			FansUser fansUser = (FansUser) view.getTag(R.id.meet_fans_count);
			String both = fansUser.getBoth();
			if (both.equals("1")) {
				// id comes from FansAdapter.getItemId, so it is the follower's uid in both
				// branches.
				Intent intent = new IntentBuilder(MyFansActivity.this,
						FriendInfoActivity.class).withFriendInfoId(id)
						.build();
				startActivity(intent);
			} else {
				Intent intent = new IntentBuilder(MyFansActivity.this,
						SearchFriendAddActivity.class).withFriendInfoId(id)
						.build();
				startActivity(intent);
			}
		}
	};
	// 下拉刷新事件处理
	private PullDownListener refreshListener = new PullDownListener() {
		@Override
		public void onRefresh() {
			// Setting the mode before the task runs makes appendFans clear the list and send
			// message 1 when the response arrives.
			requestMode = 1;

			// Any refresh already in flight is cancelled before loadTask is replaced, so only the
			// newest refresh is kept in the field.
			if (loadTask != null) {
				loadTask.cancel(true);
			}

			loadTask = new RefreshFansTask(MyFansActivity.this);
			loadTask.execute(new Request()
					.addParam("uid", application.getLoginUser().getUid())
					.addParam("start", startOffset)
					.addParam("size", pageSize));
		}
	};

	// 加载更多事件处理
	private PullUpListener loadMoreListener = new PullUpListener() {
		@Override
		public void onLoadMore() {
			// Mode 2 makes appendFans keep the existing rows, add the new page at the end and send
			// message 2.
			requestMode = 2;
			
			if (loadMoreTask != null) {
				loadMoreTask.cancel(true);
			}
			
			loadMoreTask = new LoadMoreFansTask(MyFansActivity.this);
			loadMoreTask.execute(new Request()
					.addParam("uid", application.getLoginUser().getUid())
					.addParam("start", nextStart)
					.addParam("size", pageSize));
		}
	};
	
	private XListViewCallback scrollListener = new XListViewCallback() {
		@Override
		public void onScroll() {
			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_activity_myfans);

		super.onCreate(savedInstanceState);

		// Both tasks write the follower count through this editor in their onResponse.
		prefs = getSharedPreferences("group_member_empty_nav", MODE_PRIVATE);
		prefsEditor = prefs.edit();

		titleBackView = (TextView) findViewById(R.id.meet_title_back);

		fansList = (XListView) findViewById(R.id.meet_friend_group_list);
		fansList.setPullDownListener(refreshListener);
		fansList.setPullUpListener(loadMoreListener);
		fansList.setXListViewCallback(scrollListener);
		fansList.setRefreshTime(CommonUtils.getNowShortDateTime());
		fansList.setOnItemClickListener(itemClickListener);

		// appendFans uses adapter, so adapter must be assigned before any response is handled.
		loadFans();
		adapter = new FansAdapter(this);
		fansList.setAdapter(adapter);
	}
	
	/**
	 * Mode 1 replaces the list and modes 0 and 2 append to it. For example, a refresh that returns
	 * 30 rows gives 30 rows and nextStart=30, and a load-more that then returns 12 rows gives 42
	 * rows and nextStart=42.
	 */
	private void appendFans(List<FansUser> newFans) {
		if (requestMode == 1) {
			fans.clear();
		}

		fans.addAll(newFans);
		// setItems copies fans into the adapter's own list, so later changes to fans show only
		// after the next setItems call.
		adapter.setItems(fans);
		adapter.notifyDataSetChanged();

		// 重新计算下次加载更多列表的起始位置
		nextStart = fans.size();

		// 刷新界面
		switch (requestMode) {
				// The indicator message is posted with a delay of 1000 ms.
				case 0:
					handler.sendEmptyMessageDelayed(0, 1000);
					break;
				case 1:
					handler.sendEmptyMessageDelayed(1, 1000);
					break;
				case 2:
					handler.sendEmptyMessageDelayed(2, 1000);
					break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Only the refresh task is cancelled here. A load-more task keeps running.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	/**
	 * Besides starting the first page request, this method also wires the title back button. When
	 * there is no network, it shows a toast and sends no request.
	 */
	public void loadFans() {
		titleBackView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (NetUtils.isNetworkAvailable(this)) {
			if (loadTask != null) {
				loadTask.cancel(true);
			}
			loadTask = new RefreshFansTask(this);
			// requestMode is still 0 here, so the first page is appended without clearing the list
			// and ends with message 0.
			loadTask.execute(new Request().addParam(
					"uid",
					application.getLoginUser().getUid())
					.addParam("start", startOffset)
					.addParam("size", pageSize));
		} else {
			CachedToast.showToastResId(this,
					R.string.meet_network_error,
					Toast.LENGTH_SHORT).show();
		}
	}

	// 加载更多任务对象
	public class LoadMoreFansTask extends RequestDialogTask {
		/**
		 * Passes the finished response straight to onResponse.
		 */
		@Override
		protected void onPostExecute(Response response) {
			onResponse(response);
		}

		public LoadMoreFansTask(Context context) {
			super(context);
		}

		/**
		 * Reads uid, start and size back as longs and returns a Response that carries the Fans
		 * result, possibly null, under "users".
		 */
		@Override
		protected Response sendRequest(Request request) {
			long uid = request.getLongParam("uid");
			long start = request.getLongParam("start");
			long size = request.getLongParam("size");

			FansApi api = new FansApi(MyFansActivity.this);
			Fans result = api.getFollowers(String.valueOf(uid),
					String.valueOf(start), String.valueOf(size));
			return new Response.Builder().getResponse().addParam("users", result);
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			// A missing result is treated like an empty page.
			Fans friends = (Fans) response.getObjectParam("users");
			List<FansUser> lfu = new ArrayList<FansUser>();
			lfu = friends != null ? friends.getFollowers() : null;
			// An empty or missing page only shows the no-more-data footer. nextStart, the list and
			// the saved count stay unchanged.
			if (lfu != null && lfu.size() > 0) {
				appendFans(lfu);
				// 把粉丝数量存到SharedPreferences里面
				prefsEditor.putString("fanscounts", friends.getNumber());
				// commit writes the count synchronously before the method returns.
				prefsEditor.commit();
			} else {
				fansList.showNoMoreData();
			}
		}
	}

	public class RefreshFansTask extends RequestDialogTask {
		@Override
		protected void onPostExecute(Response response) {
			onResponse(response);
		}

		public RefreshFansTask(Context context) {
			super(context);
			// Only the refresh task calls setShowOnStart(true) and clears the message text.
			// LoadMoreFansTask leaves both at their defaults.
			setShowOnStart(true);
			setMessage("");
		}

		@Override
		protected Response sendRequest(Request request) {
			long uid = request.getLongParam("uid");
			long start = request.getLongParam("start");
			long size = request.getLongParam("size");

			FansApi api = new FansApi(MyFansActivity.this);
			Fans result = api.getFollowers(String.valueOf(uid),
					String.valueOf(start), String.valueOf(size));
			return new Response.Builder().getResponse().addParam("users", result);
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			Fans friends = (Fans) response.getObjectParam("users");
			List<FansUser> lfu = new ArrayList<FansUser>();
			// A null result leaves the list and the saved count as they were and only ends the
			// refresh; a non-null result with no followers still goes through appendFans, so a
			// refresh clears the list.
			if (friends != null) {
				// 保存粉丝数
				prefsEditor.putString("fanscounts", friends.getNumber());
				prefsEditor.commit();

				lfu = friends.getFollowers();
				appendFans(lfu != null ? lfu : new ArrayList<FansUser>());
			} else {
				// Posts the message for the current mode so that the refresh or load indicator
				// still stops even though no data arrived.
				handler.sendEmptyMessageDelayed(requestMode, 1000);
			}
		}
	}

	/**
	 * Holds the child views of one row, stored as the row's plain tag so that recycled rows skip
	 * findViewById.
	 */
	class FansViewHolder {
		private TextView name;
		private ImageView avatar;
		private ImageView doubleConcern;
	}

	public class FansAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private List<FansUser> items = new ArrayList<FansUser>();

		public FansAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
		}

		/**
		 * Copies the given list instead of keeping it. Passing null leaves the adapter empty.
		 */
		public void setItems(List<FansUser> items) {
			this.items.clear();
			if (items != null) {
				this.items.addAll(items);
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the follower's uid, which the item click listener passes on as the
			// friend id.
			return items.get(position).getUid();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FansViewHolder holder = null;

			// A row is inflated only when there is no recycled view. Otherwise the holder is taken
			// back from the tag.
			if (convertView == null) {
				holder = new FansViewHolder();

				convertView = inflater.inflate(
						R.layout.meet_layout_myfans_item, null);
				holder.avatar = (ImageView) convertView
						.findViewById(R.id.juweimi_circle_friend_avater);
				holder.name = (TextView) convertView
						.findViewById(R.id.juweimi_circle_friend_name);
				holder.doubleConcern = (ImageView) convertView
						.findViewById(R.id.juweimi_circle_friend_double_concern);

				convertView.setTag(holder);
			} else {
				holder = (FansViewHolder) convertView.getTag();
			}

			FansUser result = items.get(position);
			holder.name.setText(result.getNickname());
			String avatarUrl = FansUser.getFansPhotoUrl(
					result.getAvatar(), application);
			ImageDisplayHelper.displaySampledUserHead(
					context, avatarUrl, holder.avatar);
			
			// Stores the bound user under a keyed tag so that it coexists with the holder tag and
			// the click listener can read it.
			convertView.setTag(R.id.meet_fans_count, result);
			String both = result.getBoth();
			// INVISIBLE rather than GONE keeps the icon's space, so every row keeps the same
			// layout.
			if (both.equals("1")) {
				holder.doubleConcern.setVisibility(View.VISIBLE);
			} else {
				holder.doubleConcern.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}
}
