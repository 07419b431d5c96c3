/*
 * Loads the groups offered to the logged-in user from the server, shows them in a pull-to-refresh
 * list and offers a dialog for creating a new group. loadGroups and both pull listeners start the
 * same GroupListTask with the user's uid. A non-empty response goes to showGroups, which installs
 * a fresh adapter and item-click listener and then posts a handler message one second later.
 * refreshType, set by the pull listeners, picks that message: 0 only refreshes the adapter, 1 also
 * ends the pull-down with the current time, and 2 ends the load-more footer. Tapping a group opens
 * AddToGroupActivity with its id and type.
 */
package com.lorvofen.wemeet.im.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.util.AvatarDisplayHelper;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.meet.GroupCreateActivity;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.lorvofen.wemeet.widget.xlistview.PullDownListener;
import com.lorvofen.wemeet.widget.xlistview.PullUpListener;
import com.lorvofen.wemeet.widget.xlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FindGroupActivity extends AbstractMyActivity {
	private TextView createGroupButton;
	private XListView groupListView;
	/**
	 * Inflated again on each showCreateDialog call, so every dialog gets its own view.
	 */
	private View dialogView;
	public  List<Group> groups=new ArrayList<Group>();
	private GroupListTask loadTask;
	private GroupAdapter groupAdapter;
	private AlertDialog createDialog;
	private int refreshFlag=1;
	/**
	 * Starts at 0 and keeps its last value, so after one pull-down every later load also sends
	 * message 1 until a pull-up sets it to 2.
	 */
	private int refreshType=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_activity_find_group);
		super.onCreate(savedInstanceState);
		groupListView=(XListView)findViewById(R.id.meet_friend_group_list);
		groupListView.setPullDownListener(pullDownListener);
		groupListView.setPullUpListener(pullUpListener);
		groupListView.setXListViewCallback(footerListener);
		groupListView.setOnItemClickListener(itemClickListener);
		// This adapter is not attached to the list. It only gives the handler something to refresh
		// until showGroups installs the adapter that is actually shown.
		groupAdapter = new GroupAdapter(this);
		loadGroups();
		createGroupButton =(TextView)findViewById(R.id.wowo_creat_group);
		setupCreateButton();
	}
	public void setupCreateButton(){
		createGroupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showCreateDialog();
			}
		});
	}
	public void showCreateDialog(){
		dialogView = LayoutInflater.from(FindGroupActivity.this).inflate(R.layout.meet_chat_layout_newfamliy_organize_dialog, null);
		createDialog = new AlertDialog.Builder(FindGroupActivity.this).setView(dialogView).create();
		createDialog.show();
		createDialog.setCanceledOnTouchOutside(true);
		// The rows are looked up on the dialog after show(), because an AlertDialog attaches its
		// content views when it is first shown.
		RelativeLayout familyLayout=(RelativeLayout) createDialog.findViewById(R.id.meet_newcreate_family);
		RelativeLayout organizeLayout=(RelativeLayout) createDialog.findViewById(R.id.meet_newcreate_organize);
		familyLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The family row starts GroupCreateActivity with group type 0 and the organize row
				// with type 1; each then closes the dialog.
				Intent intent = new IntentHelper.IntentBuilder(FindGroupActivity.this, 
						GroupCreateActivity.class).withGroupType(0)
						.build();
		        startActivity(intent);
		        createDialog.dismiss();
			}
		});
		organizeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new IntentHelper.IntentBuilder(FindGroupActivity.this, 
						GroupCreateActivity.class).withGroupType(1)
						.build();
		        startActivity(intent);
		        createDialog.dismiss();
			}
		});
	}
	private void showGroups(List<Group> groups){
		// Each non-empty response gets a new adapter holding its own copy of the list, so the
		// whole list is replaced rather than appended to.
		groupAdapter = new GroupAdapter(this);
		groupListView.setAdapter(groupAdapter);
		groupAdapter.setGroups(groups);
		groupAdapter.notifyDataSetChanged();
		// Posts the message whose number equals refreshType after 1000 ms, the same message
		// onResponse posts for an empty list.
		switch (refreshType) {
		case 0:
			handler.sendEmptyMessageDelayed(0, 1000);
			break;
		case 1:
			handler.sendEmptyMessageDelayed(1, 1000);
			break;
		case 2:
			handler.sendEmptyMessageDelayed(2, 1000);
			break;

		default:
			break;
		}
		// This listener replaces the empty itemClickListener set in onCreate, so tapping a row
		// does nothing until the first non-empty list arrives.
		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// id comes from GroupAdapter.getItemId and is the group's id; the Group at that
				// position supplies the type sent with it.
				Group groupTemp=(Group) parent.getItemAtPosition(position);
				Intent intent = new IntentHelper.IntentBuilder(FindGroupActivity.this, 
						AddToGroupActivity.class).withApplyAddGroup(id).withGroupType(groupTemp.getType())
						.build();
		        startActivity(intent);
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}
	public void loadGroups(){
		if (NetUtils.isNetworkAvailable(FindGroupActivity.this)) {
			if (loadTask != null) {
				loadTask.cancel(true);
			}
			loadTask = new GroupListTask(FindGroupActivity.this);
			// The uid is taken from the logged-in user and read back as a long in sendRequest,
			// where it is turned into the string that GroupApi takes.
			loadTask.execute(new Request()
					.addParam("uid", application.getLoginUser().getUid()));
			}else{
				CachedToast.showToastResId(FindGroupActivity.this, R.string.meet_network_error, Toast.LENGTH_SHORT).show();	
			}	
	}

	public class GroupListTask extends
	RequestDialogTask {

public GroupListTask(Context context) {
	super(context);
	setShowOnStart(true);
}

@Override
protected Response sendRequest(Request request) {
	// Runs as the task's request step and returns the list under the key "groups", the key that
	// onResponse reads.
	long uid = request.getLongParam("uid");

	GroupApi api = new GroupApi(FindGroupActivity.this);
	List<Group> groups = api.getPushGroups(String.valueOf(uid));
	return new Response.Builder()
			.getResponse()
			.addParam("groups", groups);

}

@Override
protected void onResponse(Response response) {
	super.onResponse(response);
	List<Group> groups = (List<Group>) response.getObjectParam("groups");
	// An empty or null list skips showGroups. The previous list stays, and the handler message
	// for that load is still sent.
	if(groups!=null&&groups.size()>0)
		showGroups(groups);
	else
		handler.sendEmptyMessageDelayed(refreshType, 1000);

		}
	}
	 public class GroupAdapter extends BaseAdapter {
		 private List<Group> groupItems = new ArrayList<Group>();
		 private Context context;
		 private LayoutInflater inflater;
		 public GroupAdapter(Context context) {
			 this.context=context;
		 	inflater = LayoutInflater.from(this.context);
		 }
		 
		 public void setGroups(List<Group> groups) {
		 	// The adapter keeps its own list: the caller's list is copied in, and null leaves it
		 	// empty, for which getCount returns 0.
		 	groupItems.clear();
		 	if (groups != null) {
		 		groupItems.addAll(groups);
		 	}
		 }
		 
		@Override
		public int getCount() {
			return groupItems.size();
		}

		@Override
		public Object getItem(int position) {
			return groupItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the group id, so the id handed to the click listener is the group id rather
			// than the row position.
			return groupItems.get(position).getGroup_id();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent){
			GroupViewHolder holder;
			// Rows are inflated once and reused; the holder stored in the tag keeps the looked-up
			// views, so recycled rows skip findViewById.
			if (view == null) {
				holder = new GroupViewHolder();
				view = inflater.inflate(R.layout.meet_layout_find_group_item, null);
				holder.avatarView = (ImageView) view.findViewById(R.id.wowo_friend_group_avatar);
				holder.nameView = (TextView) view.findViewById(R.id.wowo_friend_group_name);
				holder.creatorView = (ImageView) view.findViewById(R.id.wowo_friend_group_creator);
				holder.tipView = (TextView) view.findViewById(R.id.wowo_friend_group_tip);
				holder.numView=(TextView) view.findViewById(R.id.wowo_friend_group_num);
				view.setTag(holder);
			} else {
				holder = (GroupViewHolder) view.getTag();
			}
			Group groupItem = groupItems.get(position);
			// Shows current members over capacity, for example 12/50.
			holder.numView.setText(groupItem.getCur_num()+ "/"+groupItem.getCapacityNum());
			// friend_num from 10000 up shows the creator icon; the part above 10000 is the count shown
			if (groupItem.getFriend_num() <10000 ) {
				holder.creatorView.setBackgroundResource(R.drawable.wemeet_no_creator);
			} else {
				holder.creatorView.setBackgroundResource(R.drawable.wemeet_has_creator);
			}
			if ((groupItem.getFriend_num()-10000)>=0) {
				if (groupItem.getFriend_num()-10000 <10) {
					holder.tipView.setText("("
							+ getString(R.string.meet_chat_has_add_friend_less,
									groupItem.getFriend_num()-10000) + ")");
				} else {
					// From ten upward the number shown is rounded down to a multiple of ten. For
					// example, friend_num 10037 gives 37, then 30, shown with the more-friends
					// text.
					int temp=(groupItem.getFriend_num()-10000)/10;
					temp=temp*10;
					holder.tipView.setText("("
							+ getString(R.string.meet_chat_has_add_friend_more,temp) + ")");
				}
			}else {
				// Below 10000 the raw value is shown as it is, so 9999 shows 9999 with the
				// no-creator icon.
				holder.tipView.setText("("
						+ getString(R.string.meet_chat_has_add_friend_less,
								groupItem.getFriend_num()) + ")");
			}
			holder.nameView.setText(groupItem.getGroup_name());
			
			AvatarDisplayHelper.displaySampledUserHead(context, groupItem.getAvatarUrl(application),
					holder.avatarView);
			return view;
		}

	}

	 class GroupViewHolder {
		private ImageView avatarView;
		private ImageView creatorView;
		private TextView nameView;
		private TextView tipView;
		private TextView numView;
		}
	 private PullDownListener pullDownListener = new PullDownListener() {

			@Override
			public void onRefresh() {
				// The next load sends message 1, which stops the refresh and updates its time.
				refreshType=1;
				// Shows a short fixed toast, then restarts the load the same way loadGroups does,
				// but without its network check.
				Toast.makeText(FindGroupActivity.this, "下拉", Toast.LENGTH_SHORT).show();
				
				if (loadTask != null) {
					loadTask.cancel(true);
				}
				loadTask = new GroupListTask(FindGroupActivity.this);
				loadTask.execute(new Request().addParam("uid", application.getLoginUser().getUid()));
			}  		
		};
	private PullUpListener pullUpListener = new PullUpListener() {

			@Override
			public void onLoadMore() {
				// The next load sends message 2, which stops the load-more footer.
				refreshType=2;
				// Sends the same request as a pull-down; only refreshType differs.
				Toast.makeText(FindGroupActivity.this, "上拉", Toast.LENGTH_SHORT).show();
				
				if (loadTask != null) {
					loadTask.cancel(true);
				}
				loadTask = new GroupListTask(FindGroupActivity.this);
				loadTask.execute(new Request().addParam("uid", application.getLoginUser().getUid()));
					
			}  		
		};
	
	/**
	 * Empty placeholder set in onCreate; showGroups later installs the listener that opens a
	 * group.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	};
	
	/**
	 * Created as a field while the activity is constructed, so it runs on the main thread, where
	 * the list views may be changed.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Every case uses groupAdapter, which is set in onCreate before any message is
				// sent.
				groupAdapter.notifyDataSetChanged();
				break;
			case 1:
				groupAdapter.notifyDataSetChanged();
				groupListView.stopRefresh(formatNow());
				groupListView.setPullUpListener(pullUpListener);
				refreshFlag=1;
				break;
			case 2:
				groupAdapter.notifyDataSetChanged();
				groupListView.stopLoadMore();
				break;
			default:
				break;
			}			
		};
	};
	/**
	 * Formats the current time for the pull-down header using the per-thread formatter.
	 */
	private String formatNow(){
		Date date=new Date();
		return  dateFormat.get().format(date);
	}
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance, created on first
	 * use with a month-day hour:minute pattern.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
		protected java.text.SimpleDateFormat initialValue() {
			return createFormatter();
		};

		protected SimpleDateFormat createFormatter() {
			return new SimpleDateFormat("MM-dd HH:mm");
		}

	};
	/**
	 * Only shows a fixed toast when the list reports its footer trigger.
	 */
	private XListView.XListViewCallback footerListener = new XListView.XListViewCallback() {
		
		@Override
		public void onTriggered() {
			Toast.makeText(FindGroupActivity.this, ">>>>>>>", Toast.LENGTH_SHORT).show();
		}
	};
}
