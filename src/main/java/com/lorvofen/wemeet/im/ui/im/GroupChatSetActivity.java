/*
 * Shows the settings screen for one group chat: two switches backed by per-user, per-group
 * preferences in the notify store, a row that clears the group's local messages, and a button that
 * dismisses the group (creator) or quits it (anyone else). onCreate reads the group id and stored
 * settings, onStart loads the group and the user's membership from the group DAO, and onResume
 * uses both to pick labels and which action button to show. Each action opens a bottom dialog
 * whose confirm button starts one of three background tasks, kept in fields so a repeat click or
 * onPause cancels the running one. Where back and title clicks lead depends on navType.
 */
package com.lorvofen.wemeet.im.ui.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.api.MemberApi;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.im.chat.GroupChatActivity;
import com.lorvofen.wemeet.im.ui.meet.AbstractGroupActivity;
import com.lorvofen.wemeet.im.ui.meet.GroupActivity;
import com.lorvofen.wemeet.im.widget.SlipButton;
import com.lorvofen.wemeet.im.widget.ToggleListener;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.Map;

public class GroupChatSetActivity extends AbstractGroupActivity implements ToggleListener {

    /**
     * Toggle id 1, stored under "group_set_new_msg"; checked by default when no value is stored.
     */
    private SlipButton newMsgSwitch;
    /**
     * Toggle id 2, stored under "group_set_top"; unchecked by default when no value is stored.
     */
    private SlipButton topSwitch;
    private RelativeLayout clearChatLayout;

    /**
     * refreshUi shows only one of these: dismissView for the group creator, exitView for every
     * other role.
     */
    private TextView exitView,dismissView;

    /**
     * Reloaded in each onStart and read by refreshUi and the quit and dismiss handlers; a null
     * group makes onStart finish the activity.
     */
    private Group group;
    private Member member;

    /**
     * From the intent, default 1. With 1, back just finishes and the title opens GroupActivity;
     * with 2, back and title both reopen GroupChatActivity; any other value makes back reopen the
     * chat and the title do nothing.
     */
    private int navType;

    /**
     * Replaced on each showActionDialog call; the bind methods look up their buttons in
     * dialogView, so it must be inflated before they run.
     */
    private View dialogView;
    private Dialog dialog;

    /**
     * Each task field holds the last started task of its kind, so it can be cancelled before a new
     * one starts and in onPause.
     */
    private DismissGroupTask dismissTask;
    private QuitGroupTask quitTask;

    /**
     * Key-to-string map read once in onCreate and used only to set the switches' first state;
     * onToggled writes to the store without updating it.
     */
    private Map<String, String> groupSettings ;
    private ClearChatHistoryTask clearTask ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.meet_activity_group_setting);
        super.onCreate(savedInstanceState);
        clearChatLayout = (RelativeLayout) findViewById(R.id.clear_chat_message);
        newMsgSwitch = (SlipButton) findViewById(R.id.set_chat_new_message);
        topSwitch = (SlipButton) findViewById(R.id.set_chat_to_top);
        exitView=(TextView)findViewById(R.id.group_exit);
        dismissView=(TextView)findViewById(R.id.group_dismiss);

        Intent intent=getIntent();
        navType=intent.getIntExtra("com.lorvofen.wemeet.extra.nav", 1);
        // A missing id falls back to 0, which the check below treats as invalid.
        groupId=intent.getLongExtra("com.lorvofen.wemeet.extra.group_id",0);
        if(groupId<=0){
            startActivity(new Intent(GroupChatSetActivity.this,MainActivity.class));
        }

        // The trailing 1 matches the last argument savePref receives in onToggled, so the switches
        // read back the values they write.
        groupSettings = application.getCoreClient().getNotifyStore().loadPrefsByUuid(application.getLoginUser().getUid(), groupId, 1);
        bindSwitches();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loaded in onStart rather than onCreate, so returning to this screen picks up membership
        // or group changes made elsewhere before onResume redraws.
        group=application.getCoreClient().getGroupDao().getGroup(groupId);
        member=application.getCoreClient().getGroupDao().getMember(application.getLoginUser().getUid(), groupId);
        // finish() does not return from the method, so the second lookup still runs; refreshUi
        // also checks both fields for null.
        if(group==null){
            finish();
        }
        if(member==null){
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUi();
    }

    /**
     * Besides the group extra, the group id is set as the intent data, e.g. id 42 gives the data
     * URI "42". This screen then closes.
     */
    private void openChat(long groupId){
        Intent i = new IntentBuilder(this, GroupChatActivity.class)
                .withGroupChatId(groupId)
                .build();

        i.setData(Uri.parse(String.valueOf(groupId)));
        startActivity(i);
        finish();
    }
    /**
     * Opens the group's main screen and closes this one; used for the title click when navType is
     * 1.
     */
    private void openGroupMain(long groupId){
        Intent intent= new IntentBuilder(GroupChatSetActivity.this, GroupActivity.class).withGroupId(groupId).build();
        startActivity(intent);
        finish();
    }

    /**
     * Group type 0 selects the family strings and any other type the org strings. Click listeners
     * are set again on every resume; the creator's button opens dialog type 1 (dismiss), everyone
     * else's opens type 3 (quit).
     */
    private void refreshUi(){
        if(group!=null){
            setTitleResource(group.getType()==0?R.string.meet_chat_group_family_setting:R.string.meet_chat_group_org_setting);
            setTitleColor(R.drawable.text_back_selector_green);
            setBackButtonIcon(R.drawable.back_selector_green);
            exitView.setText(group.getType()==0?R.string.meet_chat_group_family_exit:R.string.meet_chat_group_org_exit);
            dismissView.setText(group.getType()==0?R.string.meet_chat_group_family_dismiss:R.string.meet_chat_group_org_dismiss);

            if(member!=null){
                if(member.getRole()== Member.Role.MEMBER_ROLE_CREATOR){
                    dismissView.setVisibility(View.VISIBLE);
                    exitView.setVisibility(View.GONE);
                    dismissView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showActionDialog(1);
                        }
                    });
                }else{

                    exitView.setVisibility(View.VISIBLE);
                    dismissView.setVisibility(View.GONE);
                    exitView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showActionDialog(3);
                        }
                    });
                }
            }

        }
    }

    /**
     * The toggle ids 1 and 2 are what onToggled switches on. A stored "0" parses to 0 and leaves
     * the switch off, "1" turns it on; an absent map or key falls back to on for new messages and
     * off for pinning.
     */
    private void bindSwitches() {
        newMsgSwitch.setToggleListener(1, this);
        newMsgSwitch.setChecked((groupSettings != null  && groupSettings.get("group_set_new_msg") != null)? Integer.valueOf(groupSettings.get("group_set_new_msg"))!=0 : true);

        topSwitch.setToggleListener(2, this);
        topSwitch.setChecked((groupSettings != null  && groupSettings.get("group_set_top") != null)?Integer.valueOf(groupSettings.get("group_set_top")) !=0:false);

        // The clear row opens dialog type 2.
        clearChatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionDialog(2);
            }
        });
        // The title leads back to where navType says the screen came from; see the navType field.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(navType==2){
                    GroupChatSetActivity.this.openChat(groupId);
                }else if(navType==1){
                    GroupChatSetActivity.this.openGroupMain(groupId);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed (true) in both branches so the default back handling never runs; only
        // other keys reach the superclass.
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            if(navType==1){
                finish();
            }else{
                openChat(groupId);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;

    }

    /**
     * 对话框
     * @param type			1解散群，2清空历史，3退出群
     */
    public void showActionDialog(int type) {

        // Each call builds a new dialog and stores it in the field, so the confirm and cancel
        // handlers dismiss the one currently showing.
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        if(type==1){
            dialogView = View.inflate(getApplicationContext(), R.layout.meet_chat_layout_dismiss_group_dialog, null);
            bindDismissDialog();
        }else if(type==2){
            dialogView = View.inflate(getApplicationContext(), R.layout.meet_chat_layout_clear_chat_dialog, null);
            bindClearDialog();
        }else if(type==3){
            dialogView = View.inflate(getApplicationContext(), R.layout.meet_chat_layout_quit_group_dialog, null);
            bindQuitDialog();
        }

        // Set after show(), because AlertDialog installs its own layout when it is first shown and
        // would replace a view set earlier.
        dialog.getWindow().setContentView(dialogView);
        if (this != null) {

            // Matching the display width and anchoring to the bottom makes the dialog span the
            // screen along its bottom edge.
            Display displayy = this.getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.width = displayy.getWidth();
            layoutParams.gravity = Gravity.BOTTOM;// 调整不同的弹出位置
            dialog.getWindow().setAttributes(layoutParams);
        }

    }

    /**
     * The request carries group_type, group_id and uid, the keys QuitGroupTask.sendRequest reads.
     * The dialog closes whether or not a task started; with no network only a toast appears.
     */
    private void bindQuitDialog() {

        TextView quitBtn = (TextView) dialogView.findViewById(R.id.wowo_dialog_quit_group);
        TextView cancelBtn = (TextView) dialogView.findViewById(R.id.wowo_dialog_cancel);
        quitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetUtils.isNetworkAvailable(GroupChatSetActivity.this)) {

                    // Cancels an earlier quit so at most one quit task from this screen is in
                    // flight.
                    if (quitTask != null) {
                        quitTask.cancel(true);
                    }
                    quitTask = new QuitGroupTask(GroupChatSetActivity.this);
                    quitTask.execute(new Request().addParam("group_type", group.getType())
                            .addParam("group_id", groupId)
                            .addParam("uid",application.getLoginUser().getUid()));
                } else {
                    CachedToast.makeText(GroupChatSetActivity.this, R.string.meet_net_error, Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();

            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends my_uid and gid, the keys ClearChatHistoryTask.sendRequest reads; a network check
     * guards the click even though the task touches only local storage.
     */
    private void bindClearDialog() {

        TextView clearBtn = (TextView) dialogView.findViewById(R.id.wowo_dialog_clear_chat);
        TextView cancelBtn = (TextView) dialogView.findViewById(R.id.wowo_dialog_cancel);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetUtils.isNetworkAvailable(GroupChatSetActivity.this)) {

                    if (clearTask != null) {
                        clearTask.cancel(true);
                    }
                    clearTask = new ClearChatHistoryTask(GroupChatSetActivity.this);
                    clearTask.execute(new Request().addParam("my_uid", application.getLoginUser().getUid())
                            .addParam("gid", groupId));
                } else {
                    CachedToast.makeText(GroupChatSetActivity.this, getString(R.string.meet_net_error), Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();

            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Stopping all three tasks here keeps a task started on this screen from running on after it
     * leaves the foreground; a new one starts only on a fresh confirm click.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (clearTask != null) {
            clearTask.cancel(true);
        }if (quitTask != null) {
            quitTask.cancel(true);
        }if (dismissTask != null) {
            dismissTask.cancel(true);
        }
    }

    /**
     * Sends only group_type and group_id; DismissGroupTask needs no user id because the whole
     * group is deleted.
     */
    private void bindDismissDialog() {
        TextView dismissBtn = (TextView) dialogView.findViewById(R.id.wowo_dialog_dismiss_group);
        TextView cancelBtn = (TextView) dialogView.findViewById(R.id.wowo_dialog_cancel);
        dismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetUtils.isNetworkAvailable(GroupChatSetActivity.this)) {

                    if (dismissTask != null) {
                        dismissTask.cancel(true);
                    }
                    dismissTask = new DismissGroupTask(GroupChatSetActivity.this);
                    dismissTask.execute(new Request().addParam("group_type", group.getType())
                            .addParam("group_id", groupId));
                } else {
                    CachedToast.makeText(GroupChatSetActivity.this, getString(R.string.meet_net_error), Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();

            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Turning a switch on stores "1" and off stores "0" under its key; any id other than 1 or 2
     * writes nothing. Each toggle is saved at once, with no confirm step.
     */
    @Override
    public void onToggled(int toggleId, boolean on) {
        if (on) {
            switch (toggleId) {
                case 1:
                    application.getCoreClient().getNotifyStore().savePref(application.getLoginUser().getUid(), groupId, "group_set_new_msg", "1", 1);
                    break;
                case 2:
                    application.getCoreClient().getNotifyStore().savePref(application.getLoginUser().getUid(), groupId, "group_set_top", "1", 1);
                    break;
                default:
                    break;
            }
        } else {
            switch (toggleId) {
                case 1:
                    application.getCoreClient().getNotifyStore().savePref(application.getLoginUser().getUid(), groupId, "group_set_new_msg", "0", 1);
                    break;
                case 2:
                    application.getCoreClient().getNotifyStore().savePref(application.getLoginUser().getUid(), groupId, "group_set_top", "0", 1);
                    break;
                default:
                    break;
            }
        }

    }


    /**
     * Deletes the group's messages from the local message DAO only; no server API is called.
     * onPostExecute hands the result to onResponse.
     */
    private class ClearChatHistoryTask extends RequestDialogTask {

        public ClearChatHistoryTask(Context context){
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response) o);
        }

        @Override
        protected Response sendRequest(Request request) {
            application.getCoreClient().getMessageDao().clearGroupMessages(request.getLongParam("my_uid"),request.getLongParam("gid"));
            // The group id is echoed back so onResponse can confirm with a toast. It checks gid >
            // 0, so id 0 gives no toast.
            return new Response.Builder().getResponse().addParam("gid", request.getLongParam("gid") );
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            if (response.getLongParam("gid") > 0) {
                CachedToast.makeText(GroupChatSetActivity.this, getString(R.string.meet_chat_group_history_clear), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * If the local DAO still lists the user as a member, calls the exit API for the group type (0
     * family, else org) and, on code 0, removes the local membership. If not, only the local
     * removal is tried. A failed local removal turns the code into -9999.
     */
    private class QuitGroupTask extends RequestDialogTask {

        public QuitGroupTask(Context context){
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response) o);
        }

        @Override
        protected Response sendRequest(Request request) {
            long uid=request.getLongParam("uid");
            long gid = request.getLongParam("group_id");
            int type = request.getIntParam("group_type");
            // Starts as a fresh Result so the not-a-member branch has an object to set the failure
            // code on.
            Result result = new Result();
            if (application.getCoreClient().getGroupDao().isMember(uid, gid)) {
                MemberApi memberApi = new MemberApi(GroupChatSetActivity.this);
                if (type == 0) {
                    result = memberApi.exitFamily(gid);

                } else {
                    result = memberApi.exitOrg(gid);

                }
                // A null result from the API is returned unchanged, and onResponse shows the
                // unknown-error toast for it.
                if (result != null) {
                    if (result.getCode() == 0) {
                        if (!application.getCoreClient().getGroupDao().removeMember(gid, uid, true, true)) {
                            result.setCode(-9999);
                        }
                    }
                }
            } else {
                if (!application.getCoreClient().getGroupDao().removeMember(gid, uid, true, true)) {
                    result.setCode(-9999);
                }
            }
            return new Response.Builder().getResponse().addParam("result", result);
        }

        /**
         * Code 0 goes to main page 0 and closes this screen; -3003 shows a toast; any other code,
         * -9999 included, shows nothing and stays here. A null result gives the unknown-error
         * toast.
         */
        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            Result result=(Result) response.getObjectParam("result");

            if(result!=null){
                if(result.getCode()==0){
                    Intent intent= new IntentBuilder(GroupChatSetActivity.this, MainActivity.class).withSelectedMainPage(0).build();
                    startActivity(intent);
                    finish();
                }
                else if(result.getCode()==-3003){
                    CachedToast.makeText(GroupChatSetActivity.this, getString(R.string.meet_chat_invite_error_no_id), Toast.LENGTH_SHORT).show();
                }

            }else{
                CachedToast.makeText(GroupChatSetActivity.this, getString(R.string.meet_chat_generate_invitecode_error_unknow), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Calls the delete API for the group type (0 family, else org) and, for the codes listed
     * below, deletes the group from the local DAO too, setting -9999 if that fails.
     */
    private class DismissGroupTask extends RequestDialogTask {

        public DismissGroupTask(Context context){
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response) o);
        }

        @Override
        protected Response sendRequest(Request request) {
            long gid = request.getLongParam("group_id");
            int type = request.getIntParam("group_type");
            Result result=null;
            GroupApi groupApi = new  GroupApi(GroupChatSetActivity.this);
            if(type==0){
                result = groupApi.deleteFamily(gid);

            }else{
                result = groupApi.deleteOrg(gid);

            }
            if (result != null) {
                // Codes -4001, -3001, -3002 and -4002 are handled like success here, so the local
                // group is deleted as well. Only 0 and -4001 count as success in onResponse.
                if (result.getCode() == 0||result.getCode()==-4001||result.getCode()==-3001||result.getCode()==-3002||result.getCode()==-4002) {
                    if (!application.getCoreClient().getGroupDao().deleteGroup(gid)) {
                        result.setCode(-9999);
                    }
                }
            }
            return new Response.Builder().getResponse().addParam("result", result);
        }

        /**
         * On success, besides opening main page 1, any open GroupChatActivity is finished so no
         * chat for the deleted group stays on the back stack. Codes -3001, -3002 and -4002 delete
         * locally but show no toast and keep this screen open.
         */
        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            Result result=(Result) response.getObjectParam("result");
            if(result!=null){
                if(result.getCode()==0||result.getCode()==-4001){
                    CachedToast.makeText(GroupChatSetActivity.this, getString(R.string.meet_chat_dismiss_talk_ok), Toast.LENGTH_SHORT).show();

                    Intent intent= new IntentBuilder(GroupChatSetActivity.this, MainActivity.class).withSelectedMainPage(1).build();
                    startActivity(intent);
                    application.getActivityStack().finishActivities(new Class[]{GroupChatActivity.class});
                    finish();
                }else if(result.getCode()==-3003){
                    CachedToast.makeText(GroupChatSetActivity.this, getString(R.string.meet_chat_invite_error_no_id), Toast.LENGTH_SHORT).show();
                }

            }else{
                CachedToast.makeText(GroupChatSetActivity.this, getString(R.string.meet_chat_generate_invitecode_error_unknow), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
