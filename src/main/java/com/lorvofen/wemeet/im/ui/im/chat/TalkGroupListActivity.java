/*
 * Lists the user's groups from a cursor loader and opens a chat with the group that is tapped. The
 * loader is started in initAdapter and its cursor is swapped into a CursorAdapter whose row id is
 * the group id. A tap starts TalkChatActivity with that id as both the extra and the intent data,
 * then finishes the group-creation screen and this list.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.store.GroupDao;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.meet.GroupListCursorLoader;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class TalkGroupListActivity extends AbstractMyFragmentActivity implements
		LoaderManager.LoaderCallbacks {
	/**
	 * From the launching extra; 1 sets the "my talk group" title and any other value the
	 * choose-member title.
	 */
	int groupType = 0;
	
	private TaklGroupListAdapter adapter;
	private ListView groupListView;
	@Override
	public void onLoadFinished(Loader paramLoader, Object paramObject) {
		onGroupsLoaded(paramLoader, (Cursor) paramObject);
		
	}
	@Override
	protected void onCreate(Bundle paramBundle) {
		super.setContentView(R.layout.meet_chat_activity_organizelist_chat);
		super.onCreate(paramBundle);
		super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
		
		groupType = getIntent().getIntExtra(
				"com.lorvofen.wemeet.extra.group_type", 0);
		if (groupType == 1) {
			setTitleRes(R.string.meet_chat_my_talk_group);
		} else {
			setTitleText(getString(R.string.meet_chat_choose_more_talk_member));
		}
		setTitleTextColor(R.drawable.text_back_selector_talk);
		setTitleIcon(R.drawable.back_selector_talk);
		groupListView = (ListView) findViewById(R.id.meet_organizelist_chat_list);
		bindItemClick();
		initAdapter();
	}
	private void bindItemClick(){
		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
		        // The id here comes from the adapter's getItemId, which reads the group_id column,
		        // so it is the group id.
		        Intent intent = new IntentBuilder(
		        		TalkGroupListActivity.this, TalkChatActivity.class)
					.withGroupChatId(id).build();

				// Also put into the data string because TalkChatActivity.onNewIntent reads the id
				// from it first with Long.valueOf.
				intent.setData(Uri.parse(String.valueOf(id)));
				startActivity(intent);
				// Closes the group-creation screen as well so going back does not return to it.
				app.getActivityStack().finishActivity(CreatTalkActivity.class);
				TalkGroupListActivity.this.finish();
			}});
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Every loader id gets the same loader, created with type 2.
		return new GroupListCursorLoader(this, id, 2);

	}
	public void onGroupsLoaded(Loader<Cursor> paramLoader,
			Cursor paramCursor) {
		// Only a non-null cursor from the loader started in initAdapter is shown; anything else is
		// ignored.
		if ((paramLoader.getId() == 9437185) && (paramCursor != null)) {
			adapter.swapCursor(paramCursor);
			return;
		}
	}
	
	@Override
	public void onLoaderReset(Loader paramLoader) {
		// Drops the cursor so the adapter stops reading a cursor the loader has released.
		if (adapter != null) {
			adapter.swapCursor(null);
		}

	}
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration paramConfiguration) {
		super.onConfigurationChanged(paramConfiguration);
	}
	private void initAdapter(){
		// Starts with no cursor; rows appear once onGroupsLoaded swaps in the loader's result.
		this.adapter = new TaklGroupListAdapter(TalkGroupListActivity.this, null);
		groupListView.setAdapter(adapter);
		getSupportLoaderManager().initLoader(9437185, null, this);
	}
	/**
	 * Binds one group name per row, using a holder built in newView so bindView does not search
	 * the row views again.
	 */
	public class TaklGroupListAdapter extends android.support.v4.widget.CursorAdapter {
        // 缓存基本联系人信息的数据
	    private class GroupViewHolder
	    {
	        TextView nameView;
	        ImageView avatarView;
	    }
	    public TaklGroupListAdapter(Context paramContext, Cursor paramCursor)
	    {
	      super(paramContext, paramCursor);
	    }

	    @Override
	    public void bindView(View paramView, Context paramContext, Cursor paramCursor)
	    {
	      Group gp = GroupDao.groupFromCursor(paramCursor);
	      // The holder is set by newView on every row it inflates, so bindView finds one here.
	      GroupViewHolder holder=(GroupViewHolder)paramView.getTag();
	      //设置群名称
	      holder.nameView.setText(gp.getName());
	      //无头像
	    }

	    @Override
	    public long getItemId(int paramInt)
	    {
	      long l;
	      // 0 when no cursor is loaded yet; otherwise it moves to the row and returns its
	      // group_id.
	      if (getCursor() == null)
	      {
	        l = 0L;
	      }
	      else
	      {
	    	getCursor().moveToPosition(paramInt);
	        l = getCursor().getLong(mCursor.getColumnIndex("group_id"));
	      }
	      return l;
	    }

	    @Override
	    public View newView(Context paramContext, Cursor paramCursor, ViewGroup paramViewGroup)
	    {
	    	
	      //根据layout文件生成对应的View组件
	      View v=LayoutInflater.from(mContext).inflate(R.layout.meet_chat_layout_grouplist_chat_item, null);
	      
	      //加载view容器ViewHolder
	      GroupViewHolder holder=new GroupViewHolder();
	      holder.avatarView=(ImageView) v.findViewById(R.id.juweimi_circle_friend_avater);
	      holder.nameView=(TextView) v.findViewById(R.id.juweimi_circle_friend_name);
	      
	      //存入view
	      v.setTag(holder);
	      return v;
	    }
	  }

}
