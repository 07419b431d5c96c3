/*
 * Shows one group's creator, administrators and members. onCreate reads the group id, starts a
 * group-info fetch and opens two cursor loaders: id 1 for admins and id 2 for members, each given
 * the group id as "gid". Every finished cursor goes through onCursorLoaded. There the previous
 * cursor is swapped out and closed, rows are mapped into the matching adapter, and the grid or its
 * empty-state stub is shown. onStart looks up the current user's membership and the creator. The
 * role in self decides which actions the manage dialog offers. Pause cancels pending tasks and
 * resume resets both adapters.
 */
package com.lorvofen.wemeet.controller.meet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Display;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.core.db.AdminCursorMapper;
import com.lorvofen.wemeet.core.db.MemberCursorMapper;
import com.lorvofen.wemeet.core.entity.account.User;
import com.lorvofen.wemeet.core.entity.meet.Member;
import com.lorvofen.wemeet.core.entity.meet.Member.Role;
import com.lorvofen.wemeet.core.entity.net.Request;
import com.lorvofen.wemeet.utils.ImageLoader;
import com.lorvofen.wemeet.im.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class FamilyMemberActivity extends AbstractGroupFragmentActivity 
implements LoaderManager.LoaderCallbacks {

	/** 组创建人  */
	private TextView creatorNameView;
	Member self;
	
	private ImageView creatorAvatarView;
	private TextView creatorSignView;
	Member creator;
	boolean dataLoaded;
	private GridView adminGrid;
	
	
	private GridView memberGrid;
	
	Cursor adminCursor;
	Cursor memberCursor;
	/**
	 * Starts as an empty list in the constructor.
	 */
	List memberList;
	
	AdminAdapter adminAdapter;
	MemberAdapter memberAdapter;
	
	private View noMemberView;
	private View noAdminView;
	
	private TextView backView;
	private ImageView manageView;
	

	Button finishManageButton;
	
	private Button cancelManageButton;
	RelativeLayout managementLayout;
	AdminListLoadTask adminLoadTask;
	
	MemberListLoadTask memberLoadTask;
	private FetchGroupInfoTask fetchGroupInfoTask;
	Dialog manageDialog;
	private View manageDialogView;
	
	private ImageView creatorSexView;

	public FamilyMemberActivity() {
		super();
        dataLoaded = false;
        this.memberList = new ArrayList();
	}

	
	private void fetchGroupInfo(){ 
		// A running fetch is cancelled first, so only the most recent request can deliver a
		// result.
		if(this.fetchGroupInfoTask != null){ 
			this.fetchGroupInfoTask.cancel(true); 
			} 
		this.fetchGroupInfoTask = new FetchGroupInfoTask(this, this); 
		this.fetchGroupInfoTask.execute(new Request().addParam("group_id", groupId)); 
	}

	private void bindClickListeners() {
		backView.setOnClickListener(new BackClickListener(this));
		manageView.setOnClickListener(new ManageClickListener(this));
		adminGrid.setOnItemClickListener(new AdminItemClickListener(this));
		memberGrid.setOnItemClickListener(new MemberItemClickListener(this));
	}


	private void initAdminGrid() {
		adminAdapter = new AdminAdapter(this, this);
		adminGrid.setAdapter(adminAdapter);
		Bundle bundle = new Bundle();
		bundle.putInt("gid", groupId);
		// Loader id 1 is handled as the admin list in onCreateLoader and onCursorLoaded.
		this.getSupportLoaderManager().initLoader(1, bundle, this);
	}


	private void initMemberGrid() {
		memberAdapter = new MemberAdapter(this, this);
		memberGrid.setAdapter(memberAdapter);
		Bundle bundle = new Bundle();
		bundle.putInt("gid", groupId);
		// Loader id 2 is created as the member list; onCursorLoaded treats any id other than 1 as
		// members.
		this.getSupportLoaderManager().initLoader(2, bundle, this);
	}

	private void clearPending() {
		
	}



	private void bindAdminCursor() {
		List list = new ArrayList();
		
		if(adminCursor != null){ 
			// moveToFirst is false on an empty cursor, so the adapter then receives an empty list.
			if (adminCursor.moveToFirst()) {
				do {
					list.add(AdminCursorMapper.fromCursor(adminCursor));
				} while (adminCursor.moveToNext());
			}
			adminAdapter.setItems(list);
			adminAdapter.notifyDataSetChanged();
		}
	}


	private void bindMemberCursor() {
		List list = new ArrayList();
		if(memberCursor != null){
			list.clear();
			if (memberCursor.moveToFirst()) {
				do {
					list.add(MemberCursorMapper.fromCursor(memberCursor));
				} while (memberCursor.moveToNext());
			}
			memberAdapter.setItems(list);
			memberAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * A null cursor leaves the stored cursors and adapters untouched, but the visibility checks
	 * below still run.
	 */
	public void onCursorLoaded(Loader loader, Cursor data) {
		if (data != null) {
			if (loader.getId() == 1) {
				Cursor cursor = adminCursor;
				if (cursor != data) {
					adminCursor = data;
				}
				// The old cursor is closed only when it differs from data, so the cursor just bound
				// stays open.
				if(cursor != null && cursor != data){
					cursor.close();
				}
				this.bindAdminCursor();
			} else {
				Cursor cursor = memberCursor;
				if (cursor != data) {
					memberCursor = data;
				}
				// Closes the replaced cursor only after the field points at the new one.
				if(cursor != null && cursor != data){
					cursor.close();
				}
				this.bindMemberCursor();
			}
		}
		
		if(adminCursor != null && adminCursor.getCount() > 0) {
			if(noAdminView != null) {
				noAdminView.setVisibility(View.GONE);
			}
			adminGrid.setVisibility(View.VISIBLE);
		} else {
			// findViewById finds the stub only until its first inflate, after which it returns
			// null; the inflated view kept in noAdminView is reused from then on.
			ViewStub vs = (ViewStub) this.findViewById(R.id.meet_group_no_adminstrator);
			if(vs != null) {
				noAdminView = vs.inflate();
			}
			adminGrid.setVisibility(View.GONE);
			if(noAdminView != null) {
				noAdminView.setVisibility(View.VISIBLE);
			}
		}
		
		if(memberCursor != null && memberCursor.getCount() > 0) {
			if(noMemberView != null) {
				noMemberView.setVisibility(View.GONE);
			}
			memberGrid.setVisibility(View.VISIBLE);
		} else {
			// Same one-time stub inflation for the empty member list.
			ViewStub vs = (ViewStub) this.findViewById(R.id.meet_group_no_member);
			if(vs != null) {
				noMemberView = vs.inflate();
			}
			if(noMemberView != null) {
				noMemberView.setVisibility(View.VISIBLE);
			}
			memberGrid.setVisibility(View.GONE);
		}
	}
	
	/**
	 * show dialog
	 */
	public void showManageDialog() {
		// The dialog is shown before its content is set, since showing an AlertDialog builds the
		// window content that setContentView then replaces.
		manageDialog = new AlertDialog.Builder(this).create(); //创建AlertDialog对象
		manageDialog.show();//显示对话框
		manageDialogView = View.inflate(getApplicationContext(), R.layout.layout_family_member_dialog, null);
		
		manageDialog.getWindow().setContentView(manageDialogView);
		
		Display display = getWindowManager().getDefaultDisplay();  //得到当前屏幕的尺寸信息
		WindowManager.LayoutParams params = manageDialog.getWindow().getAttributes();
		params.width = display.getWidth();
		manageDialog.getWindow().setAttributes(params);
		
		this.bindManageDialogButtons();
		
	}

	/**
	 * Needs self, which onStart sets. An admin gets no invite entry and the group-cancel entry
	 * becomes a delete action bound to KickMemberClickListener. A creator gets
	 * DeleteGroupClickListener on that entry. Any other role leaves it without a listener.
	 */
	public void bindManageDialogButtons() {
		TextView inviteView = (TextView) manageDialogView.findViewById(R.id.meet_invite_new_members);
		TextView createChildView = (TextView) manageDialogView.findViewById(R.id.meet_create_child);
		TextView cancelGroupView = (TextView) manageDialogView.findViewById(R.id.meet_cancle_group);
		TextView cancelView = (TextView) manageDialogView.findViewById(R.id.meet_cancle);
		
		if(this.self.getRole() == Role.MEMBER_ROLE_ADMIN) {
			inviteView.setVisibility(View.GONE);
			cancelGroupView.setText(this.getString(R.string.meet_child_delete));
			cancelGroupView.setOnClickListener(new KickMemberClickListener(this));
		}
		
		// Bound for every role, though for an admin the entry is hidden above.
		inviteView.setOnClickListener(new InviteMembersClickListener(this));
		createChildView.setOnClickListener(new CreateChildClickListener(this));
		if(this.self.getRole() == Role.MEMBER_ROLE_CREATOR) {
			cancelGroupView.setOnClickListener(new DeleteGroupClickListener(this));
		}
		cancelView.setOnClickListener(new CloseDialogClickListener(this));
	}


	public void showFinishManageButton() {
		finishManageButton.setBackgroundResource(R.drawable.meet_member_management_normal);
		finishManageButton.setText(this.getString(R.string.wowo_forget_finish));
	}


	public void bindManageButtons() {
		cancelManageButton.setOnClickListener(new CancelManageClickListener(this));
		finishManageButton.setOnClickListener(new FinishManageClickListener(this));
		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.activity_family_member);
		super.onCreate(savedInstanceState);
		this.setTitleText(this.getString(R.string.wowo_page_family_member));
		creatorSexView = (ImageView) findViewById(R.id.meet_group_creator_sex);
		creatorNameView = (TextView) findViewById(R.id.meet_group_creator_name);
		creatorAvatarView = (ImageView) findViewById(R.id.meet_group_creator_avater);
		creatorSignView = (TextView) findViewById(R.id.meet_group_creator_sign);
		adminGrid = (GridView) findViewById(R.id.meet_group_adminstrator);
		memberGrid = (GridView) findViewById(R.id.meet_group_member);
		backView = (TextView) findViewById(R.id.wowo_about_back);
		manageView = (ImageView) findViewById(R.id.meet_group_member_set);
		managementLayout = (RelativeLayout) findViewById(R.id.meet_family_management);
		managementLayout.setVisibility(View.INVISIBLE);
		cancelManageButton = (Button) findViewById(R.id.meet_group_management_cancel);
		finishManageButton = (Button) findViewById(R.id.meet_group_management_finish);
		// Missing extra gives 0, which the check below treats as invalid.
		this.groupId = this.getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_id", 0);
		
		if(this.groupId <= 0) {
			// finish() only schedules closing, so the rest of onCreate still runs.
			finish();
		}
		this.fetchGroupInfo(); 
		this.bindClickListeners();
		this.initMemberGrid();
		this.initAdminGrid();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		Loader loader = null;
		if(id == 1) {
			// The group id reaches the loader through the "gid" bundle value set in initAdminGrid
			// and initMemberGrid.
			loader = new AdminCursorLoader(id, args.getInt("gid"), this);
		} else if(id == 2) {
			loader = new MemberCursorLoader(id, args.getInt("gid"), this);
		}
		
		return loader;
	}


	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		this.onCursorLoaded(loader, (Cursor) data);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader loader) {
		// Both cursors are closed on any loader reset, whichever loader was reset.
		if(this.adminCursor != null && !this.adminCursor.isClosed()) {
			this.adminCursor.close();
		}
		if(this.memberCursor != null && !this.memberCursor.isClosed()) {
			this.memberCursor.close();
		}
	}

	
	@Override 
	protected void onPause(){ 
		super.onPause(); 
		if(this.fetchGroupInfoTask != null){ 
			this.fetchGroupInfoTask.cancel(true); 
		 } 
		if(this.memberLoadTask != null) {
			this.memberLoadTask.cancel(true);
		}
		if(this.adminLoadTask != null) {
			this.adminLoadTask.cancel(true);
		}
	}

	
    
	

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		this.clearPending();
		// Adapters were created in onCreate, which always runs before onResume, so they are not
		// null here.
		this.adminAdapter.reset();
		this.memberAdapter.reset();
		this.adminAdapter.notifyDataSetChanged();
		this.memberAdapter.notifyDataSetChanged();
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Membership is re-read each time the activity starts, so the role used by the manage
		// dialog reflects the local database.
		this.self = this.application.getDatabase().getMemberDao().findMember(this.application.getCurrentUser().getUid(), this.groupId);
		if(this.self == null) {
			// With no membership row the activity closes, but the creator lookup below still runs.
			finish();
		}
		
		this.creator = this.application.getDatabase().getMemberDao().findCreator(this.application.getCurrentUser().getUid(), this.groupId);
		
		if(this.creator != null) {
			Logger.debug("-->creator sex:" + this.creator.getSex());
			// Sex 1 shows the male icon and any other positive value the female icon; 0 or below
			// leaves the icon unchanged.
			if(this.creator.getSex() > 0) {
				if(this.creator.getSex() == 1) {
					this.creatorSexView.setBackgroundResource(R.drawable.meet_group_creator_man);
				} else {
					this.creatorSexView.setBackgroundResource(R.drawable.meet_group_creator_women);
				}
			}
			this.creatorNameView.setText(User.getDisplayName(creator));
			// An empty or null status message falls back to the "not set" text.
			if(creator.getStatusMessage() != null && !creator.getStatusMessage().equals("")) {
				this.creatorSignView.setText(creator.getStatusMessage());
			} else {
				this.creatorSignView.setText(this.getString(R.string.wowo_user_not_set_sign));
			}
			ImageLoader.displayUrl(this, creator.getAvatarUrl(this.application), this.creatorAvatarView);
			this.creatorAvatarView.setOnClickListener(new OpenMemberDialogListener(this));
		}
	}
	
}
