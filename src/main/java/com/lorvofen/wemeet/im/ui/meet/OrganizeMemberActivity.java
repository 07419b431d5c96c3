/*
 * Shows a group's creator, its administrators and its other members, and lets a creator or
 * administrator promote, demote or remove one of them. onCreate wires the views and starts two
 * cursor loaders: id 2 loads administrators and id 1 loads members with no role. bindCursor keeps
 * each returned cursor, rebuilds the matching adapter's list and switches between each grid and
 * its empty-state stub. The settings icon opens a bottom dialog that sets the mode flags read by
 * the grid click listeners and both adapters. The management bar's finish button then sends the
 * last selected member's uid to one of three request tasks, and each task calls the server before
 * updating the local group store.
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
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.account.PersonalInfoActivity;
import com.lorvofen.wemeet.base.ui.account.SearchFriendAddActivity;
import com.lorvofen.wemeet.base.ui.account.UserInfoActivity;
import com.lorvofen.wemeet.im.core.api.MemberApi;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.store.RosterDao;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the LoaderCallbacks for both grids and tells the two loaders apart only by their ids, 1
 * for members and 2 for administrators.
 */
public class OrganizeMemberActivity extends AbstractGroupFragmentActivity
        implements LoaderManager.LoaderCallbacks {
    private GridView adminGrid, memberGrid;
    private MemberListAdapter memberAdapter;
    private AdminListAdapter adminAdapter;

    /**
     * Both loaders return Cursor objects, so the result is cast and passed to bindCursor along
     * with the loader, whose id picks the grid.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        bindCursor(loader, (Cursor) data);
    }

    /**
     * These views stay null until bindCursor first finds the matching cursor empty and inflates
     * the ViewStub that holds them.
     */
    View adminEmptyView, memberEmptyView;

    private ImageView creatorAvatarView, creatorSexView, settingsView;
    private TextView creatorNameView, creatorSignView;
    private TextView backView;
    private RelativeLayout managementBar;
    private Button cancelButton, finishButton;
    /**
     * The activity owns these cursors. bindCursor closes the one it replaces, and onLoaderReset
     * closes both.
     */
    private Cursor adminCursor, memberCursor;

    private Dialog dialog;
    private View dialogView;

    /**
     * Mode flags shared by the grid click listeners, the adapters' isEnabled and getView, and the
     * management buttons. Member-select means choosing a member to promote, admin-select means
     * choosing an administrator to demote, and removeMode combined with either means choosing
     * someone to remove from the group.
     */
    private boolean memberSelectMode = false;
    private boolean adminSelectMode = false;
    private boolean removeMode = false;
    /**
     * Filled by the adapters' getView with each row drawn while its flag is 1. The finish button
     * only ever sends the last entry.
     */
    private List<Object> selectedMembers = new ArrayList<>();
    private RemoveMemberTask removeMemberTask;
    private RemoveAdminTask removeAdminTask;
    private AddAdminTask addAdminTask;

    private Member creatorMember;
    private Member selfMember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate runs, so the base class's onCreate already finds
        // the content view in place.
        this.setContentView(R.layout.meet_activity_organize_member);
        super.onCreate(savedInstanceState);

        this.setTitleText(this.getString(R.string.meet_chat_page_organize_member));

        creatorSexView = (ImageView) this.findViewById(R.id.meet_group_creator_sex);
        creatorNameView = (TextView) this.findViewById(R.id.meet_group_creator_name);
        creatorSignView = (TextView) this.findViewById(R.id.meet_group_creator_sign);
        creatorAvatarView = (ImageView) this.findViewById(R.id.meet_group_creator_avater);
        backView = (TextView) this.findViewById(R.id.wowo_about_back);
        settingsView = (ImageView) this.findViewById(R.id.meet_group_member_set);
        adminGrid = (GridView) this.findViewById(R.id.meet_group_adminstrator);
        memberGrid = (GridView) this.findViewById(R.id.meet_group_member);
        managementBar = (RelativeLayout) this.findViewById(R.id.meet_group_management);
        managementBar.setVisibility(View.INVISIBLE);
        cancelButton = (Button) this.findViewById(R.id.meet_group_management_cancel);
        finishButton = (Button) this.findViewById(R.id.meet_group_management_finish);

        Intent intent = this.getIntent();

        // groupId is an inherited field. The extra defaults to 0 when it is absent, and the next
        // check treats that default as invalid.
        groupId = intent.getLongExtra("com.lorvofen.wemeet.extra.group_id", 0);

        if (groupId <= 0) {
            this.finish();
        }

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrganizeMemberActivity.this.finish();
            }
        });

        // In admin-select or remove mode, a tap clears the member grid's selection and toggles
        // this row, so only one grid holds a selection at a time. Outside those modes, the tap
        // opens the tapped user's profile.
        adminGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
                if (adminSelectMode || removeMode) {
                    memberAdapter.clearSelection();
                    memberAdapter.notifyDataSetChanged();
                    adminAdapter.toggleSelection(position);
                    return;
                }
                // The id comes from the adapter's getItemId, which is the member's uid, narrowed
                // to int. Rows with a non-positive uid are ignored.
                final int uid = (int) id;
                if (uid > 0) {
                    // Routing rule: the logged-in user's own uid opens PersonalInfoActivity. A
                    // roster status equal to the ordinal of ItemType.both opens UserInfoActivity
                    // with chat extra 2. Any other status opens SearchFriendAddActivity for that
                    // uid.
                    int relationship = app.getCoreClient().getRosterStore().getRosterStatus(app.getLoginUser().getUid(), uid);
                    if (app.getLoginUser().getUid() == uid) {
                        Intent intent = new Intent(OrganizeMemberActivity.this, PersonalInfoActivity.class);
                        OrganizeMemberActivity.this.startActivity(intent);
                    } else {
                        if (relationship != RosterPacket.ItemType.both.ordinal()) {
                            Intent intent = new IntentBuilder(OrganizeMemberActivity.this, SearchFriendAddActivity.class)
                                    .withFriendInfoId(uid)
                                    .build();
                            OrganizeMemberActivity.this.startActivity(intent);
                        } else {
                            Intent intent = new IntentBuilder(OrganizeMemberActivity.this, UserInfoActivity.class)
                                    .withFriendInfoId(uid)
                                    .build();
                            intent.putExtra("com.lorvofen.wemeet.extra.chat", 2);
                            OrganizeMemberActivity.this.startActivity(intent);
                        }
                    }
                }
            }
        });

        // Mirrors the admin grid's listener, but selection is driven by memberSelectMode and
        // clears the admin grid instead.
        memberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                if (memberSelectMode || removeMode) {
                    adminAdapter.clearSelection();
                    adminAdapter.notifyDataSetChanged();
                    memberAdapter.toggleSelection(position);
                    return;
                }
                final int uid = (int) id;
                if (uid > 0) {
                    int relationship = app.getCoreClient().getRosterStore().getRosterStatus(app.getLoginUser().getUid(), uid);
                    if (app.getLoginUser().getUid() == uid) {
                        Intent intent = new Intent(OrganizeMemberActivity.this, PersonalInfoActivity.class);
                        OrganizeMemberActivity.this.startActivity(intent);
                    } else {
                        if (relationship != RosterPacket.ItemType.both.ordinal()) {
                            Intent intent = new IntentBuilder(OrganizeMemberActivity.this, SearchFriendAddActivity.class)
                                    .withFriendInfoId(uid)
                                    .build();
                            OrganizeMemberActivity.this.startActivity(intent);
                        } else {
                            Intent intent = new IntentBuilder(OrganizeMemberActivity.this, UserInfoActivity.class)
                                    .withFriendInfoId(uid)
                                    .build();
                            intent.putExtra("com.lorvofen.wemeet.extra.chat", 2);
                            OrganizeMemberActivity.this.startActivity(intent);
                        }
                    }
                }
            }
        });
        // Each init method creates its adapter before starting its loader, so bindCursor finds the
        // adapter ready even when initLoader delivers cached data at once.
        this.initAdminList();
        this.initMemberList();
    }

    private void initAdminList() {

        adminAdapter = new AdminListAdapter(this);
        this.adminGrid.setAdapter(adminAdapter);

        Bundle pagerBundle = new Bundle();
        pagerBundle.putLong("gid", groupId);
        // Loader id 2 must match the admin branch in onCreateLoader and bindCursor. initLoader
        // reuses an existing loader with the same id instead of creating a new one.
        this.getSupportLoaderManager().initLoader(2, pagerBundle, this);
    }

    private void initMemberList() {

        memberAdapter = new MemberListAdapter(this);
        this.memberGrid.setAdapter(memberAdapter);

        Bundle pagerBundle = new Bundle();
        pagerBundle.putLong("gid", groupId);
        // Loader id 1 is also the case bindCursor falls back to for any id other than 2.
        this.getSupportLoaderManager().initLoader(1, pagerBundle, this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Both the caller's own membership and the creator are re-read every time the screen
        // starts, so role changes made elsewhere apply when the user returns. onResume relies on
        // selfMember being set here.
        selfMember = app.getCoreClient().getGroupDao().getMember(app.getLoginUser().getUid(), groupId);
        if (selfMember == null) {
        }
        // Without a creator record for this group, the screen closes.
        creatorMember = app.getCoreClient().getGroupDao().getOwner(app.getLoginUser().getUid(), groupId);
        if (creatorMember == null) {
            this.finish();
        } else if (creatorMember != null) {
            // A sex value of 1 gets the male badge and any other positive value gets the female
            // badge. Zero or a negative value leaves the badge's background untouched.
            if (creatorMember.getSex() > 0) {
                if (creatorMember.getSex() == 1) {
                    creatorSexView.setBackgroundResource(R.drawable.meet_group_creator_man);

                } else {
                    creatorSexView.setBackgroundResource(R.drawable.meet_group_creator_women);
                }
            }
            creatorNameView.setText(User.getDisplayName(creatorMember));
            ImageDisplayHelper.displaySampledUserHead(this,
                    creatorMember.getAvatarUrl(app), creatorAvatarView);

            // A null or empty status message is replaced by the "not set" placeholder string.
            if ((creatorMember.getStatusMessage() != null) && !creatorMember.getStatusMessage().equals("")) {
                creatorSignView.setText(creatorMember.getStatusMessage());
            } else {
                creatorSignView.setText(this.getString(R.string.meet_user_not_set_sign));
            }
            // Uses the same three-way routing as the grids, keyed by the creator's uid.
            creatorAvatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int relationship = app.getCoreClient().getRosterStore().getRosterStatus(app.getLoginUser().getUid(), creatorMember.getUid());
                    if (app.getLoginUser().getUid() == creatorMember.getUid()) {
                        Intent intent = new Intent(OrganizeMemberActivity.this, PersonalInfoActivity.class);
                        OrganizeMemberActivity.this.startActivity(intent);
                    } else {
                        if (relationship != RosterPacket.ItemType.both.ordinal()) {
                            Intent intent = new IntentBuilder(OrganizeMemberActivity.this, SearchFriendAddActivity.class)
                                    .withFriendInfoId(creatorMember.getUid())
                                    .build();
                            OrganizeMemberActivity.this.startActivity(intent);
                        } else {
                            Intent intent = new IntentBuilder(OrganizeMemberActivity.this, UserInfoActivity.class)
                                    .withFriendInfoId(creatorMember.getUid())
                                    .build();
                            intent.putExtra("com.lorvofen.wemeet.extra.chat", 2);
                            OrganizeMemberActivity.this.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onStart, so the settings icon is decided from the selfMember just
        // reloaded.
        updateSettingsVisibility();
    }

    /**
     * A creator or administrator gets a settings click that clears all modes, hides the management
     * bar and opens the dialog. Any other role hides the icon. When selfMember is null, the icon
     * is left as it is.
     */
    private void updateSettingsVisibility() {
        if (creatorMember != null) {
        }
        if (selfMember != null) {
            if (selfMember.getRole() == Member.Role.MEMBER_ROLE_CREATOR
                    || selfMember.getRole() == Member.Role.MEMBER_ROLE_ADMIN) {
                settingsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OrganizeMemberActivity.this.resetModes();
                        if (managementBar.getVisibility() == View.VISIBLE) {
                            managementBar.setVisibility(View.INVISIBLE);
                        }
                        OrganizeMemberActivity.this.showManagementDialog();
                    }
                });
            } else {
                settingsView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any task still running is cancelled with cancel(true) whenever the screen leaves the
        // foreground.
        if (removeMemberTask != null) {
            removeMemberTask.cancel(true);
        }
        if (removeAdminTask != null) {
            removeAdminTask.cancel(true);
        }
        if (addAdminTask != null) {
            addAdminTask.cancel(true);
        }
    }

    /**
     * Clears the three mode flags and the shared selection list, then redraws both grids. The
     * adapters' per-row flags are left as they are, because clearSelection handles those.
     */
    public void resetModes() {
        memberSelectMode = false;
        adminSelectMode = false;
        removeMode = false;
        selectedMembers.clear();
        adminAdapter.notifyDataSetChanged();
        memberAdapter.notifyDataSetChanged();
    }

    /**
     * Id 1 builds a loader for members with no role and id 2 builds one for administrators. Both
     * read the group id from the "gid" bundle entry. Any other id yields null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 1) {
            return new MemberCursorLoader(id, args.getLong("gid"), this);
        } else if (id == 2) {
            return new AdminCursorLoader(id, args.getLong("gid"), this);
        }
        return null;
    }


    /**
     * For a non-null cursor, the loader id picks the field: 2 stores it as adminCursor and
     * anything else as memberCursor. The matching list is then rebuilt. After that, and even when
     * the cursor is null, both grids are switched between content and empty view from the current
     * cursor counts.
     */
    public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {
            if (loader.getId() == 2) {
                Cursor oldCursor = adminCursor;
                if (oldCursor != cursor) {
                    adminCursor = cursor;
                }
                // The old cursor is closed only when it differs from the new one, so a loader that
                // delivers the same cursor again does not close the cursor still in use.
                if (oldCursor != null && oldCursor != cursor) {
                    oldCursor.close();
                }
                refreshAdminList();
            } else {
                Cursor oldCursor = memberCursor;
                if (oldCursor != cursor) {
                    memberCursor = cursor;
                }
                if (oldCursor != null && oldCursor != cursor) {
                    oldCursor.close();
                }
                refreshMemberList();
            }
        }

        if (adminCursor != null && adminCursor.getCount() > 0) {
            if (adminEmptyView != null)
                adminEmptyView.setVisibility(View.GONE);
            adminGrid.setVisibility(View.VISIBLE);
        } else {
            // findViewById finds the stub only until its first inflate, because inflating replaces
            // the stub in the hierarchy. Later empty results reuse the view kept in
            // adminEmptyView.
            ViewStub viewStub = (ViewStub) findViewById(R.id.meet_group_no_adminstrator);
            if (viewStub != null) {
                adminEmptyView = viewStub.inflate();
            }
            adminGrid.setVisibility(View.GONE);
            if (adminEmptyView != null)
                adminEmptyView.setVisibility(View.VISIBLE);
        }

        if (memberCursor != null && memberCursor.getCount() > 0) {
            if (memberEmptyView != null)
                memberEmptyView.setVisibility(View.GONE);
            memberGrid.setVisibility(View.VISIBLE);
        } else {

            ViewStub viewStub = (ViewStub) findViewById(R.id.meet_group_no_member);
            if (viewStub != null) {
                memberEmptyView = viewStub.inflate();
            }
            memberGrid.setVisibility(View.GONE);
            memberEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Whichever loader resets, both cursors are closed if they are still open.
        if (adminCursor != null && !adminCursor.isClosed()) {
            adminCursor.close();
        }
        if (memberCursor != null && !memberCursor.isClosed()) {
            memberCursor.close();
        }

    }

    /**
     * Reads every row of memberCursor through RosterDao.readMember into a new list and hands it to
     * the adapter. An empty cursor gives an empty list, and a null cursor leaves the adapter
     * unchanged.
     */
    private void refreshMemberList() {
        List<Member> admins = new ArrayList<>();
        if (memberCursor != null) {
            admins.clear();
            if (memberCursor.moveToFirst()) {
                do {
                    Member member = RosterDao.readMember(memberCursor);
                    admins.add(member);
                } while (memberCursor.moveToNext());
            }

            if (memberAdapter != null) {
                memberAdapter.setMembers(admins);
                memberAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Same as refreshMemberList, but it reads adminCursor into the admin adapter.
     */
    private void refreshAdminList() {
        List<Member> admins = new ArrayList<>();
        if (adminCursor != null) {
            admins.clear();
            if (adminCursor.moveToFirst()) {
                do {
                    Member member = RosterDao.readMember(adminCursor);
                    admins.add(member);
                } while (adminCursor.moveToNext());
            }

            if (adminAdapter != null) {
                adminAdapter.setMembers(admins);
                adminAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Loads the group's administrators for the logged-in user. It returns a null cursor when no
     * user is logged in, and bindCursor then skips storing it.
     */
    private static class AdminCursorLoader extends AbstractCursorLoader {

        private int loaderId;
        private long groupId;

        /**
         * A ForceLoadContentObserver makes the loader reload when the data behind the registered
         * cursor reports a change.
         */
        private final Loader.ForceLoadContentObserver contentObserver;

        public AdminCursorLoader(int loaderId, long groupId, Context context) {
            super(context);
            this.loaderId = loaderId;
            this.groupId = groupId;
            contentObserver = new ForceLoadContentObserver();

        }

        /**
         * Returns the id given at construction. bindCursor reads this id to tell the two loaders
         * apart.
         */
        @Override
        public int getId() {
            return this.loaderId;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = null;
            if (this.app.getLoginUser() != null) {
                cursor = this.app.getCoreClient().getGroupDao().queryMembers(this.app.getLoginUser().getUid(), groupId, Member.Role.MEMBER_ROLE_ADMIN);
                if (cursor != null) {
                    // Ensure the cursor window is filled
                    cursor.getCount();
                    // Registering the observer on the returned cursor ties later content changes
                    // to a reload of this same loader.
                    cursor.registerContentObserver(contentObserver);
                }
            }
            return cursor;
        }

    }

    /**
     * Same as AdminCursorLoader, but it queries members whose role is MEMBER_ROLE_NONE, the rows
     * shown in the member grid.
     */
    private static class MemberCursorLoader extends AbstractCursorLoader {

        private int loaderId;
        private long groupId;

        private final Loader.ForceLoadContentObserver contentObserver;

        public MemberCursorLoader(int loaderId, long groupId, Context context) {
            super(context);
            this.loaderId = loaderId;
            this.groupId = groupId;
            contentObserver = new ForceLoadContentObserver();

        }

        @Override
        public int getId() {
            return this.loaderId;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = null;
            if (this.app.getLoginUser() != null) {
                cursor = this.app.getCoreClient().getGroupDao().queryMembers(this.app.getLoginUser().getUid(), groupId, Member.Role.MEMBER_ROLE_NONE);
                if (cursor != null) {
                    // Ensure the cursor window is filled
                    cursor.getCount();
                    cursor.registerContentObserver(contentObserver);
                }
            }
            return cursor;
        }

    }

    /**
     * Backs the admin grid. Row state is kept in selectedFlags by position, with 0 for not
     * selected and 1 for selected. lastPosition remembers the most recently toggled row so only
     * one row stays selected.
     */
    private class AdminListAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private List<Member> members = new ArrayList<>();
        /**
         * A flag is read by row position, so this list must hold at least as many entries as
         * members.
         */
        private List<Integer> selectedFlags = new ArrayList<>();
        private int lastPosition = -1;

        public AdminListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Rows are disabled while a member is being chosen for promotion outside remove mode, so
         * taps on the admin grid do nothing then.
         */
        @Override
        public boolean isEnabled(int position) {
            boolean enabled;
            if (memberSelectMode && !removeMode) {
                enabled = false;
            } else {
                enabled = true;
            }

            return enabled;
        }

        /**
         * Replaces the member list and appends one 0 flag for each member. Flags already in the
         * list are kept, so flags are matched to rows by position, not by member.
         */
        public void setMembers(List<Member> members) {
            this.members.clear();
            this.members.addAll(members);
            for (int i = 0; i < this.members.size(); i++) {
                this.selectedFlags.add(0);
            }
        }

        @Override
        public int getCount() {
            return (this.members != null) ? this.members.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (this.members != null) ? this.members.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The uid is returned as the row id. The grid click listeners read it as the member's
            // uid.
            return this.members.get(position).getUid();
        }

        /**
         * Rows reuse their ViewHolder when the grid recycles a view. A selected row gets the
         * selected badge, is added to selectedMembers and turns the finish button blue with white
         * text. The badge is shown only to the creator in remove or admin-select mode.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = this.inflater.inflate(R.layout.meet_chat_layout_member_editor, null);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.meet_group_member_avater);
                holder.editorView = (ImageView) convertView.findViewById(R.id.meet_group_member_editor);
                holder.nameView = (TextView) convertView.findViewById(R.id.meet_group_user_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Member member = this.members.get(position);
            String url = member.getAvatarUrl(app);
            ImageDisplayHelper.displaySampledUserHeadAlt(context, url, holder.avatarView);

            holder.nameView.setText(User.getDisplayName(member));
            if (selectedFlags.get(position) == 1) {
                holder.editorView.setBackgroundResource(R.drawable.meet_group_selected);
                // The shared list gains this member on each draw of a selected row. The finish
                // handler reads only its last element.
                OrganizeMemberActivity.this.selectedMembers.add(member);
                finishButton.setBackgroundResource(R.drawable.blue_btn_selector);
                finishButton.setTextColor(getResources().getColor(R.color.meet_white_color));
            } else {
                holder.editorView.setBackgroundResource(R.drawable.meet_group_select_normal);
            }
            // Only the creator sees selection badges on administrators, so an administrator cannot
            // pick another administrator here.
            if (selfMember != null && selfMember.getRole() == Member.Role.MEMBER_ROLE_CREATOR && (removeMode || adminSelectMode)) {
                holder.editorView.setVisibility(View.VISIBLE);
            } else {
                holder.editorView.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        /**
         * Worked example: starting with lastPosition -1, tapping row 3 sets flag[3]=1. Tapping row
         * 5 next clears flag[3] and sets flag[5]=1. Tapping row 5 again first clears it as the
         * previous row, then finds 0 and sets it back to 1, so the row stays selected.
         */
        public void toggleSelection(int position) {
            if (lastPosition != -1) {
                selectedFlags.set(lastPosition, 0);
                if (selectedFlags.get(position) == 1) {
                    selectedFlags.set(position, 0);
                } else {
                    selectedFlags.set(position, 1);
                }
                lastPosition = position;
            } else {
                selectedFlags.set(position, 1);
                lastPosition = position;
            }

            // The redraw runs getView again, which adds the newly selected member to
            // selectedMembers and restyles the finish button.
            notifyDataSetChanged();
        }

        /**
         * Only the flags are zeroed. lastPosition and the view are left unchanged, so callers
         * redraw the grid with notifyDataSetChanged.
         */
        public void clearSelection() {
            for (int i = 0; i < members.size(); i++) {
                selectedFlags.set(i, 0);
            }
        }

    }

    /**
     * Caches the avatar, the selection badge and the name view of one row. Both adapters share it
     * because they inflate the same layout.
     */
    private static class ViewHolder {
        ImageView avatarView;
        ImageView editorView;
        TextView nameView;
    }

    /**
     * Backs the member grid with the same flag, lastPosition and shared-selection scheme as
     * AdminListAdapter. It differs in the mode that disables its rows and in who sees the
     * selection badges.
     */
    private class MemberListAdapter extends BaseAdapter {

        private List<Integer> selectedFlags = new ArrayList<>();
        private Context context;
        private LayoutInflater inflater;
        private List<Member> members = new ArrayList<>();
        private int lastPosition = -1;

        public MemberListAdapter(Context context) {
            this.context = context;

            this.inflater = LayoutInflater.from(context);
        }

        public void setMembers(List<Member> members) {
            this.members.clear();
            this.members.addAll(members);
            for (int i = 0; i < this.members.size(); i++) {
                this.selectedFlags.add(0);
            }
        }

        /**
         * Rows are disabled while an administrator is being chosen for demotion outside remove
         * mode.
         */
        @Override
        public boolean isEnabled(int position) {
            boolean enabled;
            if (adminSelectMode && !removeMode) {
                enabled = false;
            } else {
                enabled = true;
            }

            return enabled;
        }

        @Override
        public int getCount() {
            return (this.members != null) ? this.members.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (this.members != null) ? this.members.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return this.members.get(position).getUid();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.meet_chat_layout_member_editor, null);
                holder = new ViewHolder();
                holder.avatarView = (ImageView) convertView.findViewById(R.id.meet_group_member_avater);
                holder.editorView = (ImageView) convertView.findViewById(R.id.meet_group_member_editor);
                holder.nameView = (TextView) convertView.findViewById(R.id.meet_group_user_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Member member = this.members.get(position);

            String url = member.getAvatarUrl(app);

            ImageDisplayHelper.displaySampledUserHeadAlt(context, url, holder.avatarView);

            holder.nameView.setText(User.getDisplayName(member));
            if (selectedFlags.get(position) == 1) {
                holder.editorView.setBackgroundResource(R.drawable.meet_group_selected);
                OrganizeMemberActivity.this.selectedMembers.add(member);
                finishButton.setBackgroundResource(R.drawable.blue_btn_selector);
                finishButton.setTextColor(getResources().getColor(R.color.meet_white_color));
            } else {
                holder.editorView.setBackgroundResource(R.drawable.meet_group_select_normal);
            }
            // Badges show for the creator in remove or member-select mode, and for an
            // administrator only in remove mode. An administrator therefore can remove plain
            // members but cannot promote them.
            if (selfMember != null && ((selfMember.getRole() == Member.Role.MEMBER_ROLE_CREATOR && (removeMode || memberSelectMode))
                    || (selfMember.getRole() == Member.Role.MEMBER_ROLE_ADMIN && (removeMode)))) {
                holder.editorView.setVisibility(View.VISIBLE);
            } else {
                holder.editorView.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        public void toggleSelection(int position) {
            if (lastPosition != -1) {
                selectedFlags.set(lastPosition, 0);
                if (selectedFlags.get(position) == 1) {
                    selectedFlags.set(position, 0);
                } else {
                    selectedFlags.set(position, 1);
                }
                lastPosition = position;
            } else {
                selectedFlags.set(position, 1);
                lastPosition = position;
            }

            notifyDataSetChanged();
        }

        public void clearSelection() {
            for (int i = 0; i < members.size(); i++) {
                selectedFlags.set(i, 0);
            }
        }

    }

    /**
     * The dialog is shown first, and its window content is then replaced with the inflated custom
     * layout. The window is made as wide as the display and pinned to the bottom edge.
     */
    public void showManagementDialog() {
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialogView = View.inflate(getApplicationContext(), R.layout.meet_chat_layout_group_member_dialog, null);
        dialog.getWindow().setContentView(dialogView);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = display.getWidth();// 设置dialog的宽度为当前手机屏幕的宽度
        params.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(params);
        // The row listeners look up views inside dialogView, so they are bound only after the
        // layout has been inflated and attached.
        setupDialogActions();
    }

    /**
     * Binds the five dialog rows: invite, promote, demote, remove and cancel. Administrators do
     * not see the promote and demote rows. This reads selfMember's role without a null check, and
     * the only caller, the settings click, is bound only when selfMember is non-null.
     */
    public void setupDialogActions() {
        TextView newMembers = (TextView) dialogView.findViewById(R.id.meet_invite_new_members);
        TextView setEditor = (TextView) dialogView.findViewById(R.id.meet_set_editor);
        TextView cancleEditor = (TextView) dialogView.findViewById(R.id.meet_cancle_editor);
        TextView cancleGroup = (TextView) dialogView.findViewById(R.id.meet_cancle_group);
        TextView cancle = (TextView) dialogView.findViewById(R.id.meet_cancle);
        if (selfMember.getRole() == Member.Role.MEMBER_ROLE_ADMIN) {
            setEditor.setVisibility(View.GONE);
            cancleEditor.setVisibility(View.GONE);
        } else if (selfMember.getRole() == Member.Role.MEMBER_ROLE_NONE) {

        }

        // Opens the invite screen for this group with invite type 1, hides the management bar and
        // closes the dialog.
        newMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new IntentBuilder(OrganizeMemberActivity.this, InviteGenActivity.class)
                        .withGroupId(groupId)
                        .withInviteType(1)
                        .build();
                OrganizeMemberActivity.this.startActivity(intent);
                managementBar.setVisibility(View.INVISIBLE);
                dialog.dismiss();
            }
        });
        // Promote: enters member-select mode and shows the management bar, but only when the
        // member cursor has rows. Otherwise it shows a hint toast. In both cases the selection and
        // the finish button style are reset.
        setEditor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                OrganizeMemberActivity.this.dialog.dismiss();
                if (cursorCount(memberCursor) > 0) {
                    memberSelectMode = true;
                    memberAdapter.notifyDataSetChanged();
                    managementBar.setVisibility(View.VISIBLE);
                    bindManagementButtons();
                } else {
                    CachedToast.showToastText(OrganizeMemberActivity.this, getString(R.string.meet_chat_group_add_member_tip), Toast.LENGTH_SHORT).show();
                }
                selectedMembers.clear();
                resetFinishButtonStyle();
            }
        });
        // Demote: enters admin-select mode, but only when the admin cursor has rows. Otherwise it
        // shows the add-administrator hint.
        cancleEditor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                OrganizeMemberActivity.this.dialog.dismiss();
                selectedMembers.clear();
                if (cursorCount(adminCursor) > 0) {
                    adminSelectMode = true;
                    adminAdapter.notifyDataSetChanged();
                    managementBar.setVisibility(View.VISIBLE);
                    bindManagementButtons();
                } else {
                    CachedToast.showToastText(OrganizeMemberActivity.this, getString(R.string.meet_chat_group_add_adminstrator_tip), Toast.LENGTH_SHORT).show();
                }
                resetFinishButtonStyle();
            }
        });
        // Remove: removeMode is set before the counts are checked, and selection is then enabled
        // in whichever grids have rows. For example, 2 administrators and 0 members enables only
        // the admin grid. When both grids are empty, it shows a toast and keeps the bar hidden.
        cancleGroup.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                OrganizeMemberActivity.this.dialog.dismiss();
                selectedMembers.clear();
                removeMode = true;
                if (cursorCount(adminCursor) > 0 && cursorCount(memberCursor) > 0) {
                    showManagementBar();
                    adminSelectMode = true;
                    memberSelectMode = true;
                    adminAdapter.notifyDataSetChanged();
                    memberAdapter.notifyDataSetChanged();
                } else if (cursorCount(adminCursor) > 0 && cursorCount(memberCursor) <= 0) {
                    showManagementBar();
                    adminSelectMode = true;
                    memberSelectMode = false;
                    adminAdapter.notifyDataSetChanged();
                } else if (cursorCount(adminCursor) <= 0 && cursorCount(memberCursor) > 0) {
                    showManagementBar();
                    memberSelectMode = true;
                    adminSelectMode = false;
                    memberAdapter.notifyDataSetChanged();
                } else if (cursorCount(adminCursor) <= 0 && cursorCount(memberCursor) <= 0) {
                    managementBar.setVisibility(View.INVISIBLE);
                    resetFinishButtonStyle();
                    CachedToast.showToastText(OrganizeMemberActivity.this, getString(R.string.meet_chat_no_add_member), Toast.LENGTH_SHORT).show();
                }

            }
        });
        // Closes the dialog, hides the bar and clears every selection. The mode flags were already
        // cleared by the settings click that opened the dialog.
        cancle.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                OrganizeMemberActivity.this.dialog.dismiss();
                selectedMembers.clear();
                managementBar.setVisibility(View.INVISIBLE);
                resetFinishButtonStyle();
                memberAdapter.clearSelection();
                adminAdapter.clearSelection();
                memberAdapter.notifyDataSetChanged();
                adminAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Shows the bar, rebinds its buttons and puts the finish button back to its unselected look
     * until a selected row is drawn.
     */
    public void showManagementBar() {
        managementBar.setVisibility(View.VISIBLE);
        bindManagementButtons();
        resetFinishButtonStyle();
    }

    /**
     * A null cursor counts as zero rows, so the dialog actions treat a grid that has not loaded
     * yet as empty.
     */
    private static int cursorCount(Cursor cursor) {
        return (cursor != null) ? cursor.getCount() : 0;
    }

    /**
     * Gives the finish button its inactive look. getView switches it to the active look when it
     * draws a selected row.
     */
    public void resetFinishButtonStyle() {
        finishButton.setBackgroundResource(R.drawable.meet_member_management_normal);
        finishButton.setTextColor(getResources().getColor(R.color.meet_title_textcolor));
    }

    /**
     * Each call replaces both buttons' listeners, so rebinding on every dialog action does not
     * stack up handlers.
     */
    public void bindManagementButtons() {
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                managementBar.setVisibility(View.INVISIBLE);
                // Remove mode clears all three flags. Otherwise only the active select flag is
                // cleared, checking admin-select first.
                if (removeMode) {
                    removeMode = false;
                    adminSelectMode = false;
                    memberSelectMode = false;
                }
                if (adminSelectMode) {
                    adminSelectMode = false;
                } else if (memberSelectMode) {
                    memberSelectMode = false;
                }
                selectedMembers.clear();
                memberAdapter.clearSelection();
                adminAdapter.clearSelection();
                memberAdapter.notifyDataSetChanged();
                adminAdapter.notifyDataSetChanged();
                finishButton.setBackgroundResource(R.drawable.group_management_cancel_selector);
                finishButton.setTextColor(getResources().getColor(R.color.meet_title_textcolor));
            }
        });
        // With a selection, the active mode picks the request. The remove branch clears both
        // select flags before the later checks, so a removal never also promotes or demotes. Every
        // branch checks the network first and shows a toast when it is unavailable.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                managementBar.setVisibility(View.INVISIBLE);
                if (selectedMembers.size() > 0) {
                    if (removeMode) {
                        removeMode = false;
                        adminSelectMode = false;
                        memberSelectMode = false;
                        if (NetUtils.isNetworkAvailable(OrganizeMemberActivity.this)) {
                            if (removeMemberTask != null) {
                                removeMemberTask.cancel(true);
                            }
                            removeMemberTask = new RemoveMemberTask(OrganizeMemberActivity.this);

                            // The request carries only the last element of selectedMembers.
                            // Removal sends it under "uid", which RemoveMemberTask reads back.
                            removeMemberTask.execute(new Request()
                                            .addParam("group_id", groupId)
                                            .addParam("uid", ((Member) selectedMembers.get(selectedMembers.size() - 1)).getUid())
                            );
                        } else
                            CachedToast.showToastResId(OrganizeMemberActivity.this, R.string.meet_net_error,
                                    Toast.LENGTH_SHORT).show();
                    }

                    // Demote sends the chosen uid under "member_id", the key RemoveAdminTask
                    // reads.
                    if (adminSelectMode) {
                        adminSelectMode = false;
                        if (NetUtils.isNetworkAvailable(OrganizeMemberActivity.this)) {
                            if (removeAdminTask != null) {
                                removeAdminTask.cancel(true);
                                removeAdminTask = null;
                            }
                            removeAdminTask = new RemoveAdminTask(OrganizeMemberActivity.this);
                            removeAdminTask.execute(new Request()
                                            .addParam("member_id", ((Member) selectedMembers.get(selectedMembers.size() - 1)).getUid())
                                            .addParam("group_id", groupId)
                            );

                        } else {
                            CachedToast.showToastResId(OrganizeMemberActivity.this, R.string.meet_net_error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else if (memberSelectMode) {
                        memberSelectMode = false;
                        if (NetUtils.isNetworkAvailable(OrganizeMemberActivity.this)) {
                            if (addAdminTask != null) {
                                addAdminTask.cancel(true);
                                addAdminTask = null;
                            }
                            addAdminTask = new AddAdminTask(OrganizeMemberActivity.this);
                            addAdminTask.execute(new Request()
                                            .addParam("member_id", ((Member) selectedMembers.get(selectedMembers.size() - 1)).getUid())
                                            .addParam("group_id", groupId)
                            );

                        } else {
                            CachedToast.showToastResId(OrganizeMemberActivity.this, R.string.meet_net_error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    // After a request is dispatched, or skipped for lack of network, both grids
                    // drop their selection and are redrawn.
                    selectedMembers.clear();
                    memberAdapter.clearSelection();
                    adminAdapter.clearSelection();
                    adminAdapter.notifyDataSetChanged();
                    memberAdapter.notifyDataSetChanged();
                } else {
                    // Pressing finish with nothing selected leaves every mode and shows a "no
                    // member chosen" toast.
                    removeMode = false;
                    adminSelectMode = false;
                    memberSelectMode = false;
                    adminAdapter.notifyDataSetChanged();
                    memberAdapter.notifyDataSetChanged();
                    CachedToast.showToastText(OrganizeMemberActivity.this, getString(R.string.meet_chat_no_chose_member), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Removes one member: sendRequest calls the server, and on code 0 removes the member from the
     * local group store. The Response's "result" entry holds the Result, which onResponse turns
     * into a toast.
     */
    private class RemoveMemberTask extends RequestDialogTask {

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        @Override
        protected Response sendRequest(Request request) {
            // This reads the "uid" key, unlike the two admin tasks, which read "member_id". The
            // key must match the one the finish handler sets.
            long memberId = request.getLongParam("uid");
            long groupId = request.getLongParam("group_id");

            MemberApi memberApi = new MemberApi(OrganizeMemberActivity.this);
            // deleteOrgMember takes the member id first, while removeOrgAdmin and addOrgAdmin take
            // the group id first.
            Result result = memberApi.deleteOrgMember(memberId, groupId);
            if (result != null) {
                if (result.getCode() == 0) {
                    boolean updated = app.getCoreClient().getGroupDao()
                            .removeMember(groupId, memberId, true, false);
                    if (!updated) {
                        // Marks a server success whose local update failed. Any non-zero code,
                        // this one included, leads to the system-error toast.
                        result.setCode(-9999);
                    }
                }
            }

            return new Response.Builder()
                    .getResponse()
                    .addParam("result", result);
        }

        public RemoveMemberTask(Context context) {
            super(context);
        }

        /**
         * Code 0 shows the removal-success toast. A null Result or any other code shows the
         * system-error toast.
         */
        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            Result result = (Result) response.getObjectParam("result");
            if (result != null) {
                if (result.getCode() == 0) {
                    CachedToast.showToastText(OrganizeMemberActivity.this,
                            OrganizeMemberActivity.this.getString(R.string.meet_chat_remove_organize_success),
                            Toast.LENGTH_SHORT).show();

                } else {
                    CachedToast.showToastText(OrganizeMemberActivity.this,
                            OrganizeMemberActivity.this.getString(R.string.meet_system_error),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                CachedToast.showToastText(OrganizeMemberActivity.this,
                        OrganizeMemberActivity.this.getString(R.string.meet_system_error),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Demotes one administrator: the server call first, then on code 0 the local role is set to
     * MEMBER_ROLE_NONE. onResponse only defers to the base task, so no toast is shown here.
     */
    public class RemoveAdminTask extends RequestDialogTask {

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        @Override
        protected Response sendRequest(Request request) {
            long memberId = request.getLongParam("member_id");
            long groupId = request.getLongParam("group_id");

            MemberApi groupApi = new MemberApi(OrganizeMemberActivity.this);
            Result result = groupApi.removeOrgAdmin(groupId, memberId);
            if (result != null) {
                if (result.getCode() == 0) {
                    // A false return from the local update turns a server success into code -9999
                    // in the response.
                    boolean updated = app.getCoreClient().getGroupDao()
                            .updateMemberRole(groupId, memberId, Member.Role.MEMBER_ROLE_NONE);
                    if (!updated) {
                        result.setCode(-9999);
                    }
                }
            }

            return new Response.Builder()
                    .getResponse()
                    .addParam("result", result);
        }

        public RemoveAdminTask(Context context) {
            super(context);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
        }
    }

    /**
     * Promotes one member: the server call first, then on code 0 the local role is set to
     * MEMBER_ROLE_ADMIN. It uses the same -9999 marker when the local update fails.
     */
    public class AddAdminTask extends RequestDialogTask {

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        @Override
        protected Response sendRequest(Request request) {
            long memberId = request.getLongParam("member_id");
            long groupId = request.getLongParam("group_id");

            MemberApi groupApi = new MemberApi(OrganizeMemberActivity.this);
            Result result = groupApi.addOrgAdmin(groupId, memberId);
            if (result != null) {
                if (result.getCode() == 0) {
                    boolean updated = app.getCoreClient().getGroupDao()
                            .updateMemberRole(groupId, memberId, Member.Role.MEMBER_ROLE_ADMIN);
                    if (!updated) {
                        result.setCode(-9999);
                    }
                }
            }

            return new Response.Builder()
                    .getResponse()
                    .addParam("result", result);
        }

        public AddAdminTask(Context context) {
            super(context);
        }

        /**
         * Only the base task's handling runs. No result-specific toast is shown for a promotion.
         */
        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
        }
    }
}
