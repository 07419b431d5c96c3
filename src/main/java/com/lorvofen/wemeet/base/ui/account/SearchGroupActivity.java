/*
 * Shows one group fetched by id and lets the logged-in user ask to join it. The id, type and name
 * come from intent extras in onCreate. Each onResume starts a GroupLoadTask, whose response sets
 * the group field and, when the code is 0, passes the group to showGroup to fill the views and
 * wire the apply button. Pressing that button runs an ApplyJoinTask with the typed message; on
 * success the group is saved locally, a toast is shown and the screen finishes. Any earlier task
 * of the same kind is cancelled before a new one is created.
 */
package com.lorvofen.wemeet.base.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.api.SearchApi;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

public class SearchGroupActivity extends AbstractMyActivity {
    /**
     * Defaults to 0 when the extra is missing, and onResume starts no load unless it is above 0,
     * so a missing id leaves the views unfilled.
     */
    private long groupId;

    /**
     * 0 selects the family styling in showGroup and any other value the group styling; it is also
     * sent as "group_type" with the load request.
     */
    private int groupType;
    private String groupName;
    private ImageView avatarView;
    private ImageView creatorAvatarView;
    private ImageView typeIcon;
    private TextView nameView;
    private TextView idView;
    private TextView idTipView;
    private Button applyButton;
    private EditText applyMsgInput;
    private GroupLoadTask groupTask;
    private ApplyJoinTask applyTask;
    /**
     * Set by GroupLoadTask whenever the response carries a group, even one with a non-zero code;
     * the apply button refuses to send while it is null, and ApplyJoinTask saves it to the local
     * store after a successful apply.
     */
    private Group group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.meet_activity_search_group);
        super.onCreate(savedInstanceState);

        groupId = this.getIntent().getLongExtra("com.lorvofen.wemeet.extra.group_id", 0);
        groupType = this.getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_type", 0);
        groupName = this.getIntent().getStringExtra("com.lorvofen.wemeet.extra.group_name");
        // The title comes from the name extra, so it is visible before the group has loaded.
        setTitleText(groupName);
        avatarView = (ImageView) findViewById(R.id.wemeet_search_group_avater);
        creatorAvatarView = (ImageView) findViewById(R.id.wemeet_search_group_creator_avater);
        typeIcon = (ImageView) findViewById(R.id.wemeet_search_group_type);
        nameView = (TextView) findViewById(R.id.wemeet_search_group_name);
        idView = (TextView) findViewById(R.id.wemeet_search_group_id);
        idTipView = (TextView) findViewById(R.id.wemeet_search_group_id_tip);
        applyButton = (Button) findViewById(R.id.wowo_send_apply_join);
        applyMsgInput = (EditText) findViewById(R.id.wemeet_apply_join_msg);

    }

    /**
     * Only reached from GroupLoadTask with a non-null group whose code is 0, so the apply button
     * gets its listener only after a successful load.
     */
    private void showGroup(Group group) {
        if (group != null) {
            nameView.setText(group.getGroup_name());
            idView.setText(String.valueOf(group.getGid()));
            // The type chosen by the intent decides the styling, e.g. type 0 shows the plain
            // avatar, the family icon and the family id label, while type 2 shows the unrounded
            // avatar and the group labels.
            if (groupType == 0){
                ImageDisplayHelper.displayUserHeadPlain(this,group.getAvatarUrl(application),avatarView);
                typeIcon.setBackgroundResource(R.drawable.meet_family_icon);
                idTipView.setText(getString(R.string.meet_chat_family_id_two));
            } else {
                ImageDisplayHelper.displayUserHeadNoRound(this,group.getAvatarUrl(application),avatarView);
                typeIcon.setBackgroundResource(R.drawable.meet_group_icon);
                idTipView.setText(getString(R.string.meet_chat_organize_id_two));
            }
            ImageDisplayHelper.displayUserHead(this,group.getCreatorUser().getAvatarUrl(application),creatorAvatarView);
            // Prefills the apply message by formatting the hint string with the logged-in user's
            // nickname, so the user can send it unchanged.
            applyMsgInput.setText(getString(R.string.meet_chat_apply_msg_hint_two, application.getLoginUser().getNickname()));
        }
        applyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing network and a not-yet-loaded group both produce the same network error
                // toast.
                if (!NetUtils.isNetworkAvailable(SearchGroupActivity.this) || SearchGroupActivity.this.group == null) {
                    CachedToast.showToastText(SearchGroupActivity.this, getString(R.string.meet_net_error), Toast.LENGTH_SHORT).show();
                } else {
                    // The check uses the trimmed text, so "   " counts as empty and shows the
                    // verify-message toast, but a valid message is sent untrimmed.
                    if (applyMsgInput.getText().toString().trim().length() > 0){
                        if (applyTask != null){
                            applyTask.cancel(true);
                        }
                        applyTask = new ApplyJoinTask(SearchGroupActivity.this);
                        // Sends the groupId field taken from the intent, not the id of the loaded
                        // group.
                        applyTask.execute(new Request().addParam("groupId", groupId).addParam("apply_msg",applyMsgInput.getText().toString()));
                    } else {
                        CachedToast.showToastText(SearchGroupActivity.this, getString(R.string.meet_chat_group_verify_msg), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume reloads the group and also cancels a pending apply request, so returning to
        // the screen drops an unfinished apply.
        if (groupId > 0) {
            if (applyTask != null) {
                applyTask.cancel(true);
            }
            if (groupTask != null) {
                groupTask.cancel(true);
            }
            groupTask = new GroupLoadTask(this);
            groupTask.execute(new Request().addParam("groupId", groupId).addParam("group_type", groupType));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (groupTask != null) {
            groupTask.cancel(true);
        }
    }

    /**
     * setShowOnStart(true) is passed to the base task; the response is routed from onPostExecute
     * into onResponse by casting the result to Response.
     */
    public class GroupLoadTask extends RequestDialogTask {

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        public GroupLoadTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            long groupId = request.getLongParam("groupId");
            int groupType = request.getIntParam("group_type");
            SearchApi searchApi = new SearchApi(SearchGroupActivity.this);
            Group node = searchApi.getGroupInfo(groupId,groupType);
            return new Response.Builder().getResponse().addParam("group", node);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            Group node = (Group) response.getObjectParam("group");
            // Code 0 shows the group, -3011 shows the search-group message, and any other code or
            // a null group shows the system error.
            if (node != null) {
                SearchGroupActivity.this.group = node;
                if (node.getCode() == 0) {
                    showGroup(node);
                } else if (node.getCode() == -3011) {
                    CachedToast.showToastText(SearchGroupActivity.this, getString(R.string.meet_chat_search_group), Toast.LENGTH_SHORT).show();
                } else {
                    CachedToast.showToastText(SearchGroupActivity.this, getString(R.string.meet_system_error), Toast.LENGTH_SHORT).show();
                }
            } else {
                CachedToast.showToastText(SearchGroupActivity.this, getString(R.string.meet_system_error), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Same wiring as GroupLoadTask: onPostExecute casts the result to Response and hands it to
     * onResponse.
     */
    private class ApplyJoinTask extends RequestDialogTask {

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        public ApplyJoinTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            long groupId = request.getLongParam("groupId");
            String applyMsg = request.getStringParam("apply_msg");
            GroupApi groupApi = new GroupApi(SearchGroupActivity.this);
            Result result = groupApi.applyJoinGroup(String.valueOf(groupId),applyMsg);
            if (result != null && result.getCode() == 0) {
                application.getCoreClient().getGroupDao().saveGroupWithMembers(group);
            }
            return new Response.Builder().getResponse().addParam("result", result);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);

            Result result = (Result) response.getObjectParam("result");
            // Code 0 confirms and finishes the screen, -3010 reports that the user is already a
            // member, -1005 reports a server error, other non-zero codes show nothing, and a null
            // result shows the system error.
            if (result != null) {
                if (result.getCode() == 0) {
                    CachedToast.showToastText(SearchGroupActivity.this, getString(R.string.meet_chat_send_apply_success), Toast.LENGTH_SHORT).show();
                    finish();
                } else if (result.getCode() == -3010) {
                    CachedToast.showToastText(SearchGroupActivity.this, getString(R.string.meet_chat_already_join_in_group), Toast.LENGTH_SHORT).show();
                } else if (result.getCode() == -1005) {
                    CachedToast.showToastText(SearchGroupActivity.this, getString(R.string.meet_server_error), Toast.LENGTH_SHORT).show();
                }
            } else {
                CachedToast.showToastText(SearchGroupActivity.this, getString(R.string.meet_system_error), Toast.LENGTH_SHORT).show();
            }
        }

    }

}
