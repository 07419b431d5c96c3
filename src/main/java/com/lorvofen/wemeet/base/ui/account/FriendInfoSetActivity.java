/*
 * Settings screen for one friend, giving access to the remark-name editor and to friend deletion
 * through the core messaging service. onResume reloads the remark from the roster store and binds
 * the service, whose connection sets imClient; onPause unbinds it and cancels any delete task.
 * Deletion runs from a confirmation dialog to DeleteFriendTask, which calls removeFriend on
 * imClient and closes the screen when done.
 */
package com.lorvofen.wemeet.base.ui.account;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.MapDialogTask;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Friend Information Setting Page
 *
 */
public class FriendInfoSetActivity extends AbstractMyActivity {

    private final static String TAG = FriendInfoSetActivity.class.getName();

    /**
     * Set only in onServiceConnected; the delete dialog checks that it is non-null and online
     * before starting a task.
     */
    private RosterAdapter imClient;
    private ServiceConnection serviceConnection;
    private Intent serviceIntent;

    private Button deleteButton;
    private TextView remarkText;
    private RelativeLayout remarkRow;

    private long friendUid = 0L;

    private DeleteFriendTask deleteTask;
    private User friend;

    /**
     * Shared by all instances and created when the class loads; passed to each DeleteFriendTask.
     */
    private static Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.meet_activity_friend_info_set);
        super.onCreate(savedInstanceState);

        setDragEdge(SwipeBackLayout.DragEdge.LEFT);

        setTitleText(getString(R.string.meet_chat_friend_info_set));
        setTitleColor(R.drawable.text_back_selector_green);
        setBackButtonIcon(R.drawable.back_selector_green);

        // A missing or non-positive uid opens the main screen; setup below continues with that
        // uid.
        friendUid = getIntent().getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0L);
        if (friendUid<=0L) {
            startActivity(new Intent(this, MainActivity.class));
        }

        deleteButton = (Button) findViewById(R.id.wowo_delete_friend);
        remarkText = (TextView) findViewById(R.id.wowo_friend_comment_name);
        remarkRow = (RelativeLayout) findViewById(R.id.wowo_friend_name);

        setupServiceConnection();
        setupClickListeners();
    }

    private void setupServiceConnection() {
        serviceIntent = new Intent(this, WeMeetCoreService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
        serviceConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Logger.logInfoTag(TAG, "called onServiceConnected()");
                imClient = new RosterAdapter(MessageService.Stub.asInterface(iBinder));
            }

            public void onServiceDisconnected(ComponentName componentName) {
                Logger.logInfoTag(TAG, "called onServiceDisconnected()");
            }
        };
    }

    /**
     * Uses imClient without a null check; its only caller runs after the confirm button has
     * checked the client at click time.
     */
    private void deleteFriend(long uid, int authSpam) {
        imClient.removeFriend(uid, authSpam);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindCoreService();
        if (deleteTask != null) {
            deleteTask.cancel(true);
        }
    }

    /**
     * Reloading the remark on each resume shows a name changed in ModifyRemarkActivity once the
     * user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshRemark();
        bindCoreService();
    }

    /**
     * Runs on every pause; an unbound connection makes unbindService throw
     * IllegalArgumentException, which is only logged.
     */
    private void unbindCoreService() {
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            Logger.logErrorTag(TAG, "Service wasn't bound!");
        }
    }

    private void bindCoreService() {
        //绑定Service 使Activity与Service交互
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * A missing entry or a null or empty remark clears the text.
     */
    private void refreshRemark(){
        friend = application.getCoreClient().getRosterDao().findFriend(application.getLoginUser().getUid(), friendUid);
        if(friend!=null&&friend.getRemarkName()!=null&&!friend.getRemarkName().equals("")){
            remarkText.setText(friend.getRemarkName());
        }else{
            remarkText.setText("");
        }
    }



    private void setupClickListeners() {
        remarkRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new IntentHelper.IntentBuilder(FriendInfoSetActivity.this,
                        ModifyRemarkActivity.class).withFriendInfoId(friendUid).build();
                startActivity(intent);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog deteleDialog = new AlertDialog.Builder(FriendInfoSetActivity.this)
                        .setTitle(getString(R.string.meet_dialog_affrim_operation))
                        .setMessage(getString(R.string.meet_dialog_delete_friend))
                        .setPositiveButton(getString(R.string.meet_dialog_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A new task replaces any running one; when the client is missing
                                // or offline, no task starts and a toast is shown instead.
                                if (imClient != null && imClient.isOnline()) {
                                    if (deleteTask != null) {
                                        deleteTask.cancel(true);
                                    }
                                    deleteTask = new DeleteFriendTask(FriendInfoSetActivity.this, handler);
                                    // Arguments travel as strings: the uid and an authSpam of '0',
                                    // both parsed back in request.
                                    deleteTask.execute(friendUid + "", "0");
                                } else {
                                    CachedToast.showToastText(FriendInfoSetActivity.this, getString(R.string.meet_toast_stored_offline), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).setNegativeButton(getString(R.string.meet_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!isFinishing()) {
                                    dialog.dismiss();
                                }
                            }
                        }).create();
                // The dialog is shown only while the activity is not finishing.
                if (!isFinishing() && !deteleDialog.isShowing()) {
                    deteleDialog.show();
                }
            }
        });
    }

    /**
     * Parses the uid and authSpam, asks the service to remove the friend and finishes the activity
     * on completion.
     */
    private class DeleteFriendTask extends MapDialogTask<Object> {

        public DeleteFriendTask(Context context, Handler handler) {
            super(context, handler);
            setShowOnStart(true);
        }

        @Override
        protected Map<String, Object> request(String... params) {
            long friendUid = Long.valueOf(params[0]);
            int authSpam = 0;
            // A null or empty second argument leaves authSpam at 0; the '0' passed by the dialog
            // also gives 0.
            if (params[1] != null && !params[1].equals("")) {
                authSpam = Integer.valueOf(params[1]);
            }

            deleteFriend(friendUid, authSpam);
            Map<String, Object> result = new HashMap<String, Object>();
            // The result map carries only the uid, under 'friend_uid'.
            result.put("friend_uid", friendUid);
            return result;
        }

        @Override
        protected void onComplete(Map<String, Object> result) {
            super.onComplete(result);
            // Closing here returns to the screen below once removal has been requested.
            finish();
        }
    }
}
