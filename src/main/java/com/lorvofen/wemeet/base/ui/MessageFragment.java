/*
 * Shows the user's recent conversations in a pull-to-refresh list and keeps a connection-status
 * banner above it up to date. A support-library cursor loader with id 768 supplies rows, and the
 * inner CursorAdapter turns each row into a RecentMessage that decides the row's avatar, title,
 * preview text, badges and click target. The core service is bound in onResume and unbound in
 * onPause; while bound, a registered binder callback reports connection-state codes, which are
 * posted to the fragment's Handler before the banner changes. The row long-press dialog and the
 * context-menu delete both confirm first, then clear stored messages through the message DAO by
 * conversation type. onCreateView must set application and create messageListener before the
 * adapter and the first bind use them.
 */
package com.lorvofen.wemeet.base.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.entity.EventMsg;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.RecentMessage;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.AbstractFragment;
import com.lorvofen.wemeet.im.ui.im.MessageCursorLoader;
import com.lorvofen.wemeet.im.ui.im.MessageServiceCallback;
import com.lorvofen.wemeet.im.ui.im.chat.ChatActivity;
import com.lorvofen.wemeet.im.ui.im.chat.CreatTalkActivity;
import com.lorvofen.wemeet.im.ui.im.chat.GroupChatActivity;
import com.lorvofen.wemeet.im.ui.im.chat.SystemGroupMessageActivity;
import com.lorvofen.wemeet.im.ui.im.chat.SystemMessageActivity;
import com.lorvofen.wemeet.im.ui.im.chat.SystemOfficialEventMessageActivity;
import com.lorvofen.wemeet.im.ui.im.chat.TalkChatActivity;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.TimeFormatter;
import com.lorvofen.wemeet.preference.ConnectionStateConstants;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.search.ui.SearchActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Map;

/**
 * Implements the raw, ungenerified LoaderCallbacks, so onLoadFinished receives a plain Object and
 * casts it to the Cursor that onCreateLoader's loader produces.
 */
public class MessageFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks {

    private ImageView createTalkButton;
    private ImageView previousButton;
    private ImageView searchButton;
    private ImageView loadingIcon;
    private PullToRefreshListView listView;
    private TextView connectStatusText;
    /**
     * The banner is hidden only in the ONLINE state; the other handled states make it visible and
     * set its text.
     */
    private LinearLayout connectWrapper; //显示中断提示信息
    private LinearLayout noMessageLayout;
    /**
     * Stays null until the first onServiceConnected, which is why onPause checks it. After
     * unbinding it still holds the old wrapper.
     */
    private RosterAdapter coreService;
    private Intent serviceIntent;
    private ServiceConnection serviceConnection;
    private Dialog copyDialog;
    /**
     * Public and optional; the back button only calls it when it is non-null, so a host that never
     * calls setListener gets no back action.
     */
    public PreviousListener listener;
    /**
     * Created once in onCreateView, before any bind, because onServiceConnected and onPause pass
     * this same instance to register and unregister.
     */
    private MessageServiceCallback.Stub messageListener;
    private MessageListAdapter adapter;
    private View copyDialogView;
    /**
     * Uses the looper of the thread that constructs the fragment. Binder callbacks and the delayed
     * refresh endings are posted through it so that they touch views there.
     */
    private Handler handler = new Handler();
    /**
     * Overwritten on each bind of a single-chat row, so it holds only the settings of the row
     * bound most recently. It is not a per-row cache.
     */
    private Map<String, String> userSettings;
    /**
     * Same as userSettings, but for group rows, keyed by group id.
     */
    private Map<String, String> groupSettings;

    /**
     * Forwards every finished load; swapMessageCursor decides whether the cursor is used by
     * checking the loader id.
     */
    @Override
    public void onLoadFinished(Loader loader, Object o) {
        Cursor data = (Cursor) o;
        this.swapMessageCursor(loader, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Builds the views and wires the list, the toolbar buttons, the service connection, the
     * callback and the loader. Start-up order matters, as the comments below explain.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.meet_activity_im_message, container, false);
        connectWrapper = (LinearLayout) v.findViewById(R.id.wowo_connect_wrapper);
        createTalkButton = (ImageView) v.findViewById(R.id.meet_create_talk);
        listView = (PullToRefreshListView) v.findViewById(R.id.message_list);
        searchButton = (ImageView) v.findViewById(R.id.meet_search_btn);
        loadingIcon = (ImageView) v.findViewById(R.id.wowo_story_football);
        previousButton = (ImageView) v.findViewById(R.id.meet_title_previous);
        // BOTH enables the pull-down and the pull-up gestures, which are handled separately below.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        // Neither refresh gesture reloads data; both only play an indicator and then call
        // onRefreshComplete after a fixed delay. The list changes only when the loader delivers a
        // new cursor.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                // Pull-down keeps the header spinner for 800 ms and then ends the refresh.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }

                }, 800);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                // Swaps in the refresh_footer_icon drawable and starts it. The cast requires that
                // resource to be an animation list, otherwise it throws ClassCastException.
                loadingIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.refresh_footer_icon));
                ((AnimationDrawable) loadingIcon.getDrawable()).start();
                // After 2100 ms the animation stops, the still football frame is restored and the
                // pull-up refresh ends. Restoring the frame lets the next pull-up start again from
                // a static image.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((AnimationDrawable) loadingIcon.getDrawable()).stop();
                        loadingIcon.setImageDrawable(loadingIcon.getResources().getDrawable(R.drawable.loadmore_footericon_football_0001));
                        listView.onRefreshComplete();
                    }
                }, 2100);
            }
        });
        connectStatusText = (TextView) v.findViewById(R.id.wowo_connect_status);
        noMessageLayout = (LinearLayout) v.findViewById(R.id.wowo_no_message);
        // The application field is inherited and must be set before initAdapter. Row binding uses it as
        // soon as a cursor arrives.
        application = (WeMeetApplication) getActivity().getApplication();
        // initServiceConnection builds the intent that bindCoreService uses in onResume.
        // initMessageListener must run before the first connection because onServiceConnected
        // registers messageListener. initAdapter goes last because it starts the loader that feeds
        // rows to the adapter.
        initServiceConnection();
        initMessageListener();
        initAdapter();
        // Opens the talk-creation screen with a plain explicit intent and no extras.
        createTalkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CreatTalkActivity.class);
                startActivity(intent);
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPrevious();
                }

            }
        });

        // Uses IntentBuilder for the search screen, then overrides the transition with zero
        // animation ids.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchIntent = new IntentHelper.IntentBuilder(getActivity(), SearchActivity.class).build();
                getActivity().startActivity(searchIntent);
                // 没有动画
                getActivity().overridePendingTransition(0, 0);
            }
        });
        return v;
    }


    /**
     * Shows the empty-state layout when visible is true and removes it from layout (GONE)
     * otherwise.
     */
    private void setEmptyVisible(boolean visible) {
        noMessageLayout.setVisibility(visible == true ? View.VISIBLE : View.GONE);
    }

    /**
     * Called by the loader manager for initLoader in initAdapter. The id is passed into
     * MessageCursorLoader along with the activity.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new MessageCursorLoader(id, getActivity());
    }


    /**
     * changeCursor closes the previous cursor, so this adapter owns each cursor it receives. The
     * empty view follows the row count; a count of 0 shows it. A null cursor, or a loader with
     * another id, is ignored and the list keeps its current rows.
     */
    public void swapMessageCursor(Loader<Cursor> loader, Cursor cursor) {
        // 768: id of the recent message loader
        if (loader.getId() == 768 && cursor != null) {

            adapter.changeCursor(cursor);

            if (cursor.getCount() <= 0) {
                setEmptyVisible(true);
            } else {
                setEmptyVisible(false);
            }

        }
    }

    /**
     * swapCursor(null) detaches the cursor without closing it, leaving the loader to close the
     * data it owns. The null check covers a reset arriving before initAdapter has run.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    /**
     * Ids of zero or less are ignored. Otherwise the DAO clears the chat between the logged-in
     * user and the given uid.
     */
    private void clearUserMessages(long uid) {
        if (uid > 0) {
            application.getCoreClient().getMessageDao().clearChatMessages(application.getLoginUser().getUid(), uid);
        }
    }

    private void clearGroupSystemMessages() {
        // System messages are cleared by their category code (140 here, 170 and 150 below).
        application.getCoreClient().getMessageDao().clearSystemMessages(application.getLoginUser().getUid(), 140);
    }

    private void clearOfficialEventMessages() {
        application.getCoreClient().getMessageDao().clearSystemMessages(application.getLoginUser().getUid(), 170);
    }

    private void clearSystemMessages() {
        application.getCoreClient().getMessageDao().clearSystemMessages(application.getLoginUser().getUid(), 150);
    }

    /**
     * Same guard as clearUserMessages: only a positive group id reaches the DAO.
     */
    private void clearGroupMessages(long gid) {
        if (gid > 0) {
            application.getCoreClient().getMessageDao().clearGroupMessages(application.getLoginUser().getUid(), gid);
        }
    }

    /**
     * Releases the camera held by the application before starting the chat screen. The friend's
     * uid is passed three ways: as the chat id through IntentBuilder, as the data Uri (uid 42
     * becomes "42"), and alongside the nickname and avatar extras.
     */
    private void openChat(RecentMessage message) {
        application.releaseCamera();
        Intent intent = new IntentHelper
                .IntentBuilder(getActivity(), ChatActivity.class)
                .withChatId(message.getFromUser().getUid())
                .build();
        intent.putExtra("hotname", message.getFromUser().getNickname());
        intent.putExtra("hotavatar", message.getFromUser().getAvatarUrl(application));
        intent.setData(Uri.parse(String.valueOf(message.getFromUser().getUid())));
        startActivity(intent);
    }

    /**
     * Used for rows whose group type is 2; other group rows go to openGroupChat. The gid is both
     * the builder's group chat id and the data Uri text.
     */
    private void openTalkChat(long gid) {
        Intent intent = new IntentHelper
                .IntentBuilder(getActivity(), TalkChatActivity.class)
                .withGroupChatId(gid)
                .build();
        intent.setData(Uri.parse(String.valueOf(gid)));
        startActivity(intent);
    }

    /**
     * Differs from openTalkChat only in the target activity.
     */
    private void openGroupChat(long gid) {
        Intent intent = new IntentHelper
                .IntentBuilder(getActivity(), GroupChatActivity.class)
                .withGroupChatId(gid)
                .build();
        intent.setData(Uri.parse(String.valueOf(gid)));
        startActivity(intent);
    }

    /**
     * The three system openers differ only in the target activity and in the fixed number written
     * as text into the data Uri: 10000 here, 10001 and 10005 below.
     */
    private void openSystemMessage() {
        Intent intent = new Intent(getActivity(), SystemMessageActivity.class);
        intent.setData(Uri.parse(String.valueOf(10000)));
        startActivity(intent);
    }

    private void openSystemGroupMessage() {
        Intent intent = new Intent(getActivity(), SystemGroupMessageActivity.class);
        intent.setData(Uri.parse(String.valueOf(10001)));
        startActivity(intent);
    }

    private void openSystemOfficialEvent() {
        Intent intent = new Intent(getActivity(), SystemOfficialEventMessageActivity.class);
        intent.setData(Uri.parse(String.valueOf(10005)));
        startActivity(intent);
    }

    /**
     * The callback is unregistered before unbinding so that the service stops calling into a
     * paused fragment. Unbinding is tried even if no connection was made; unbindCoreService
     * absorbs the error.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (coreService != null) {
            coreService.unregisterCallback(messageListener);
        }
        unbindCoreService();
    }

    /**
     * Binds on every resume to pair with the unbind in onPause. Each new connection re-registers
     * the callback and refreshes the banner.
     */
    @Override
    public void onResume() {
        super.onResume();
        bindCoreService();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * DISCONNECTED and OFFLINE read the disconnect reason from coreService, so this must only run
     * after a connection exists. The binder callback is only registered after connecting, so it
     * meets this. A null or empty reason shows the offline text, and any other reason shows the
     * error text. States not listed leave the banner as it is.
     */
    private void updateConnectionState(ConnectionStateConstants stateCode) {
        switch (stateCode) {
            case CONNECTING:
                connectStatusText.setText(R.string.meet_conn_connecting);
                connectWrapper.setVisibility(View.VISIBLE);
                break;
            case DISCONNECTED:
            case OFFLINE:
                if (coreService.getDisconnectReason() == null || coreService.getDisconnectReason().equals("")) {
                    connectStatusText.setText(R.string.meet_conn_offline);
                } else {
                    connectStatusText.setText(R.string.meet_conn_error);
                }
                connectWrapper.setVisibility(View.VISIBLE);
                break;
            case ONLINE:
                connectWrapper.setVisibility(View.GONE);
                break;
            case RECONNECT_DELAYED:
            case RECONNECT_NETWORK:
                connectStatusText.setText(R.string.meet_conn_offline);
                connectWrapper.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the bind intent with an explicit component and an action. onServiceConnected wraps
     * the binder, registers the callback, and reads the current state at once so that the banner
     * is correct before any callback arrives.
     */
    private void initServiceConnection() {
        serviceIntent = new Intent(getActivity(), WeMeetCoreService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                coreService = new RosterAdapter(MessageService.Stub.asInterface(iBinder));
                coreService.registerCallback(messageListener);
                ConnectionStateConstants stateCode = coreService.getConnectionState();
                updateConnectionState(stateCode);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                coreService.unregisterCallback(messageListener);
            }
        };
    }

    /**
     * unbindService throws IllegalArgumentException when this connection is not registered, for
     * example when the bind never succeeded. The exception is swallowed so that onPause can call
     * this at any time.
     */
    private void unbindCoreService() {
        try {
            getActivity().unbindService(serviceConnection);
        } catch (IllegalArgumentException ex) {

        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running, so the bind can succeed even when
     * nothing else has started it.
     */
    private void bindCoreService() {
        getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The adapter starts with no cursor and must exist before initLoader, because initLoader can
     * deliver an already loaded cursor straight away through onLoadFinished to
     * adapter.changeCursor. The loader lives in the activity's loader manager, so a loader with id
     * 768 that already exists is reused rather than recreated.
     */
    private void initAdapter() {
        adapter = new MessageListAdapter(getActivity(), null);
        getActivity().getSupportLoaderManager().initLoader(768, null, this);
        listView.setAdapter(adapter);
    }

    /**
     * onCountChanged carries a connection-state ordinal on a binder thread and is posted to the
     * handler before touching views. The code must be a valid index into
     * ConnectionStateConstants.values(). onRefresh does nothing.
     */
    private void initMessageListener() {
        messageListener = new MessageServiceCallback.Stub() {
            @Override
            public void onCountChanged(final int stateCode) throws RemoteException {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionStateConstants state = ConnectionStateConstants.values()[stateCode];
                        updateConnectionState(state);
                    }
                });
            }

            @Override
            public void onRefresh() throws RemoteException {
            }
        };
    }

    /**
     * Context-menu selections go to every fragment in the activity, so only the visible one acts.
     * It returns true for any item while visible and false otherwise. The row's RecentMessage
     * comes from the keyed tag set in bindView and is read only when the user confirms.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (getUserVisibleHint()) {
            if (item.getItemId() == R.id.message_item_delete) {
                final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.meet_chat_confirm_operation))
                        .setMessage(getString(R.string.meet_chat_sureclear))
                        .setPositiveButton(getString(R.string.meet_tip_dialog_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                RecentMessage recent = (RecentMessage) info.targetView.getTag(R.id.msg_recent_tag_id);
                                if (recent != null) {
                                    // Types 2, 3 and 4 are group conversations and clear by gid.
                                    // Types 0, 1 and 5 are single chats and clear by the friend's
                                    // uid. Types 150, 140 and 170 clear the matching system
                                    // category. Other types clear nothing.
                                    if (recent.getType() == 2 || recent.getType() == 3 || recent.getType() == 4) {
                                        clearGroupMessages(recent.getGroup().getGid());
                                    } else if (recent.getType() == 0 || recent.getType() == 1 || recent.getType() == 5) {
                                        if (recent.getFromUser() != null) {
                                            clearUserMessages(recent.getFromUser().getUid());
                                        }
                                    } else if (recent.getType() == 150) {
                                        clearSystemMessages();
                                    } else if (recent.getType() == 140) {
                                        clearGroupSystemMessages();
                                    } else if (recent.getType() == 170) {
                                        clearOfficialEventMessages();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.meet_reg_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Dismisses only while the activity is alive, so the dialog is not
                                // touched during teardown.
                                if (!getActivity().isFinishing()) {
                                    dialogInterface.dismiss();
                                }
                            }
                        }).create();
                // Shows the confirmation only if the activity is not finishing; a freshly created
                // dialog is not yet showing, so that check always passes here.
                if (!getActivity().isFinishing() && !confirmDialog.isShowing()) {
                    confirmDialog.show();
                }
            }
            return true;
        }
        return false;
    }

    public void setListener(PreviousListener listener) {
        this.listener = listener;
    }

    /**
     * Long-press menu for one conversation. The dialog is shown before its views are looked up,
     * because AlertDialog installs the custom view when it is first shown. Without that order the
     * findViewById calls would return null.
     */
    public void showMessageMenu(final RecentMessage recent) {
        copyDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.meet_copy_dialog, null);
        copyDialog = new AlertDialog
                .Builder(getActivity())
                .setView(copyDialogView)
                .create();
        copyDialog.show();
        copyDialog.setCanceledOnTouchOutside(true);
        TextView userName = (TextView) copyDialog.findViewById(R.id.meet_user_name);
        TextView deleteText = (TextView) copyDialog.findViewById(R.id.meet_delete);
        deleteText.setText("删除消息");
        LinearLayout copy = (LinearLayout) copyDialog.findViewById(R.id.meet_copy);
        // Title rules follow bindView, with one difference: type 170 gets a fixed string here
        // instead of the event title parsed from JSON. A single-chat row without a user falls back
        // to the handle string.
        if (recent != null) {
            if (recent.getType() == 150) {
                userName.setText(R.string.meet_message_systemmessage);
            } else if (recent.getType() == 140) {
                userName.setText(R.string.meet_message_group_systemmessage);
            } else if (recent.getType() == 170) {
                userName.setText(R.string.meet_message_system_official_event_message);
            } else if (recent.getType() == 2 || recent.getType() == 3 || recent.getType() == 4) {
                userName.setText(recent.getGroup().getName());
            } else {
                if (recent.getFromUser() != null) {
                    userName.setText(User.getDisplayName(recent.getFromUser()));
                } else {
                    userName.setText(getString(R.string.meet_message_handle));
                }
            }
        }
        // The meet_copy layout acts as the delete entry. Tapping it builds the same confirmation
        // as the context menu and dismisses this menu right away, so the confirmation outlives the
        // menu. Its positive button applies the same type-to-clear mapping.
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.meet_chat_confirm_operation))
                        .setMessage(getString(R.string.meet_chat_sureclear))
                        .setPositiveButton(getString(R.string.meet_tip_dialog_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (recent != null) {
                                    if (recent.getType() == 2 || recent.getType() == 3 || recent.getType() == 4) {
                                        clearGroupMessages(recent.getGroup().getGid());
                                    } else if (recent.getType() == 0 || recent.getType() == 1 || recent.getType() == 5) {
                                        if (recent.getFromUser() != null) {
                                            clearUserMessages(recent.getFromUser().getUid());
                                        }
                                    } else if (recent.getType() == 150) {
                                        clearSystemMessages();
                                    } else if (recent.getType() == 140) {
                                        clearGroupSystemMessages();
                                    } else if (recent.getType() == 170) {
                                        clearOfficialEventMessages();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.meet_reg_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (!getActivity().isFinishing()) {
                                    dialogInterface.dismiss();
                                }
                            }
                        }).create();
                if (!getActivity().isFinishing() && !confirmDialog.isShowing()) {
                    confirmDialog.show();
                }
                copyDialog.dismiss();
            }
        });
    }

    /**
     * Lets the host react to the toolbar back button without this fragment knowing who hosts it.
     */
    public interface PreviousListener {
        public void onPrevious();
    }

    /**
     * Non-static so that rows can use the fragment's application, string lookups and open/clear
     * methods. It is driven only by the cursors that swapMessageCursor and onLoaderReset hand it.
     */
    public class MessageListAdapter extends CursorAdapter {

        public MessageListAdapter(Context context, Cursor c) {
            super(context, c);

        }

        /**
         * Views are recycled, so every visible attribute is reset or set on each bind, and the
         * listeners are replaced so that they capture this row's item. buildRecentMessage always
         * fills both user and group for a non-null cursor, which lets later branches call
         * getGroup() and getFromUser().
         */
        @Override
        public void bindView(View view, Context context, final Cursor cursor) {

            final RecentMessage item = buildRecentMessage(cursor);
            final ViewHolder holder = (ViewHolder) view.getTag();
            String avatarUrl = "";


            // System types 150, 140 and 170 and talk groups (group type 2) use fixed drawable
            // URIs. Other groups use their own avatar, or a fixed default when that is null or
            // empty. Single chats use the user's avatar, or the empty string if there is no user.
            if (item.getType() == 150) {
                avatarUrl = "drawable://2130838782";
            } else if (item.getType() == 140) {
                avatarUrl = "drawable://2130838784";
            } else if (item.getType() == 170) {
                avatarUrl = "drawable://2130838786";
            } else if (item.getType() == 2 || item.getType() == 3 || item.getType() == 4) {
                if (item.getGroup().getType() == 2) {
                    avatarUrl = "drawable://2130838475";
                } else {
                    if (item.getGroup() != null) {
                        avatarUrl = item.getGroup().getAvatarUrl(application);
                    }
                    if (avatarUrl == null || avatarUrl.equals("")) {
                        avatarUrl = "drawable://2130838928";
                    }
                }
            } else {
                if (item.getFromUser() != null) {
                    avatarUrl = item.getFromUser().getAvatarUrl(application);
                }
            }

            ImageDisplayHelper.displaySampledUserHead(getActivity(), avatarUrl, holder.avatarImage);
            // Counts are capped as text: 7 shows "7", and 99 or 150 show "99". A count of 0 still
            // sets "0", but the visibility line below hides the badge.
            if (item.getUnreadMsgCount() >= 99) {
                holder.unreadCountText.setText("99");
            } else {
                holder.unreadCountText.setText("" + item.getUnreadMsgCount());
            }

            // The failure icon is reset to GONE first and shown again only for outgoing messages
            // (direction 1) with delivery status 3.
            holder.failIcon.setVisibility(View.GONE);

            if (item.getDirection() == 1) {
                if (item.getDeliveryStatus() == 3) {
                    holder.failIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.failIcon.setVisibility(View.GONE);//默认不显示消息发送失败
                }
            }

            holder.unreadCountText.setVisibility(item.getUnreadMsgCount() > 0 ? View.VISIBLE : View.GONE);
            // bringToFront keeps the badge drawn above the avatar in its parent layout.
            holder.unreadCountText.bringToFront();

            // The title depends on type. Types 150 and 140 use fixed strings. Type 170 parses the
            // message JSON into EventMsg and uses its title. Groups use the group name, and talk
            // groups also get a member count from the group DAO, such as "( 5 )". Everything else
            // shows the user's display name.
            if (item.getType() == 150) {
                holder.groupNumText.setVisibility(View.GONE);
                holder.nicknameText.setText(getString(R.string.meet_message_systemmessage));
            } else if (item.getType() == 140) {
                holder.groupNumText.setVisibility(View.GONE);
                holder.nicknameText.setText(getString(R.string.meet_message_group_systemmessage));
            } else if (item.getType() == 170) {
                holder.groupNumText.setVisibility(View.GONE);
                EventMsg eventMsg = JSON.parseObject(item.getMessage(), EventMsg.class);
                holder.nicknameText.setText(eventMsg.getTitle());
            } else if (item.getType() == 2 || item.getType() == 3 || item.getType() == 4) {
                if (item.getGroup().getType() == 2) {
                    holder.groupNumText.setVisibility(View.VISIBLE);
                    holder.groupNumText.setText("( " + application.getCoreClient().getGroupDao().countMembers(item.getGroup().getGid()) + " )");
                } else {
                    holder.groupNumText.setVisibility(View.GONE);
                }
                holder.nicknameText.setText(item.getGroup().getName());
            } else {
                holder.groupNumText.setVisibility(View.GONE);
                holder.nicknameText.setText(User.getDisplayName(item.getFromUser()));
            }

            // Group previews show who spoke. For text mode, an incoming message containing "TA"
            // has "TA" replaced by the sender's name with no prefix, so "TA joined" becomes "N
            // joined". Without "TA" the message is prefixed, so "hi" becomes "N : hi". Outgoing
            // text only gets the replacement. Media modes use the label string, prefixed with the
            // sender's name (incoming) or the logged-in user's name (outgoing).
            String lastMessage = item.getMessage();
            if (item.getType() == 2 || item.getType() == 3 || item.getType() == 4) {
                holder.lastMessageText.setTextColor(Color.parseColor("#c7c7c7"));
                if (item.getMode() == Message.Mode.text.ordinal()) {
                    if (item.getFromUser() != null && lastMessage != null) {
                        if (item.getDirection() == 0) {
                            if (lastMessage.contains("TA")) {
                                lastMessage = lastMessage.replace("TA", User.getDisplayName(item.getFromUser()));
                            } else {
                                lastMessage = User.getDisplayName(item.getFromUser()) + " : " + lastMessage.replace("TA", User.getDisplayName(item.getFromUser()));
                            }
                        } else {
                            lastMessage = lastMessage.replace("TA", User.getDisplayName(item.getFromUser()));
                        }
                    }
                } else if (item.getMode() == Message.Mode.audio.ordinal()) {
                    if (item.getDirection() == 0) {
                        lastMessage = User.getDisplayName(item.getFromUser()) + " : " + getString(R.string.meet_chat_msg_audio_label);
                    } else {
                        lastMessage = User.getDisplayName(application.getLoginUser()) + " : " + getString(R.string.meet_chat_msg_audio_label);
                    }

                } else if (item.getMode() == Message.Mode.photo.ordinal()) {
                    if (item.getDirection() == 0) {
                        lastMessage = User.getDisplayName(item.getFromUser()) + " : " + getString(R.string.meet_chat_msg_photo_label);
                    } else {
                        lastMessage = User.getDisplayName(application.getLoginUser()) + " : " + getString(R.string.meet_chat_msg_photo_label);
                    }
                } else if (item.getMode() == Message.Mode.emoticon.ordinal()) {
                    if (item.getDirection() == 0) {
                        lastMessage = User.getDisplayName(item.getFromUser()) + " : " + getString(R.string.meet_chat_msg_emoticon_label);
                    } else {
                        lastMessage = User.getDisplayName(application.getLoginUser()) + " : " + getString(R.string.meet_chat_msg_emoticon_label);
                    }
                } else if (item.getMode() == Message.Mode.location.ordinal()) {

                    if (item.getDirection() == 0) {
                        lastMessage = User.getDisplayName(item.getFromUser()) + " : " + getString(R.string.meet_chat_msg_location_label);
                    } else {
                        lastMessage = User.getDisplayName(application.getLoginUser()) + " : " + getString(R.string.meet_chat_msg_location_label);
                    }
                } else if (item.getMode() == Message.Mode.invite.ordinal()) {
                    if (item.getFromUser() != null && lastMessage != null) {
                        if (item.getDirection() == 0) {
                            lastMessage = User.getDisplayName(item.getFromUser()) + " : " + lastMessage.replace("TA", User.getDisplayName(item.getFromUser()));
                        } else {
                            lastMessage = User.getDisplayName(application.getLoginUser()) + " : " + lastMessage.replace("TA", User.getDisplayName(item.getFromUser()));
                        }
                    }
                } else if (item.getMode() == Message.Mode.asktel.ordinal()) {
                    if (item.getDirection() == 0) {
                        lastMessage = User.getDisplayName(item.getFromUser()) + " : " + getString(R.string.meet_chat_msg_askphone_label);
                    } else {
                        lastMessage = User.getDisplayName(application.getLoginUser()) + " : " + getString(R.string.meet_chat_msg_askphone_label);
                    }
                } else if (item.getMode() == Message.Mode.show.ordinal()) {
                    // Show-mode previews use the fixed label without any sender name.
                    lastMessage = getString(R.string.meet_chat_msg_show_label);
                }
            } else if (item.getType() == 170) {
                holder.lastMessageText.setTextColor(Color.parseColor("#c7c7c7"));
                EventMsg eventMsg = JSON.parseObject(item.getMessage(), EventMsg.class);
                lastMessage = eventMsg.getAlertMsg();
            } else {
                // 9: burn-after-reading photo
                if (item.getCategory() == 9) {
                    // Burn-after-reading rows use a grey preview when outgoing (direction 1) and
                    // an accent colour when incoming, always with the fixed burn-photo label.
                    if (item.getDirection() == 1) {
                        holder.lastMessageText.setTextColor(Color.parseColor("#a4a4a4"));
                    } else {
                        holder.lastMessageText.setTextColor(Color.parseColor("#f1592a"));
                    }
                    lastMessage = getString(R.string.meet_chat_msg_burn_photo_label);
                    holder.lastMessageText.setText(lastMessage);
                } else {
                    holder.lastMessageText.setTextColor(Color.parseColor("#c7c7c7"));

                    if (item.getMode() == Message.Mode.text.ordinal()) {
                        // The "TA" replacement is skipped when the reapply-friend string ends with
                        // the message text, so that string stays as stored.
                        if (item.getFromUser() != null && lastMessage != null && !getString(R.string.meet_chat_reapply_friend_msg).endsWith(lastMessage)) {
                            lastMessage = lastMessage.replace("TA", User.getDisplayName(item.getFromUser()));
                        }
                    } else if (item.getMode() == Message.Mode.audio.ordinal()) {
                        lastMessage = getString(R.string.meet_chat_msg_audio_label);
                    } else if (item.getMode() == Message.Mode.photo.ordinal()) {
                        lastMessage = getString(R.string.meet_chat_msg_photo_label);
                    } else if (item.getMode() == Message.Mode.emoticon.ordinal()) {
                        lastMessage = getString(R.string.meet_chat_msg_emoticon_label);
                    } else if (item.getMode() == Message.Mode.location.ordinal()) {
                        lastMessage = getString(R.string.meet_chat_msg_location_label);
                    } else if (item.getMode() == Message.Mode.invite.ordinal()) {
                        if (item.getFromUser() != null && lastMessage != null) {
                            lastMessage = lastMessage.replace("TA", User.getDisplayName(item.getFromUser()));
                        }
                    } else if (item.getMode() == Message.Mode.asktel.ordinal()) {
                        // An incoming phone request shows the "ok" label when both the user and
                        // the message are present, and the plain ask label otherwise. Outgoing
                        // requests show the "mine" label.
                        if (item.getDirection() == 0) {
                            if (item.getFromUser() != null && item.getMessage() != null) {
                                lastMessage = getString(R.string.meet_chat_msg_askphone_label_ok);
                            } else {
                                lastMessage = getString(R.string.meet_chat_msg_askphone_label);
                            }
                        } else {
                            lastMessage = getString(R.string.meet_chat_msg_apply_change_tel_mine);
                        }
                    }
                    holder.lastMessageText.setText(lastMessage);
                }

                holder.lastMessageText.setText(lastMessage);
            }

            // Mentions put the at-label before the preview and colour only that label: with a
            // label of length L, the span covers characters 0 to L and the space after it stays
            // uncoloured. This setText replaces any preview text set above.
            if (item.isAt()) {
                String atMsg = getString(R.string.meet_chat_recent_at_group_member);
                SpannableString ss = new SpannableString(atMsg + " " + lastMessage);
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#8A360F"));
                ss.setSpan(fcs, 0, atMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.lastMessageText.setText(ss);
            } else {
                holder.lastMessageText.setText(lastMessage);
            }

            // The stored timestamp string is parsed into a date and then formatted as relative
            // time.
            holder.lastTimeText.setText(TimeFormatter.formatRelativeTime(CommonUtils.formatDateTimeFromString(item.getTimestamp())));

            // Stored under a key id, separately from the ViewHolder tag, so that
            // onContextItemSelected can find this row's RecentMessage from info.targetView.
            view.setTag(R.id.msg_recent_tag_id, item);

            // Opens the screen matching the row: system types go to their system screens, talk
            // groups to TalkChatActivity, other groups to GroupChatActivity, and anything else
            // with a user to ChatActivity. Group rows without a group and user rows without a user
            // do nothing.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.getType() == 150) {
                        openSystemMessage();
                    } else if (item.getType() == 140) {
                        openSystemGroupMessage();
                    } else if (item.getType() == 170) {
                        openSystemOfficialEvent();
                    } else if (item.getType() == 2 || item.getType() == 3 || item.getType() == 4) {
                        if (item.getGroup() != null) {
                            if (item.getGroup().getType() == 2) {
                                openTalkChat(item.getGroup().getGid());
                            } else {
                                openGroupChat(item.getGroup().getGid());
                            }
                        }
                    } else {
                        if (item.getFromUser() != null) {
                            openChat(item);
                        }
                    }
                }
            });

            holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showMessageMenu(item);
                    // Returning true consumes the long click, so the row's click listener
                    // does not also fire on release.
                    return true;
                }
            });

            //设置置顶显示和群组免打扰
            holder.stickIcon.setVisibility(View.INVISIBLE);
            // Both icons start INVISIBLE, rather than GONE, so they keep their space. They become
            // visible only when a stored setting requires it.
            holder.silenceIcon.setVisibility(View.INVISIBLE);
            // Single-chat settings are loaded with kind 2 and keyed by the friend's uid. A
            // non-zero user_set_top shows the stick icon, and a user_set_new_msg of 0 shows the
            // silence icon. Missing maps or keys keep the reset state. The values must be numeric
            // text for Integer.valueOf.
            if (item.getType() == 0 || item.getType() == 1 || item.getType() == 5) {//单聊
                userSettings = application.getCoreClient().getNotifyStore().loadPrefsByUuid(application.getLoginUser().getUid(), item.getFromUser().getUid(), 2);
                if (userSettings != null && userSettings.get("user_set_top") != null) {
                    int setTopState = Integer.valueOf(userSettings.get("user_set_top"));
                    if (setTopState == 0) {
                        holder.stickIcon.setVisibility(View.INVISIBLE);
                    } else {
                        holder.stickIcon.setVisibility(View.VISIBLE);
                    }
                }

                if (userSettings != null && userSettings.get("user_set_new_msg") != null) {
                    int setDistrub = Integer.valueOf(userSettings.get("user_set_new_msg"));
                    if (setDistrub == 0) {
                        holder.silenceIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.silenceIcon.setVisibility(View.INVISIBLE);
                    }
                }
            } else if (item.getType() == 2 || item.getType() == 4 || item.getType() == 3) {//群聊
                // Group settings use the same rules with kind 1, keyed by group id, reading
                // group_set_top and group_set_new_msg.
                groupSettings = application.getCoreClient().getNotifyStore().loadPrefsByUuid(application.getLoginUser().getUid(), item.getGroup().getGid(), 1);
                if (groupSettings != null && groupSettings.get("group_set_top") != null) {
                    int setTopState = Integer.valueOf(groupSettings.get("group_set_top"));
                    if (setTopState == 0) {
                        holder.stickIcon.setVisibility(View.INVISIBLE);
                    } else {
                        holder.stickIcon.setVisibility(View.VISIBLE);
                    }
                }

                if (groupSettings != null && groupSettings.get("group_set_new_msg") != null) {
                    int setDistrub = Integer.valueOf(groupSettings.get("group_set_new_msg"));
                    if (setDistrub == 0) {
                        holder.silenceIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.silenceIcon.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        /**
         * Inflates the row with no parent and stores a ViewHolder as the plain tag, which bindView
         * reads back. The keyed RecentMessage tag set in bindView does not replace it.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.meet_activity_im_message_item, null);
            ViewHolder holder = new ViewHolder();
            holder.unreadCountText = (TextView) view.findViewById(R.id.wowo_unreadmsg);
            holder.lastTimeText = (TextView) view.findViewById(R.id.wowo_lastime);
            holder.failIcon = (TextView) view.findViewById(R.id.wowo_message_fail);
            holder.itemLayout = (RelativeLayout) view.findViewById(R.id.wowo_message_itemlayout);
            holder.avatarImage = (ImageView) view.findViewById(R.id.wowo_friend_avatar);
            holder.lastMessageText = (TextView) view.findViewById(R.id.wowo_lastmsg);
            holder.nicknameText = (TextView) view.findViewById(R.id.wowo_nickname);
            holder.stickIcon = (ImageView) view.findViewById(R.id.wowo_stick);
            holder.silenceIcon = (ImageView) view.findViewById(R.id.wowo_silence);
            holder.groupNumText = (TextView) view.findViewById(R.id.wowo_talk_group_num);
            holder.dividerLine = view.findViewById(R.id.message_list_line);
            view.setTag(holder);
            return view;
        }


        /**
         * Reads every column by name, so the loader's query must provide all of them, including
         * both the user and the group columns. It builds a User and a Group for every non-null
         * cursor, even for system rows. A null cursor gives an empty RecentMessage. Each built row
         * is logged.
         */
        private RecentMessage buildRecentMessage(Cursor cursor) {
            RecentMessage recent = new RecentMessage();
            if (cursor != null) {
                User user = new User();
                user.setUid(cursor.getLong(cursor.getColumnIndex("friend_uid")));
                user.setTelephone(cursor.getString(cursor.getColumnIndex("telephone")));
                user.setRemarkName(cursor.getString(cursor.getColumnIndex("roster_remark_name")));
                user.setNickname(cursor.getString(cursor.getColumnIndex("u_nickname")));
                user.setAvatar(cursor.getString(cursor.getColumnIndex("u_avatar")));

                recent.setFromUser(user);
                recent.setType(cursor.getInt(cursor.getColumnIndex("type")));
                recent.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                recent.setTimestamp(cursor.getString(cursor.getColumnIndex("dateline")));
                recent.setDirection(cursor.getInt(cursor.getColumnIndex("direction")));
                recent.setMode(cursor.getInt(cursor.getColumnIndex("mode")));
                recent.setCategory(cursor.getInt(cursor.getColumnIndex("cate")));
                recent.setIfAt(cursor.getInt(cursor.getColumnIndex("is_at")));
                recent.setWeight(cursor.getInt(cursor.getColumnIndex("weight")));
                recent.setDeliveryStatus(cursor.getInt(cursor.getColumnIndex("delivery_status")));
                recent.setUnreadMsgCount(cursor.getInt(cursor.getColumnIndex("unreadnum")));

                Group group = new Group();
                group.setGid(cursor.getLong(cursor.getColumnIndex("group_id")));
                group.setType(cursor.getInt(cursor.getColumnIndex("g_type")));
                group.setName(cursor.getString(cursor.getColumnIndex("g_name")));
                group.setAvatar(cursor.getString(cursor.getColumnIndex("g_avatar")));

                recent.setGroup(group);
            }
            Logger.logInfo("msg---RecentMessage--->>>" + recent);
            return recent;
        }
    }


    /**
     * Caches the row's views so that bindView avoids repeated findViewById calls. dividerLine is
     * filled in newView but is not read by bindView.
     */
    private static class ViewHolder {
        TextView unreadCountText;
        TextView lastTimeText;
        TextView lastMessageText;
        TextView nicknameText;
        TextView failIcon;
        TextView groupNumText;
        ImageView avatarImage;
        ImageView stickIcon;
        ImageView silenceIcon;
        RelativeLayout itemLayout;
        View dividerLine;
    }
}
