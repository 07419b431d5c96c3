/*
 * Runs the settings screen of a group chat: the group name, a grid of members, thumbnails of
 * recent media messages, switches for new-message alerts and pinning, and actions to clear
 * history, quit or dismiss the group. onCreate reads the group id, loads stored prefs, wires
 * listeners and starts a loader. The loader's cursor fills the members list, which is copied into
 * the grid adapter. onResume reloads the group and the logged-in user's Member row, and that row's
 * role decides which cells, arrows and buttons appear. Group actions run in RequestDialogTask
 * subclasses: sendRequest calls GroupApi and updates the local store, then onResponse shows a
 * toast or navigates. The back key and a title tap reopen the chat screen and finish this one.
 */
package com.lorvofen.wemeet.im.ui.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.AbstractCursorLoader;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.base.ui.account.PersonalInfoActivity;
import com.lorvofen.wemeet.base.ui.account.SearchFriendAddActivity;
import com.lorvofen.wemeet.base.ui.account.UserInfoActivity;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.store.RosterDao;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.AbstractMessage;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.proto.MediaMessage;
import com.lorvofen.wemeet.im.ui.AbstractFragmentActivity;
import com.lorvofen.wemeet.im.ui.im.chat.AddNewTalkMemberActivity;
import com.lorvofen.wemeet.im.ui.im.chat.ModifyTalkNameActivity;
import com.lorvofen.wemeet.im.ui.im.chat.TalkChatActivity;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.widget.CustomGridView;
import com.lorvofen.wemeet.im.widget.SlipButton;
import com.lorvofen.wemeet.im.widget.SquareImageView;
import com.lorvofen.wemeet.im.widget.ToggleListener;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 群组聊天设置
 */
public class TalkChatInfoActivity extends AbstractFragmentActivity implements LoaderManager.LoaderCallbacks, ToggleListener {
    /**
     * Assigned in onCreate to the most recently created screen of this class.
     */
    public static TalkChatInfoActivity instance = null;
    private TextView groupNumText;
    private TextView talkNameText;
    private ImageView talkNameArrow;
    private CustomGridView memberGrid;
    private LinearLayout photoAlbumLayout;
    /**
     * Loaded in onStart and turned into album thumbnails by updateView, but only while the album
     * row has no children yet.
     */
    private List<AbstractMessage> mediaMessages;
    private RelativeLayout photoContent;
    private RelativeLayout talkNameContainer;
    private RelativeLayout clearChatLayout;
    private TextView exitButton, dismissButton;
    /**
     * The logged-in user's membership row in this group, reloaded on every onResume. Its role
     * picks the grid layout, the rename arrow and dismiss versus exit. The grid click and
     * long-click handlers call getRole on it with no null check, so it must be loaded before a
     * tap.
     */
    private Member selfMember;
    private MemberListAdapter memberAdapter;
    /**
     * Read from the "com.lorvofen.wemeet.extra.groupchat" extra. It is 0 when the extra is missing,
     * and onResume then skips loading the group.
     */
    private long groupId;
    /**
     * The cursor this screen currently holds. onMembersCursor replaces it and closes the old one,
     * and onLoaderReset closes it.
     */
    private Cursor memberCursor;
    private Dialog dialog;
    private View dialogView;
    private Group group;
    /**
     * Per-group prefs read with type 1. The keys "group_set_new_msg" and "group_set_top" hold "0"
     * or "1", as written by onToggled. The map may be null, and bindListeners then falls back to
     * defaults.
     */
    private Map<String, String> groupSettings;
    private SlipButton newMessageSwitch, topSwitch;
    /**
     * Used by createAvatarView to make each album thumbnail one sixth of this width.
     */
    private int screenWidth = 0;
    /**
     * While true, the adapter shows a remove badge on member cells other than position 0. The
     * creator's edit cell or a long press turns it on, and onResume resets it.
     */
    private boolean editMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, ahead of the title setters below and the
        // titleView listener in bindListeners.
        setContentView(R.layout.meet_chat_layout_talk_chat_info);

        super.onCreate(savedInstanceState);
        instance = this;
        screenWidth = app.getScreenWidth();
        setTitleText(getString(R.string.meet_chat_talk_set));
        setTitleTextColor(R.drawable.text_back_selector_green);
        setTitleIcon(R.drawable.back_selector_green);
        groupId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.groupchat", 0L);
        // Prefs are keyed by the logged-in uid and this group id, with the same type 1 that
        // onToggled saves with.
        groupSettings = app.getCoreClient().getNotifyStore().loadPrefsByUuid(app.getLoginUser().getUid(), groupId, 1);

        // The views must be found first, because bindListeners and initMemberAdapter both use the
        // fields initViews fills.
        initViews();
        bindListeners();
        initMemberAdapter();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no valid id the group stays null, and updateView skips the whole name section.
        if (groupId > 0)
            group = app.getCoreClient().getGroupDao().getGroup(groupId);
        // The Member row is fetched even when groupId is 0, so in that case it may come back null
        // and role-based views stay untouched.
        selfMember = app.getCoreClient().getGroupDao().getMember(app.getLoginUser().getUid(), groupId);
        // Returning from another screen, such as the add-member screen, leaves edit mode so no
        // remove badges linger; the adapter is redrawn only when the mode actually changed.
        if (editMode) {
            editMode = false;
            memberAdapter.notifyDataSetChanged();
        }

        // updateView runs after onStart has loaded mediaMessages, so the album code below sees the
        // fresh list.
        updateView();
    }

    /**
     * 初始化页面组件
     */
    public void initViews() {

        talkNameText = (TextView) findViewById(R.id.meet_talk_name);
        talkNameContainer = (RelativeLayout) findViewById(R.id.meet_talk_name_content);
        talkNameArrow = (ImageView) findViewById(R.id.meet_arrow_talk_name);
        memberGrid = (CustomGridView) findViewById(R.id.meet_talk_mumber_gridview);
        photoAlbumLayout = (LinearLayout) findViewById(R.id.meet_talk_photo_album);
        photoContent = (RelativeLayout) findViewById(R.id.meet_talk_photo_content);
        clearChatLayout = (RelativeLayout) findViewById(R.id.clear_chat_message);
        exitButton = (TextView) findViewById(R.id.talk_exit);
        dismissButton = (TextView) findViewById(R.id.talk_dismiss);
        newMessageSwitch = (SlipButton) findViewById(R.id.set_chat_new_message);
        topSwitch = (SlipButton) findViewById(R.id.set_chat_to_top);
        groupNumText = (TextView) findViewById(R.id.wemeet_group_num);
    }

    /**
     * Applies the group name and the role-dependent controls, then builds the album row once. It
     * is called on every resume, so each step must be safe to repeat.
     */
    private void updateView() {
        if (group != null) {
            //根据名字更新面板
            if (group.getName() != null) {
                talkNameText.setText(group.getName());
                if (selfMember != null) {
                    // Only the creator sees the rename arrow. When selfMember is null the arrow
                    // keeps its current visibility.
                    if (selfMember.getRole() == Member.Role.MEMBER_ROLE_CREATOR)
                        talkNameArrow.setVisibility(View.VISIBLE);
                    else
                        talkNameArrow.setVisibility(View.INVISIBLE);
                }
            } else {
                // An unnamed group hides the group number, shows the "no name set" text and
                // reapplies the default title, text colour and icon.
                groupNumText.setVisibility(View.GONE);
                talkNameText.setText(getString(R.string.meet_chat_talk_no_set_name));
                setTitleText(getString(R.string.meet_chat_talk_set));
                setTitleTextColor(R.drawable.text_back_selector_green);
                setTitleIcon(R.drawable.back_selector_green);
            }


        }

        if (selfMember != null) {
            if (selfMember.getRole() == Member.Role.MEMBER_ROLE_CREATOR) {
                talkNameContainer.setClickable(true);
                // A new listener is attached on each resume. It opens the rename screen with this
                // group's id and type.
                talkNameContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new IntentHelper.IntentBuilder(TalkChatInfoActivity.this, ModifyTalkNameActivity.class).withGroupId(groupId).withGroupType(group.getType()).build();
                        startActivity(intent);
                    }
                });
            } else {
                // Non-creators get the container set not clickable, so taps on it do nothing.
                talkNameContainer.setClickable(false);
            }
        }

        // The album is filled only when empty, so repeated resumes don't append duplicates;
        // onDestroy empties it. For example, two media messages give two thumbnails, and none
        // gives one placeholder cell with the album drawable.
        if (photoAlbumLayout.getChildCount() <= 0)
            if (mediaMessages != null && mediaMessages.size() > 0) {
                for (AbstractMessage absmessage : mediaMessages) {
                    // Each stored message body is parsed as a MediaMessage, and its local URI
                    // string is handed to ImageLoader for the thumbnail.
                    MediaMessage message = MediaMessage.getMessage(absmessage.getMessage());
                    SquareImageView avatar = createAvatarView();
                    photoAlbumLayout.addView(avatar);
                    ImageLoader.getInstance().displayImage(message.getLocalUriString(), avatar);
                }
            } else {
                SquareImageView avatar = createAvatarView();
                avatar.setBackgroundResource(R.drawable.meet_group_photo_album);
                photoAlbumLayout.addView(avatar);

            }

        // Creators see only the dismiss button and everyone else only the exit button. With no
        // Member row, both keep the layout's visibility.
        if (selfMember != null) {
            if (selfMember.getRole() == Member.Role.MEMBER_ROLE_CREATOR) {
                dismissButton.setVisibility(View.VISIBLE);
                exitButton.setVisibility(View.GONE);
            } else {
                dismissButton.setVisibility(View.GONE);
                exitButton.setVisibility(View.VISIBLE);
            }
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        photoAlbumLayout.removeAllViews();
        mediaMessages = null;
    }

    private void bindListeners() {
        // The ids 1 and 2 given here are the ids onToggled switches on to pick the pref key.
        newMessageSwitch.setToggleListener(1, this);
        // The stored string is parsed as an integer, and any nonzero value means on. For example,
        // "0" gives off, "1" gives on, and a missing map or key gives on.
        newMessageSwitch.setChecked(groupSettings != null && groupSettings.get("group_set_new_msg") != null ? (Integer.valueOf(groupSettings.get("group_set_new_msg")) != 0) : true);

        topSwitch.setToggleListener(2, this);
        // The pin switch uses the same parsing, but a missing value gives off.
        topSwitch.setChecked(groupSettings != null && groupSettings.get("group_set_top") != null ? (Integer.valueOf(groupSettings.get("group_set_top")) != 0) : false);

        memberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long identify) {
                // Positions follow the adapter's layout. For the creator the count is members + 2.
                // With 4 members the count is 6: positions 0–3 are members, 4 is add and 5 is the
                // edit toggle.
                if (selfMember.getRole() == Member.Role.MEMBER_ROLE_CREATOR) {//群主
                    if (i < adapterView.getCount() - 2) {
                        if (!editMode) {//非编辑状态
                            // identify is the adapter's item id, which is the member's uid and 0
                            // for trailing cells, so only real members pass this test.
                            if (identify > 0) {
                                // Your own uid opens your profile. A roster status other than the
                                // "both" ordinal opens the add-friend search. A mutual contact
                                // opens the user info screen with chat extra 2.
                                int status = app.getCoreClient().getRosterStore().getRosterStatus(app.getLoginUser().getUid(), identify);
                                if (app.getLoginUser().getUid() == identify) {
                                    Intent profileIntent = new Intent(TalkChatInfoActivity.this, PersonalInfoActivity.class);
                                    startActivity(profileIntent);
                                } else if (status != RosterPacket.ItemType.both.ordinal()) {
                                    Intent intent = new IntentHelper.IntentBuilder(TalkChatInfoActivity.this, SearchFriendAddActivity.class).withFriendInfoId(identify).build();
                                    startActivity(intent);
                                } else {
                                    Intent intent = new IntentHelper.IntentBuilder(TalkChatInfoActivity.this, UserInfoActivity.class).withFriendInfoId(identify).build();
                                    intent.putExtra("com.lorvofen.wemeet.extra.chat", 2);
                                    startActivity(intent);
                                }
                            }
                        }

                    } else if (i == adapterView.getCount() - 1) {//点击编辑按钮
                        // Tapping the edit cell flips the mode, and redrawing the adapter shows or
                        // hides every remove badge.
                        editMode = !editMode;
                        memberAdapter.notifyDataSetChanged();
                    } else if (i == adapterView.getCount() - 2) { //点击添加按钮
                        Intent intent = new IntentHelper.IntentBuilder(TalkChatInfoActivity.this, AddNewTalkMemberActivity.class).withGroupId(groupId).build();
                        startActivity(intent);
                    }
                } else {//普通成员
                    // A non-creator has one trailing cell. For example, 4 members give a count of
                    // 5, where positions 0–3 are members and 4 is add.
                    if (i < adapterView.getCount() - 1) {
                        // The id is narrowed to int here before the uid checks and lookups below.
                        int uid = (int) identify;
                        if (!editMode) {//非编辑状态
                            if (uid > 0) {
                                int status = app.getCoreClient().getRosterStore().getRosterStatus(app.getLoginUser().getUid(), uid);
                                if (app.getLoginUser().getUid() == uid) {
                                    Intent profileIntent = new Intent(TalkChatInfoActivity.this, PersonalInfoActivity.class);
                                    startActivity(profileIntent);
                                } else if (status != RosterPacket.ItemType.both.ordinal()) {
                                    Intent intent = new IntentHelper.IntentBuilder(TalkChatInfoActivity.this, SearchFriendAddActivity.class).withFriendInfoId(uid).build();
                                    startActivity(intent);
                                } else {
                                    Intent intent = new IntentHelper.IntentBuilder(TalkChatInfoActivity.this, UserInfoActivity.class).withFriendInfoId(uid).build();
                                    intent.putExtra("com.lorvofen.wemeet.extra.chat", 2);
                                    startActivity(intent);
                                }
                            }
                        }

                    } else if (i == adapterView.getCount() - 1) { //点击添加按钮
                        Intent intent = new IntentHelper.IntentBuilder(TalkChatInfoActivity.this, AddNewTalkMemberActivity.class).withGroupId(groupId).build();
                        startActivity(intent);
                    }
                }
            }
        });

        memberGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long identify) {
                // Only the creator's long press on a member cell enters edit mode. Returning false
                // leaves the press unconsumed, so the grid may still deliver the item click on
                // release. With editMode already true, that click does no navigation.
                if (selfMember.getRole() == Member.Role.MEMBER_ROLE_CREATOR) {
                    if (i < adapterView.getCount() - 2) {
                        if (!editMode) {
                            editMode = true;
                            memberAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return false;
            }
        });
        clearChatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog type codes are 1 for dismiss, 2 for clear history and 3 for quit, as
                // handled in showConfirmDialog.
                showConfirmDialog(2);
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog(3);
            }
        });
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog(1);
            }
        });
        photoContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new IntentHelper.IntentBuilder(TalkChatInfoActivity.this, TalkAlbumActivity.class).withGroupId(groupId).build();
                startActivity(intent);
            }
        });

        // A title tap acts like the back key: it returns to the chat and closes this screen.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTalkChat();
            }
        });
    }

    /**
     * The chat intent carries the group id both as an extra and as a data URI made of the id's
     * digits. finish() follows, so this screen is not left under the chat.
     */
    private void openTalkChat() {
        Intent chatIntent = new IntentHelper.IntentBuilder(this, TalkChatActivity.class).withGroupChatId(groupId).build();
        chatIntent.setData(Uri.parse(String.valueOf(groupId)));
        startActivity(chatIntent);
        finish();
    }

    private void initMemberAdapter() {
        memberAdapter = new MemberListAdapter(this);
        memberGrid.setAdapter(memberAdapter);
        Bundle args = new Bundle();
        args.putLong("gid", groupId);
        // Loader id 1 carries the group id under "gid". onCreateLoader builds a loader only for id
        // 1 and returns null otherwise.
        getSupportLoaderManager().initLoader(1, args, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The list is reloaded on each start, before onResume. updateView only fills an empty
        // album row, so thumbnails already shown are not replaced by a later load.
        mediaMessages = app.getCoreClient().getMessageDao().getChatMessagesDesc(app.getLoginUser().getUid(), groupId, 3);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        if (i == 1) {
            // The group id comes from the args bundle built in initMemberAdapter.
            return new GroupMemberCursorLoader(i, bundle.getLong("gid"), this);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks types are cast here to the cursor types that
        // GroupMemberCursorLoader delivers.
        onMembersCursor((Loader<Cursor>) loader, (Cursor) data);
    }

    /**
     * Takes ownership of the new cursor and closes the previous one only when it is a different
     * object, so a repeated delivery of the same cursor is not closed. A null cursor is ignored
     * and the grid keeps its last members.
     */
    public void onMembersCursor(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {
            Cursor oldCursor = memberCursor;
            if (oldCursor != cursor) {
                memberCursor = cursor;
            }
            if (oldCursor != null && oldCursor != cursor) {
                oldCursor.close();
            }
            loadMembers();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The field is closed but not cleared, so a later delivery sees the closed cursor as
        // oldCursor and skips closing it again.
        if (memberCursor != null && !memberCursor.isClosed()) {
            memberCursor.close();
        }
    }

    /**
     * Rebuilds members from every cursor row using RosterDao.readMember, then passes them to the
     * adapter, whose setMembers copies them into its own list. An empty cursor leaves the grid
     * showing only the trailing add (and edit) cells.
     */
    private void loadMembers() {
        if (memberCursor != null) {
            members.clear();
            if (memberCursor.moveToFirst()) {
                do {
                    Member member = RosterDao.readMember(memberCursor);
                    members.add(member);
                } while (memberCursor.moveToNext());
            }
            if (memberAdapter != null) {
                memberAdapter.setMembers(members);
                memberAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Filled by loadMembers. The adapter keeps a separate copy, so changing this list does not
     * change the grid until setMembers runs again.
     */
    List<Member> members = new ArrayList<Member>();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and sends the user to the chat screen rather than the previous
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openTalkChat();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Shows a blank AlertDialog first, then swaps its window content for the layout of the chosen
     * type and sizes it. Any type other than 1–3 leaves dialogView as it was before this call.
     */
    public void showConfirmDialog(int type) {
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();

        if (type == 1) {
            dialogView = View.inflate(getApplicationContext(), R.layout.meet_chat_layout_dismiss_talk_dialog, null);
            setupDismissDialog();
        } else if (type == 2) {
            dialogView = View.inflate(getApplicationContext(), R.layout.meet_chat_layout_clear_talk_chat_dialog, null);
            setupClearDialog();
        } else if (type == 3) {
            dialogView = View.inflate(getApplicationContext(), R.layout.meet_chat_layout_quit_talk_dialog, null);
            setupQuitDialog();
        }

        // The window's content is set after show(), replacing the dialog's own layout with the
        // inflated confirm view.
        dialog.getWindow().setContentView(dialogView);

        if (this != null) {
            WindowManager windowManager = getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // The dialog spans the full display width and sits at the bottom of the screen.
            lp.width = display.getWidth(); //设置宽度
            lp.gravity = Gravity.BOTTOM;
            dialog.getWindow().setAttributes(lp);
        }

    }

    /**
     * Quit confirmation. The Request keys set here ("group_type", "group_id", "uid") are the ones
     * QuitGroupTask.sendRequest reads back. The dialog is dismissed whether or not the network is
     * up.
     */
    private void setupQuitDialog() {
        TextView quitButton = (TextView) dialogView.findViewById(R.id.wowo_dialog_quit_group);
        TextView cancelButton = (TextView) dialogView.findViewById(R.id.wowo_dialog_cancel);
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetUtils.isNetworkAvailable(TalkChatInfoActivity.this)) {
                    // The quit request is built from the loaded group's type, this screen's group
                    // id and the logged-in uid.
                    new QuitGroupTask(TalkChatInfoActivity.this).execute(new Request().addParam("group_type", group.getType()).addParam("group_id", Long.valueOf(groupId)).addParam("uid", app.getLoginUser().getUid()));
                } else {
                    CachedToast.showToastResId(TalkChatInfoActivity.this, R.string.meet_net_error, 0).show();
                }
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void setupClearDialog() {
        TextView clearButton = (TextView) dialogView.findViewById(R.id.wowo_dialog_clear_chat);
        TextView cancelButton = (TextView) dialogView.findViewById(R.id.wowo_dialog_cancel);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetUtils.isNetworkAvailable(TalkChatInfoActivity.this)) {
                    // Clearing needs only the current uid ("my_uid") and the group id ("gid"), the
                    // keys ClearHistoryTask reads. This branch still runs only while the network
                    // is available.
                    new ClearHistoryTask(TalkChatInfoActivity.this).execute(new Request().addParam("my_uid", app.getLoginUser().getUid()).addParam("gid", groupId));
                } else {
                    CachedToast.showToastText(TalkChatInfoActivity.this, getString(R.string.meet_net_error), Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void setupDismissDialog() {
        TextView dismissButton = (TextView) dialogView.findViewById(R.id.wowo_dialog_dismiss_group);
        TextView cancelButton = (TextView) dialogView.findViewById(R.id.wowo_dialog_cancel);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetUtils.isNetworkAvailable(TalkChatInfoActivity.this)) {
                    // Dismissing sends only "group_id"; DismissGroupTask gets everything else from
                    // the outer activity.
                    new DismissGroupTask(TalkChatInfoActivity.this).execute(new Request().addParam("group_id", Long.valueOf(groupId)));
                } else {
                    CachedToast.showToastText(TalkChatInfoActivity.this, getString(R.string.meet_net_error), Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onToggled(int id, boolean on) {
        if (on) {
            switch (id) {
                case 1: {
                    app.getCoreClient().getNotifyStore().savePref(app.getLoginUser().getUid(), groupId, "group_set_new_msg", "1", 1);
                    break;
                }
                case 2: {
                    app.getCoreClient().getNotifyStore().savePref(app.getLoginUser().getUid(), groupId, "group_set_top", "1", 1);
                    break;
                }
            }
            return;
        } else {

            switch (id) {
                case 1: {
                    app.getCoreClient().getNotifyStore().savePref(app.getLoginUser().getUid(), groupId, "group_set_new_msg", "0", 1);
                    break;
                }
                case 2: {
                    app.getCoreClient().getNotifyStore().savePref(app.getLoginUser().getUid(), groupId, "group_set_top", "0", 1);
                    break;
                }
            }
            return;
        }
    }

    private SquareImageView createAvatarView() {
        SquareImageView avatar = new SquareImageView(this);
        // The width is one sixth of the screen, for example 1080 / 6 = 180 px. The height wraps
        // content, and a fixed right margin separates the thumbnails.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth / 6, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.meet_margin_eight), 0);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setLayoutParams(layoutParams);
        return avatar;
    }

    /**
     * Loads the ordered member rows for the logged-in user and the given group off the main
     * thread. It returns null when no user is logged in.
     */
    private static class GroupMemberCursorLoader extends AbstractCursorLoader {
        private int loaderId;
        private long groupId;

        public GroupMemberCursorLoader(int loaderId, long groupId, Context context) {
            super(context);
            this.loaderId = loaderId;
            this.groupId = groupId;
            // The observer is built once per loader and registered on each new cursor. A change to
            // the cursor's data then makes the loader reload.
            contentObserver = new ForceLoadContentObserver();
        }

        private final ForceLoadContentObserver contentObserver;

        @Override
        public int getId() {
            return loaderId;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = app.getLoginUser() != null ? app.getCoreClient().getGroupDao().queryMembersOrdered(app.getLoginUser().getUid(), groupId, 1) : null;
            if (cursor != null) {
                // getCount forces the query to run here on the background thread, so the cursor is
                // already filled when it is delivered.
                cursor.getCount();
                cursor.registerContentObserver(contentObserver);
            }
            return cursor;
        }
    }

    /**
     * Removes one member from the group. The server is called only if the local store still lists
     * the uid as a member; if the uid is not listed, only the local removal runs. A failed local
     * removal sets the code to -9999.
     */
    private class RemoveMemberTask extends RequestDialogTask {

        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response) o);
        }

        public RemoveMemberTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            long uid = request.getLongParam("uid");
            long groupId = request.getLongParam("group_id");
            Result result = new Result();
            if (app.getCoreClient().getGroupDao().isMember(uid, groupId)) {
                result = new GroupApi(TalkChatInfoActivity.this).removeMchatUser(String.valueOf(groupId), String.valueOf(uid));
                if (result != null && result.getCode() == 0) {
                    // The local row is removed only after the server reports code 0.
                    if (!app.getCoreClient().getGroupDao().removeMember(groupId, uid, true, false)) {
                        result.setCode(-9999);
                    }
                }
            } else {
                if (!app.getCoreClient().getGroupDao().removeMember(groupId, uid, true, false)) {
                    result.setCode(-9999);
                }
            }

            // The Result is returned under "result", which onResponse reads back. It can be null
            // when the API returned null.
            return new Response.Builder().getResponse().addParam("result", result);
        }

        @Override
        protected void onResponse(Response response) {
            // Code 0 shows a success toast, -3003 shows the missing-id toast and a null result
            // shows the unknown-error toast. Any other code shows nothing.
            super.onResponse(response);

            Result result = (Result) response.getObjectParam("result");
            if (result != null) {
                if (result.getCode() == 0) {
                    CachedToast.showToastText(context, getString(R.string.meet_chat_remove_talk_member_success), Toast.LENGTH_SHORT).show();
                } else if (result.getCode() == -3003) {
                    CachedToast.showToastText(TalkChatInfoActivity.this, getString(R.string.meet_chat_talk_error_no_id), Toast.LENGTH_SHORT).show();
                }
            } else {
                CachedToast.showToastText(context, getString(R.string.meet_chat_generate_invitecode_error_unknow), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears the group's stored messages for the given user. No GroupApi call is made.
     */
    private class ClearHistoryTask extends RequestDialogTask {
        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response) o);
        }

        public ClearHistoryTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            app.getCoreClient().getMessageDao().clearGroupMessages(request.getLongParam("my_uid"), request.getLongParam("gid"));
            // The group id is echoed back so onResponse can confirm with a toast whenever the id
            // is above 0.
            return new Response.Builder().getResponse().addParam("gid", request.getLongParam("gid"));
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            if (response.getLongParam("gid") > 0L) {
                CachedToast.showToastText(TalkChatInfoActivity.this, getString(R.string.meet_chat_group_history_clear), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Leaves the group: the server call comes first, and the local member row is removed only on
     * code 0. A failed local removal turns the result into -9999.
     */
    private class QuitGroupTask extends RequestDialogTask {

        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response) o);
        }

        public QuitGroupTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            long uid = request.getLongParam("uid");
            long groupId = request.getLongParam("group_id");

            Result result = new GroupApi(TalkChatInfoActivity.this).quitMchat(String.valueOf(groupId));
            if (result != null && result.getCode() == 0) {
                if (!app.getCoreClient().getGroupDao().removeMember(groupId, uid, true, true)) {
                    result.setCode(-9999);
                }
            }

            return new Response.Builder().getResponse().addParam("result", result);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);

            Result result = (Result) response.getObjectParam("result");
            if (result != null) {
                // On success the task opens MainActivity with nav event 1 and closes this screen.
                // Every non-success case ends in a toast.
                if (result.getCode() == 0) {
                    Intent intent = new IntentHelper.IntentBuilder(TalkChatInfoActivity.this, MainActivity.class).withNavEvent(1).build();
                    startActivity(intent);
                    finish();
                } else if (result.getCode() == -3003) {
                    CachedToast.showToastText(TalkChatInfoActivity.this, getString(R.string.meet_chat_talk_error_no_id), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, getString(R.string.meet_chat_generate_invitecode_error_unknow), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, getString(R.string.meet_chat_generate_invitecode_error_unknow), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes the group on the server, then locally.
     */
    private class DismissGroupTask extends RequestDialogTask {
        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response) o);
        }

        public DismissGroupTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            long groupId = request.getLongParam("group_id");

            Result result = new GroupApi(TalkChatInfoActivity.this).deleteMchat(String.valueOf(groupId));
            if (result != null) {
                // Code 0 and the four listed error codes all lead to deleting the group locally.
                // Only code 0 is reported as success in onResponse, and the other codes show no
                // message there.
                if (result.getCode() == 0 || result.getCode() == -4001 || result.getCode() == -3001 || result.getCode() == -3002 || result.getCode() == -4002) {
                    if (!app.getCoreClient().getGroupDao().deleteGroup(groupId)) {
                        result.setCode(-9999);
                    }
                }
            }
            return new Response.Builder().getResponse().addParam("result", result);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            Result result = (Result) response.getObjectParam("result");
            if (result != null) {
                if (result.getCode() == 0) {
                    CachedToast.showToastText(TalkChatInfoActivity.this, getString(R.string.meet_chat_talk_dismiss_succeed), Toast.LENGTH_SHORT).show();

                    Intent intent = new IntentHelper.IntentBuilder(TalkChatInfoActivity.this, MainActivity.class).withNavEvent(1).build();
                    startActivity(intent);

                    // Chat activities on the app's activity stack are finished too, so going back
                    // does not land in the deleted group's chat.
                    app.getActivityStack().finishActivities(new Class[]{TalkChatActivity.class});
                    finish();
                } else if (result.getCode() == -3003) {
                    CachedToast.showToastText(TalkChatInfoActivity.this, getString(R.string.meet_chat_talk_error_no_id), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, getString(R.string.meet_chat_generate_invitecode_error_unknow), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Grid adapter over its own copy of the members, followed by one trailing add cell, plus an
     * edit cell for the creator. It reads the outer selfMember, editMode and groupId fields on
     * each call.
     */
    private class MemberListAdapter extends BaseAdapter {
        private List<Member> members = new ArrayList<Member>();
        private Context context;
        private LayoutInflater inflater;

        public MemberListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        public void setMembers(List<Member> member) {
            this.members.clear();
            this.members.addAll(member);
        }


        @Override
        public int getCount() {
            // Examples: a creator with 5 members gives 7 cells, a regular member with 5 gives 6,
            // and with no selfMember the count is 0, so the grid stays empty until onResume loads
            // it.
            return selfMember != null ? (members != null ? (selfMember.getRole() == Member.Role.MEMBER_ROLE_CREATOR ? members.size() + 2 : members.size() + 1) : (selfMember.getRole() == Member.Role.MEMBER_ROLE_CREATOR ? 2 : 1)) : 0;
        }

        @Override
        public Object getItem(int position) {
            return members != null ? members.get(position) : position;
        }

        @Override
        public long getItemId(int i) {
            // Member cells return the uid and trailing cells return 0. The click handlers rely on
            // that 0 to skip navigation.
            return i < members.size() ? members.get(i).getUid() : 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            MemberViewHolder holder;
            if (view == null) {
                // New cells are inflated with no parent, and their child views are cached in a
                // holder stored as the tag.
                view = inflater.inflate(R.layout.meet_chat_layout_member_editor, null);
                holder = new MemberViewHolder();
                holder.avatarView = (ImageView) view.findViewById(R.id.meet_group_member_avater);
                holder.editorView = (ImageView) view.findViewById(R.id.meet_group_member_editor);
                holder.nameView = (TextView) view.findViewById(R.id.meet_group_user_name);
                holder.creatorView = (ImageView) view.findViewById(R.id.wemeet_talk_group_creator);

                view.setTag(holder);
            } else {
                holder = (MemberViewHolder) view.getTag();
            }
            String url = "";
            if (selfMember.getRole() == Member.Role.MEMBER_ROLE_CREATOR) {
                // The creator badge is tied to position 0, not to a member's role, so it depends
                // on the order queryMembersOrdered returns.
                if (position == 0) {
                    holder.creatorView.setVisibility(View.VISIBLE);
                } else {
                    holder.creatorView.setVisibility(View.GONE);
                }
                if (position < getCount() - 2) {
                    Member member = members.get(position);
                    holder.nameView.setVisibility(View.VISIBLE);
                    holder.nameView.setText(User.getDisplayName(member));
                    url = member.getAvatarUrl(app);
                } else {
                    holder.nameView.setVisibility(View.GONE);
                    if (position == getCount() - 2) {
                        url = "drawable://" + R.drawable.meet_add_sinlge_chat_btn;
                    } else if (position == getCount() - 1) {
                        url = "drawable://" + R.drawable.meet_chat_member_info_icon_reduction_normal;
                    }
                }
            } else {
                if (position == 0) {
                    holder.creatorView.setVisibility(View.VISIBLE);
                } else {
                    holder.creatorView.setVisibility(View.GONE);
                }
                if (position < getCount() - 1) {
                    Member member = members.get(position);
                    holder.nameView.setVisibility(View.VISIBLE);
                    holder.nameView.setText(User.getDisplayName(member));
                    url = member.getAvatarUrl(app);
                } else {
                    holder.nameView.setVisibility(View.GONE);
                    if (position == getCount() - 1) {
                        url = "drawable://" + R.drawable.meet_add_sinlge_chat_btn;
                    }
                }
            }
            ImageDisplayHelper.displaySampledUserHeadAlt(context, url, holder.avatarView);
            if (editMode) {
                // Badges appear only on real member cells, because position must be below
                // members.size(), and never on position 0.
                if (position < members.size() && position != 0) {
                    holder.editorView.setVisibility(View.VISIBLE);
                    holder.editorView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The listener captures the position at bind time and removes that
                            // member's uid from this screen's group.
                            new RemoveMemberTask(TalkChatInfoActivity.this).execute(new Request().addParam("uid", Long.valueOf(members.get(position).getUid())).addParam("group_id", Long.valueOf(groupId)));
                        }
                    });
                } else {
                    holder.editorView.setVisibility(View.GONE);
                }
            } else {//非编辑状态
                holder.editorView.setVisibility(View.GONE);

            }

            return view;
        }
    }

    /**
     * Caches the four child views of a recycled cell so getView skips findViewById on reuse.
     */
    private static class MemberViewHolder {
        ImageView avatarView;
        ImageView editorView;
        TextView nameView;
        ImageView creatorView;

    }
}
