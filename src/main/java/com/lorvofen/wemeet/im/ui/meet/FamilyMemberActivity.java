/*
 * Shows a family group's owner, its admin members and its children, and lets the owner remove an
 * admin or an admin remove a child. The group id from the launching intent drives two cursor
 * loaders: loader 1 reads admin members and loader 2 reads children. onCursorLoaded turns each
 * cursor into a list for MemberAdapter or ChildAdapter, and switches between each grid and its
 * empty placeholder. The manage dialog turns on an editing mode in which a grid tap selects one
 * entry. The finish button then sends the last selected Member or Child to RemoveMemberTask or
 * RemoveChildTask, which delete it on the server and then locally.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.AbstractCursorLoader;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.account.PersonalInfoActivity;
import com.lorvofen.wemeet.base.ui.account.SearchFriendAddActivity;
import com.lorvofen.wemeet.base.ui.account.UserInfoActivity;
import com.lorvofen.wemeet.im.core.api.ChildApi;
import com.lorvofen.wemeet.im.core.api.MemberApi;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Child;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.store.ChildDao;
import com.lorvofen.wemeet.im.core.store.RosterDao;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 家庭成员主页面
 */
public class FamilyMemberActivity extends AbstractGroupFragmentActivity implements LoaderManager.LoaderCallbacks {

    /**
     * adminGrid lists admin members through MemberAdapter, and memberGrid lists children through
     * ChildAdapter, despite its name.
     */
    private GridView adminGrid, memberGrid;
    private ImageView creatorSexView, creatorAvatarView;
    private TextView backView, creatorNameView, creatorSignView;
    private ImageView memberSetView;

    private ChildAdapter childAdapter;
    private MemberAdapter memberAdapter;

    private LoadGroupTask loadGroupTask;

    /**
     * Group owner read in onStart; the avatar click handler uses its uid to choose which profile
     * screen to open.
     */
    private Member creator;
    /**
     * Current cursors from the two loaders; onCursorLoaded closes the old one when a new cursor
     * replaces it, and the manage dialog reads their counts.
     */
    private Cursor adminCursor, childCursor;
    private Dialog manageDialog;
    /**
     * noAdminView and noChildView stay null until their ViewStub is first inflated by
     * onCursorLoaded, so every use checks for null first.
     */
    private View dialogView, noAdminView, noChildView;

    private Button cancelButton, finishButton;

    private RemoveChildTask removeChildTask;
    private RemoveMemberTask removeMemberTask;
    /**
     * True while the management panel is active; both adapters read it in getView to show or hide
     * the selection marker, and the grid click handlers read it to choose between selecting and
     * opening a profile.
     */
    private boolean editing = false;
    /**
     * Filled by the adapters' getView each time a flagged row is drawn, not by the click handlers;
     * the finish button removes only its last entry and then clears the list.
     */
    private List<Object> selectedItems = new ArrayList<Object>();
    private RelativeLayout familyManagementPanel;

    /**
     * Login user's membership row, loaded in onStart; its role decides which dialog actions exist
     * and whether admin rows can be selected.
     */
    private Member currentMember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate runs, and the view lookups below depend on
        // this layout.
        super.setContentView(R.layout.meet_activity_family_member);
        super.onCreate(savedInstanceState);
        super.setTitleText(this.getString(R.string.meet_chat_page_family_member));

        creatorSexView = (ImageView) findViewById(R.id.meet_group_creator_sex);
        creatorNameView = (TextView) findViewById(R.id.meet_group_creator_name);
        creatorAvatarView = (ImageView) findViewById(R.id.meet_group_creator_avater);
        creatorSignView = (TextView) findViewById(R.id.meet_group_creator_sign);
        adminGrid = (GridView) findViewById(R.id.meet_group_adminstrator);
        memberGrid = (GridView) findViewById(R.id.meet_group_member);
        backView = (TextView) findViewById(R.id.wowo_about_back);
        memberSetView = (ImageView) findViewById(R.id.meet_group_member_set);
        familyManagementPanel = (RelativeLayout) findViewById(R.id.meet_family_management);
        // The editing panel starts hidden and is shown only when the manage dialog enters editing
        // mode.
        familyManagementPanel.setVisibility(View.INVISIBLE);
        cancelButton = (Button) findViewById(R.id.meet_group_management_cancel);
        finishButton = (Button) findViewById(R.id.meet_group_management_finish);
        // A missing extra gives 0. finish() only asks for the activity to close, so the loads
        // below still start with that id.
        this.groupId = this.getIntent().getLongExtra("com.lorvofen.wemeet.extra.group_id", 0);
        if (0 >= this.groupId) {
            this.finish();
        }
        // The server sync starts first; the loaders then read the local store, and each
        // ForceLoadContentObserver reloads its cursor when the local data it observes changes.
        this.loadGroupInfo();
        this.setupListeners();
        // Each init method creates its adapter before starting its loader, because onCursorLoaded
        // fills those adapters.
        this.initChildLoader();
        this.initAdminLoader();
    }

    /**
     * Cancels any sync still running before starting a new one, so only one LoadGroupTask is
     * active at a time.
     */
    private void loadGroupInfo() {
        if (null != loadGroupTask) {
            loadGroupTask.cancel(true);
        }
        loadGroupTask = new LoadGroupTask(this);
        loadGroupTask.execute(new Request().addParam("group_id", this.groupId));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loadGroupTask != null) {
            loadGroupTask.cancel(true);
        }

        if (removeMemberTask != null) {
            removeMemberTask.cancel(true);
        }

        if (removeChildTask != null) {
            removeChildTask.cancel(true);
        }
    }

    private void setupListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FamilyMemberActivity.this.finish();
            }
        });

        memberSetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FamilyMemberActivity.this.showManageDialog();
            }
        });

        adminGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the creator can select an admin in editing mode. Selecting one clears any
                // child selection first, so only one grid holds a flagged item.
                if (editing && currentMember.getRole() == Member.Role.MEMBER_ROLE_CREATOR) {
                    childAdapter.clearChildSelection();
                    childAdapter.notifyDataSetChanged();
                    memberAdapter.toggleMember(position);
                } else {
                    // The id comes from MemberAdapter.getItemId, which is the member's uid;
                    // non-positive ids do nothing.
                    int selectedUserId = (int) id;
                    if (0 < selectedUserId) {
                        // The roster status is compared with the ordinal of ItemType.both: the
                        // login user's own uid opens their profile, any other status opens the
                        // add-friend screen, and a mutual friend opens the user info screen with
                        // chat extra 2.
                        int relationType = app.getCoreClient().getRosterStore().getRosterStatus(app.getLoginUser().getUid(), selectedUserId);
                        if (app.getLoginUser().getUid() == selectedUserId) {
                            Intent intent = new Intent(FamilyMemberActivity.this, PersonalInfoActivity.class);
                            FamilyMemberActivity.this.startActivity(intent);
                        } else if (relationType != RosterPacket.ItemType.both.ordinal()) {
                            Intent intent = new IntentHelper.IntentBuilder(FamilyMemberActivity.this, SearchFriendAddActivity.class)
                                    .withFriendInfoId(selectedUserId).build();
                            FamilyMemberActivity.this.startActivity(intent);
                        } else {
                            Intent intent = new IntentHelper.IntentBuilder(FamilyMemberActivity.this, UserInfoActivity.class)
                                    .withFriendInfoId(selectedUserId).build();
                            intent.putExtra("com.lorvofen.wemeet.extra.chat", 2);
                            FamilyMemberActivity.this.startActivity(intent);
                        }
                    }
                }
            }
        });

        memberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In editing mode any user who reached it can select a child; the admin selection
                // is cleared first so the finish button sees a single type.
                if (editing) {
                    memberAdapter.clearMemberSelection();
                    memberAdapter.notifyDataSetChanged();
                    childAdapter.toggleChild(position);

                } else {
                    // The id is the child id from ChildAdapter.getItemId; the group id is passed
                    // as well so the child screen knows its family.
                    int selectedChildId = (int) id;
                    if (0 < selectedChildId) {
                        Intent intent = new IntentHelper.IntentBuilder(FamilyMemberActivity.this, MyChildInfoActivity.class)
                                .withChildId(selectedChildId).withGroupId(groupId).build();
                        FamilyMemberActivity.this.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Loader id 1 is the id onCreateLoader and onCursorLoaded use for admin members; the group id
     * travels in the "gid" argument.
     */
    private void initAdminLoader() {
        memberAdapter = new MemberAdapter(this);
        adminGrid.setAdapter(memberAdapter);
        Bundle args = new Bundle();
        args.putLong("gid", groupId);
        getSupportLoaderManager().initLoader(1, args, this);
    }

    /**
     * Loader id 2 selects ChildCursorLoader; onCursorLoaded treats every id other than 1 as the
     * child loader.
     */
    private void initChildLoader() {
        childAdapter = new ChildAdapter(this);
        memberGrid.setAdapter(childAdapter);
        Bundle args = new Bundle();
        args.putLong("gid", groupId);
        getSupportLoaderManager().initLoader(2, args, this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Membership is read again on each start; a user who is no longer a member of the group is
        // sent out of the screen.
        this.currentMember = app.getCoreClient().getGroupDao().getMember(app.getLoginUser().getUid(), groupId);
        if(currentMember == null) this.finish();

        creator = app.getCoreClient().getGroupDao().getOwner(app.getLoginUser().getUid(), groupId);
        if (creator != null) {
            Logger.logInfo("-->creator sex:" + creator.getSex());
            // Sex 1 shows the man badge and any other positive value the woman badge; 0 or below
            // leaves the badge unchanged.
            if (creator.getSex() > 0) {
                if (creator.getSex() == 1) {
                    creatorSexView.setBackgroundResource(R.drawable.meet_group_creator_man);
                } else {
                    creatorSexView.setBackgroundResource(R.drawable.meet_group_creator_women);
                }
            }
            creatorNameView.setText(User.getDisplayName(creator));
            // A null or empty status message shows the "not set" placeholder text instead.
            if (null != creator.getStatusMessage() && !creator.getStatusMessage().equals("")) {
                creatorSignView.setText(creator.getStatusMessage());
            } else {
                creatorSignView.setText(getString(R.string.meet_user_not_set_sign));
            }
            ImageDisplayHelper.displaySampledUserHeadAlt(this, creator.getAvatarUrl(app), creatorAvatarView);
            creatorAvatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The same three-way routing as the admin grid click, keyed on the creator's
                    // uid, which is read when the avatar is clicked.
                    int relationType = app.getCoreClient().getRosterStore().getRosterStatus(app.getLoginUser().getUid(), creator.getUid());
                    if (app.getLoginUser().getUid() == creator.getUid()) {
                        Intent intent = new Intent(FamilyMemberActivity.this, PersonalInfoActivity.class);
                        FamilyMemberActivity.this.startActivity(intent);
                    } else if (relationType != RosterPacket.ItemType.both.ordinal()) {
                        Intent intent = new IntentHelper.IntentBuilder(FamilyMemberActivity.this, SearchFriendAddActivity.class)
                                .withFriendInfoId(creator.getUid()).build();
                        FamilyMemberActivity.this.startActivity(intent);
                    } else {
                        Intent intent = new IntentHelper.IntentBuilder(FamilyMemberActivity.this, UserInfoActivity.class)
                                .withFriendInfoId(creator.getUid()).build();
                        intent.putExtra("com.lorvofen.wemeet.extra.chat", 2);
                        FamilyMemberActivity.this.startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Selection flags are reset on every resume, so coming back from another screen shows no
        // entry as selected; the editing flag is not changed here.
        checkCreator();
        memberAdapter.clearMemberSelection();
        childAdapter.clearChildSelection();
        memberAdapter.notifyDataSetChanged();
        childAdapter.notifyDataSetChanged();
    }

    private void checkCreator() {

        if (creator != null) {
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id picks the query: 1 gives admin members and 2 gives children. Any other id gets
        // null.
        if (id == 1) {
            long gid = args.getLong("gid");
            return new AdminCursorLoader(id, gid, this);

        } else if (id == 2) {
            long gid = args.getLong("gid");
            return new ChildCursorLoader(id, gid, this);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks types are cast here so the rest of the code can work with
        // Cursor.
        onCursorLoaded((Loader<Cursor>) loader, (Cursor) data);
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {

        // A null cursor (no login user) keeps the previous cursor and adapter contents, and only
        // the visibility checks below run again.
        if (cursor != null) {
            if (loader.getId() == 1) {
                // Swaps in the new cursor and closes the old one. If the loader hands back the
                // same object, nothing is closed. Example: adminCursor A, new cursor B →
                // adminCursor becomes B and A is closed.
                Cursor oldCursor = adminCursor;
                if (oldCursor != cursor) {
                    adminCursor = cursor;
                }
                if (oldCursor != null && oldCursor != cursor) {
                    oldCursor.close();
                }

                fillAdminAdapter();
            } else {
                Cursor oldCursor = childCursor;
                if (oldCursor != cursor) {
                    childCursor = cursor;
                }
                if (oldCursor != null && oldCursor != cursor) {
                    oldCursor.close();
                }
                fillChildAdapter();
            }
        }

        // An empty or missing admin cursor hides the grid and shows the placeholder. The ViewStub
        // is inflated only while findViewById still finds it, and the inflated view is reused
        // after that.
        if (adminCursor != null && adminCursor.getCount() > 0) {
            if (null != noAdminView) noAdminView.setVisibility(View.GONE);
            adminGrid.setVisibility(View.VISIBLE);
        } else {
            ViewStub viewStub = (ViewStub) findViewById(R.id.meet_group_no_adminstrator);
            if (viewStub != null) {
                noAdminView = viewStub.inflate();
            }
            adminGrid.setVisibility(View.GONE);
            if (null != noAdminView) noAdminView.setVisibility(View.VISIBLE);
        }

        // The same switch for children, driven by childCursor and the meet_group_no_member stub.
        if (childCursor != null && childCursor.getCount() > 0) {
            if (null != noChildView) noChildView.setVisibility(View.GONE);
            memberGrid.setVisibility(View.VISIBLE);
        } else {
            ViewStub viewStub = (ViewStub) findViewById(R.id.meet_group_no_member);
            if (viewStub != null) {
                noChildView = viewStub.inflate();
            }
            if (null != noChildView) noChildView.setVisibility(View.VISIBLE);
            memberGrid.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

        // Both cursors are closed on a reset of either loader, but only if they are not closed
        // already.
        if (adminCursor != null && !adminCursor.isClosed()) {
            adminCursor.close();
        }

        if (childCursor != null && !childCursor.isClosed()) {
            childCursor.close();
        }
    }

    /**
     * Copies every admin row into Member objects, so the adapter does not depend on the cursor
     * after this call. A cursor with no rows gives an empty list.
     */
    private void fillAdminAdapter() {
        List<Member> members = new ArrayList<Member>();
        if (adminCursor != null) {

            // moveToFirst returns false on an empty cursor, which skips the do/while, whose body
            // would otherwise read a row that does not exist.
            if (adminCursor.moveToFirst()) {
                do {
                    members.add(RosterDao.readMember(adminCursor));
                } while (adminCursor.moveToNext());
            }

            memberAdapter.setMembers(members);
            memberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same conversion for children through ChildDao.cursorToChild; the adapter gets a new list on
     * each load.
     */
    private void fillChildAdapter() {
        List<Child> children = new ArrayList<Child>();
        if (childCursor != null) {
            children.clear();

            if (childCursor.moveToFirst()) {
                do {
                    children.add(ChildDao.cursorToChild(childCursor));
                } while (childCursor.moveToNext());
            }
            childAdapter.setChildren(children);
            childAdapter.notifyDataSetChanged();
        }
    }

    public void showManageDialog() {
        // The dialog is shown before its window content is replaced with the custom layout, and
        // setupDialogActions then looks up its buttons in dialogView.
        manageDialog = new AlertDialog.Builder(this).create();
        manageDialog.show();
        dialogView = View.inflate(getApplicationContext(), R.layout.meet_chat_layout_family_member_dialog, null);
        manageDialog.getWindow().setContentView(dialogView);
        Display display = this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = manageDialog.getWindow().getAttributes();
        // Full display width with bottom gravity makes the dialog a sheet along the bottom edge of
        // the screen.
        lp.width = display.getWidth();
        lp.gravity = Gravity.BOTTOM;
        manageDialog.getWindow().setAttributes(lp);
        setupDialogActions();
    }

    public void setupDialogActions() {
        TextView inviteNewMembers = (TextView) dialogView.findViewById(R.id.meet_invite_new_members);
        TextView createChief = (TextView) dialogView.findViewById(R.id.meet_create_child);
        TextView cancleBtn = (TextView) dialogView.findViewById(R.id.meet_cancle_group);
        TextView cancleAppBtn = (TextView) dialogView.findViewById(R.id.meet_cancle);

        // Admins get no invite entry, and the cancel entry is relabeled as delete child; it enters
        // editing mode only when there are children to select.
        if (currentMember.getRole() == Member.Role.MEMBER_ROLE_ADMIN) {
            inviteNewMembers.setVisibility(View.GONE);
            cancleBtn.setText(getString(R.string.meet_chat_child_delete));
            cancleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetUtils.isNetworkAvailable(FamilyMemberActivity.this)) {
                        // Entering editing mode shows the panel, redraws both grids with selection
                        // markers, binds the panel buttons, closes the dialog, and resets
                        // selectedItems and the finish button style.
                        if (childCursor.getCount() > 0) {
                            familyManagementPanel.setVisibility(View.VISIBLE);
                            editing = true;
                            memberAdapter.notifyDataSetChanged();
                            childAdapter.notifyDataSetChanged();
                            bindManageActions();
                            manageDialog.dismiss();
                            selectedItems.clear();
                            styleFinishButton();
                        } else {
                            CachedToast.showToastText(FamilyMemberActivity.this,
                                    getString(R.string.meet_chat_no_add_child), Toast.LENGTH_SHORT)
                                    .show();
                            manageDialog.dismiss();
                        }
                    } else {
                        CachedToast.showToastText(FamilyMemberActivity.this, getString(R.string.meet_net_error),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // Opens the invite screen for this group with group type 0; the entry is hidden for admins
        // but still gets this listener.
        inviteNewMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new IntentHelper.IntentBuilder(FamilyMemberActivity.this, InviteGenActivity.class)
                        .withGroupId(groupId).withGroupType(0).build();
                FamilyMemberActivity.this.startActivity(intent);
                manageDialog.dismiss();
            }
        });

        createChief.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new IntentHelper.IntentBuilder(FamilyMemberActivity.this, ChildCreateActivity.class)
                        .withGroupId(groupId).build();
                FamilyMemberActivity.this.startActivity(intent);
                manageDialog.dismiss();
            }
        });

        // For the creator the same entry enters editing mode when at least one admin or child
        // exists. For a member who is neither admin nor creator, this code sets no listener on it.
        if (currentMember.getRole() == Member.Role.MEMBER_ROLE_CREATOR) {
            cancleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetUtils.isNetworkAvailable(FamilyMemberActivity.this)) {
                        // currentMember is the object read in onStart, so this branch applies only
                        // if its role has changed from creator since the listener was bound.
                        if (currentMember.getRole() != Member.Role.MEMBER_ROLE_ADMIN && currentMember.getRole() != Member.Role.MEMBER_ROLE_CREATOR) {
                            familyManagementPanel.setVisibility(View.INVISIBLE);
                            CachedToast.showToastText(FamilyMemberActivity.this,
                                    getString(R.string.meet_chat_cont_remove_member), Toast.LENGTH_SHORT)
                                    .show();
                        } else if (adminCursor.getCount() <= 0 && childCursor.getCount() <= 0) {
                            CachedToast.showToastText(FamilyMemberActivity.this,
                                    getString(R.string.meet_chat_no_add_member), Toast.LENGTH_SHORT)
                                    .show();
                            manageDialog.dismiss();
                        } else {
                            familyManagementPanel.setVisibility(View.VISIBLE);
                            editing = true;
                            memberAdapter.notifyDataSetChanged();
                            childAdapter.notifyDataSetChanged();
                            bindManageActions();
                            manageDialog.dismiss();
                            selectedItems.clear();
                            styleFinishButton();
                        }
                    } else {
                        CachedToast.showToastText(FamilyMemberActivity.this, getString(R.string.meet_net_error),
                                Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }

        // Closes the dialog and turns editing off. The panel's own visibility is not changed here.
        cancleAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    manageDialog.dismiss();
                    selectedItems.clear();
                    styleFinishButton();
                    editing = false;
                    memberAdapter.notifyDataSetChanged();
                    childAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Restores the finish button's inactive style; an adapter's getView switches it to the active
     * blue style when it draws a selected entry.
     */
    public void styleFinishButton() {
        finishButton.setBackgroundResource(R.drawable.group_management_cancel_selector);
        finishButton.setTextColor(getResources().getColor(R.color.meet_title_textcolor));
    }

    public void bindManageActions() {

        // Cancel leaves editing mode without sending anything, clears both the adapters' flags and
        // selectedItems, and restores the inactive finish style.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editing = false;
                familyManagementPanel.setVisibility(View.INVISIBLE);

                selectedItems.clear();
                memberAdapter.clearMemberSelection();
                childAdapter.clearChildSelection();
                memberAdapter.notifyDataSetChanged();
                childAdapter.notifyDataSetChanged();
                finishButton.setBackgroundResource(R.drawable.group_management_cancel_selector);
                finishButton.setTextColor(getResources().getColor(R.color.meet_title_textcolor));
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishButton.setTextColor(getResources().getColor(R.color.meet_title_textcolor));
                // The panel hides before the network check, so offline the panel closes while
                // editing stays true.
                familyManagementPanel.setVisibility(View.INVISIBLE);
                if (NetUtils.isNetworkAvailable(FamilyMemberActivity.this)) {
                    editing = false;
                    if (selectedItems.size() > 0) {
                        // Only the last element of selectedItems is removed. Because getView
                        // appends a flagged item each time it draws it, the end of the list holds
                        // the most recently drawn selection.
                        if (selectedItems.get(selectedItems.size() - 1) instanceof Member) {
                            if (removeMemberTask != null) {
                                removeMemberTask.cancel(true);
                            }
                            removeMemberTask = new RemoveMemberTask(FamilyMemberActivity.this);
                            // The member's uid goes in as member_id; RemoveMemberTask reads it
                            // back as a long.
                            removeMemberTask.execute(new Request().addParam("member_id", ((Member) selectedItems.get(selectedItems.size() - 1)).getUid()).addParam("group_id", groupId));
                        } else if (selectedItems.get(selectedItems.size() - 1) instanceof Child) {
                            if (removeChildTask != null) {
                                removeChildTask.cancel(true);
                            }
                            removeChildTask = new RemoveChildTask(FamilyMemberActivity.this);
                            // The child id goes in as child_id; RemoveChildTask reads it back as
                            // an int.
                            removeChildTask.execute(new Request().addParam("child_id", ((Child) selectedItems.get(selectedItems.size() - 1)).getChildId()).addParam("group_id", groupId));
                        }
                    } else if (currentMember.getRole() == Member.Role.MEMBER_ROLE_ADMIN) {
                        CachedToast.showToastText(FamilyMemberActivity.this, getString(R.string.meet_chat_family_select_child), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        CachedToast.showToastText(FamilyMemberActivity.this, getString(R.string.meet_chat_family_select_member), Toast.LENGTH_SHORT)
                                .show();
                    }
                    // After a send or a prompt, all selection state is cleared so the next editing
                    // session starts empty.
                    childAdapter.clearChildSelection();
                    memberAdapter.clearMemberSelection();
                    memberAdapter.notifyDataSetChanged();
                    childAdapter.notifyDataSetChanged();
                    selectedItems.clear();
                } else {
                    CachedToast.showToastText(FamilyMemberActivity.this, getString(R.string.meet_net_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Feeds the admin grid from a list of Member objects and keeps one integer flag per position,
     * where 1 means selected.
     */
    private class MemberAdapter extends BaseAdapter {

        private List<Member> members = new ArrayList<Member>();
        /**
         * Flags are looked up by position, so the list needs at least as many entries as members.
         */
        private List<Integer> selectedFlags = new ArrayList<Integer>();
        /**
         * Position of the last toggled member, or -1 before any toggle; clearMemberSelection does
         * not reset it.
         */
        private int selectedIndex = -1;
        private Context context;
        private LayoutInflater inflater;

        public MemberAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Replaces the member list, then appends one 0 flag per member without removing earlier
         * flags. Example: two loads of 3 members leave 6 flags, and positions 0–2 use the first
         * three.
         */
        public void setMembers(List<Member> users) {
            members.clear();
            members.addAll(users);

            for (int i = 0; i < members.size(); ++i) {
                selectedFlags.add(0);
            }
        }

        @Override
        public int getCount() {
            return (null != members) ? members.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (null != members) ? members.get(position) : null;
        }

        @Override
        public long getItemId(int position) {

            // The uid returned here becomes the id argument of the admin grid's click listener.
            return members.get(position).getUid();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            if (null == view) {
                view = inflater.inflate(R.layout.meet_chat_layout_member_editor, null);
                holder = new ViewHolder();
                holder.avatarView = (ImageView) view.findViewById(R.id.meet_group_member_avater);
                holder.editorView = (ImageView) view.findViewById(R.id.meet_group_member_editor);
                holder.nameView = (TextView) view.findViewById(R.id.meet_group_user_name);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Member m = members.get(position);
            String headUrl = m.getAvatarUrl(app);
            ImageDisplayHelper.displaySampledUserHeadAlt(this.context, headUrl,
                    holder.avatarView);
            holder.nameView.setText(User.getDisplayName(m));

            // Drawing a flagged row also records the member in selectedItems and switches the
            // finish button to its active style, so selection takes effect through rendering.
            if (selectedFlags.get(position) == 1) {
                holder.editorView.setBackgroundResource(R.drawable.meet_group_selected);
                selectedItems.add(m);
                finishButton.setBackgroundResource(R.drawable.blue_btn_selector);
                finishButton.setTextColor(getResources().getColor(R.color.meet_white_color));
            } else {
                holder.editorView.setBackgroundResource(R.drawable.meet_group_select_normal);
            }

            if (null != currentMember) {

                // Selection markers are visible only for the creator in editing mode; admins and
                // others never see them on this grid.
                if (editing && currentMember.getRole() == Member.Role.MEMBER_ROLE_CREATOR) {
                    holder.editorView.setVisibility(View.VISIBLE);

                } else {
                    holder.editorView.setVisibility(View.INVISIBLE);
                }
            } else {
                // A null currentMember here means onStart found no membership, so the activity is
                // closed.
                FamilyMemberActivity.this.finish();
            }

            return view;
        }

        /**
         * Clears the previous selection and flips the tapped one, keeping at most one flag set
         * from toggles. Example: selectedIndex 2, tap 5 → flag[2]=0, flag[5]=1, selectedIndex=5.
         */
        public void toggleMember(int position) {

            if (selectedIndex != -1) {
                selectedFlags.set(selectedIndex, 0);
                if (selectedFlags.get(position) == 1) {
                    selectedFlags.set(position, 0);
                } else {
                    selectedFlags.set(position, 1);
                }
                selectedIndex = position;
            } else {
                selectedFlags.set(position, 1);
                selectedIndex = position;
            }

            // Redrawing runs getView, which is where the selected member reaches selectedItems.
            this.notifyDataSetChanged();
        }

        /**
         * Resets flags only for current positions and leaves selectedIndex as it is; callers
         * redraw with notifyDataSetChanged afterward.
         */
        public void clearMemberSelection() {
            for (int index = 0; index < members.size(); ++index) {
                selectedFlags.set(index, 0);
            }
        }
    }

    /**
     * Feeds the children grid in the same way as MemberAdapter, with one integer flag per child
     * position.
     */
    private class ChildAdapter extends BaseAdapter {
        private List<Child> children = new ArrayList<Child>();
        private List<Integer> selectedFlags = new ArrayList<Integer>();
        private int selectedIndex = -1;
        private Context context;
        private LayoutInflater inflater;

        public ChildAdapter(Context context) {

            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Same behavior as setMembers: the list is replaced and one 0 flag per child is appended
         * to the flags already present.
         */
        public void setChildren(List<Child> children) {
            this.children.clear();
            this.children.addAll(children);
            for (int i = 0; i < this.children.size(); ++i) {
                selectedFlags.add(0);
            }
        }

        @Override
        public int getCount() {
            return (null != this.children) ? this.children.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (null != this.children) ? children.get(position) : null;
        }

        @Override
        public long getItemId(int position) {

            // The child id returned here becomes the id argument of the children grid's click
            // listener.
            return (null != this.children) ? children.get(position).getChildId() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder memberViewHolder;
            View view = convertView;
            if (null == view) {
                view = inflater.inflate(R.layout.meet_chat_layout_member_editor, null);
                memberViewHolder = new ViewHolder();
                memberViewHolder.avatarView = (ImageView) view.findViewById(R.id.meet_group_member_avater);
                memberViewHolder.editorView = (ImageView) view.findViewById(R.id.meet_group_member_editor);
                memberViewHolder.nameView = (TextView) view.findViewById(R.id.meet_group_user_name);
                view.setTag(memberViewHolder);
            } else {
                memberViewHolder = (ViewHolder) view.getTag();
            }

            Child c = this.children.get(position);
            String headUrl = c.getAvatarUrl(app);
            ImageDisplayHelper.displaySampledUserHead(this.context, headUrl, memberViewHolder.avatarView);
            memberViewHolder.nameView.setText(c.getName());

            // A flagged child is appended to selectedItems on every draw, and the finish button
            // switches to its active style.
            if (selectedFlags.get(position) == 1) {
                memberViewHolder.editorView.setBackgroundResource(R.drawable.meet_group_selected);
                selectedItems.add(c);
                finishButton.setBackgroundResource(R.drawable.blue_btn_selector);
                finishButton.setTextColor(getResources().getColor(R.color.meet_white_color));
            } else {
                memberViewHolder.editorView.setBackgroundResource(R.drawable.meet_group_select_normal);
            }

            // Unlike the admin grid, child markers show in editing mode for any role that entered
            // it.
            if (editing) {
                memberViewHolder.editorView.setVisibility(View.VISIBLE);
            } else {
                memberViewHolder.editorView.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        /**
         * Single-selection toggle with the same rules as toggleMember, applied to children.
         */
        public void toggleChild(int position) {
            if (selectedIndex != -1) {
                selectedFlags.set(selectedIndex, 0);
                if (selectedFlags.get(position) == 1) {
                    selectedFlags.set(position, 0);
                } else {
                    selectedFlags.set(position, 1);
                }
                selectedIndex = position;
            } else {
                selectedFlags.set(position, 1);
                selectedIndex = position;
            }

            this.notifyDataSetChanged();
        }

        public void clearChildSelection() {

            for (int index = 0; index < this.children.size(); ++index) {
                selectedFlags.set(index, 0);
            }
        }

    }

    /**
     * Shared by both adapters because both inflate meet_chat_layout_member_editor with the same
     * three views.
     */
    private static class ViewHolder {
        public ImageView avatarView;
        public ImageView editorView;
        public TextView nameView;
    }

    /**
     * Queries the local group store for members with the admin role in one group, as seen by the
     * login user.
     */
    private static class AdminCursorLoader extends AbstractCursorLoader {

        /**
         * getId is overridden to return the id passed in, and onCursorLoaded uses that id to tell
         * the two loaders apart.
         */
        private int loaderId;
        private long groupId;

        /**
         * Registered on each loaded cursor so that a change to the underlying data forces a new
         * load.
         */
        private final Loader<Cursor>.ForceLoadContentObserver contentObserver;

        public AdminCursorLoader(int id, long gid, Context context) {
            super(context);
            this.loaderId = id;
            this.groupId = gid;
            contentObserver = new Loader.ForceLoadContentObserver();
        }

        @Override
        public int getId() {
            return loaderId;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = null;
            // Without a login user no query runs and null is returned, which onCursorLoaded
            // ignores.
            if (app.getLoginUser() != null) {
                cursor = app.getCoreClient().getGroupDao().queryMembers(app.getLoginUser().getUid(), groupId, Member.Role.MEMBER_ROLE_ADMIN);
                if (cursor != null) {
                    // getCount makes the cursor run its query on this background thread rather
                    // than later on the UI thread.
                    cursor.getCount();
                    cursor.registerContentObserver(contentObserver);
                }
            }

            return cursor;
        }

    }

    /**
     * Loads the children of one group from the local child store; it does not take a user id.
     */
    private static class ChildCursorLoader extends AbstractCursorLoader {

        private int loaderId;
        private long groupId;

        private final Loader<Cursor>.ForceLoadContentObserver contentObserver;

        public ChildCursorLoader(int id, long gid, Context context) {
            super(context);
            this.loaderId = id;
            this.groupId = gid;
            contentObserver = new Loader.ForceLoadContentObserver();
        }

        @Override
        public int getId() {
            return loaderId;
        }

        @Override
        public Cursor loadInBackground() {

            Cursor cursor = null;
            if (app.getLoginUser() != null) {
                // The login user check only gates the query; the child query itself uses only the
                // group id.
                cursor = app.getCoreClient().getChildDao().queryGroupChildren(groupId);
                if (cursor != null) {
                    cursor.getCount();
                    cursor.registerContentObserver(contentObserver);
                }
            }

            return cursor;
        }

    }

    /**
     * Syncs the group's children from the server into local storage; the child loader's observer
     * then picks up the changes.
     */
    private class LoadGroupTask extends RequestDialogTask {

        public LoadGroupTask(Context context) {
            super(context);
        }

        @Override
        protected Response sendRequest(Request request) {
            long groupId = request.getLongParam("group_id");

            ChildApi childApi = new ChildApi(FamilyMemberActivity.this);
            childApi.syncChildren(groupId);
            // The sync result is not passed on; an empty response is returned either way.
            return super.createEmptyResponse();
        }

    }

    /**
     * Deletes a child on the server and, when that succeeds, removes the child from the group in
     * the local store.
     */
    private class RemoveChildTask extends RequestDialogTask {

        public RemoveChildTask(Context context) {
            super(context);
        }

        @Override
        protected Response sendRequest(Request request) {

            int child_id = request.getIntParam("child_id");
            long group_id = request.getLongParam("group_id");

            ChildApi api = new ChildApi(FamilyMemberActivity.this);
            Result ret = api.deleteChild(group_id, child_id);
            // The local removal runs only when the server returns code 0. If it then fails, the
            // code becomes -9999, so a server success with a local failure is not reported as
            // success.
            if(ret!=null&&ret.getCode() == 0)
            if (!app.getCoreClient().getChildDao().removeChildFromGroup(child_id, group_id)) {
                ret.setCode(-9999);
            }
            // The result, which may be null, is returned under the key "result" for onResponse.
            return new Response.Builder().getResponse().addParam("result", ret);
        }

        @Override
        protected void onResponse(Response response) {
            // Only the base handling runs here; no toast is shown for a child removal.
            super.onResponse(response);
        }

    }

    /**
     * Deletes an admin member from the family on the server, then removes the member from the
     * local group store.
     */
    private class RemoveMemberTask extends RequestDialogTask {

        public RemoveMemberTask(Context context) {
            super(context);
        }

        @Override
        protected Response sendRequest(Request request) {

            long member_id = request.getLongParam("member_id");
            long group_id = request.getLongParam("group_id");
            MemberApi memberApi = new MemberApi(FamilyMemberActivity.this);
            Result ret = memberApi.deleteFamilyMember(member_id, group_id);
            // The local removal runs only when the server reports code 0, and a local failure
            // changes the code to -9999.
            if(ret!=null&&ret.getCode() == 0)
            if (!app.getCoreClient().getGroupDao().removeMember(group_id, member_id, true, false)) //从本地删除
            {//删除失败
                ret.setCode(-9999);
            }

            return new Response.Builder().getResponse().addParam("result", ret);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            // Code 0 shows the success toast. A nonzero code, including -9999 from a local
            // failure, or a null result shows the system error toast.
            Result ret = (Result) response.getObjectParam("result");

            if(ret!=null){
                if(ret.getCode() == 0){
                    CachedToast.showToastText(FamilyMemberActivity.this,
                            getString(R.string.meet_chat_remove_family_success),
                            Toast.LENGTH_SHORT).show();
                }else{
                    CachedToast.showToastText(FamilyMemberActivity.this, getString(R.string.meet_system_error),
                            Toast.LENGTH_SHORT).show();
                }
            }else{
                CachedToast.showToastText(FamilyMemberActivity.this, getString(R.string.meet_system_error),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
