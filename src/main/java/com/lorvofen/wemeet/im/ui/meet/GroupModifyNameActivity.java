/*
 * Renames one family or organization group. onCreate reads the group id and type from the intent,
 * loads the group from the local store and prefills the name field. The confirm button validates
 * the trimmed name, checks the network and starts ModifyNameTask. The task sends the rename to the
 * family or organization call by type and updates the local store on success; its response then
 * closes the screen or shows a toast. Type 0 means family and any other value means organization.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

public class GroupModifyNameActivity extends AbstractGroupActivity {
    private EditText nameInput;//输入框
    private TextView confirmButton;
    private Group group;

    private int groupType;
    private ModifyNameTask modifyTask;//请求服务器


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.meet_activity_change_group_name);
        super.onCreate(savedInstanceState);

        // A missing extra gives id 0; a group not in the local store closes the screen below.
        groupId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.group_id", 0L);
        groupType = getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_type", 0);
        nameInput = (EditText) findViewById(R.id.change_group_name);
        confirmButton = (TextView) findViewById(R.id.change_name_sure);
        // Only the hint depends on the type; both branches set the same title.
        if (groupType == 0) {
            nameInput.setHint(R.string.meet_chat_create_family_tip);
            setTitleText(getString(R.string.meet_chat_group_modify_name));
        } else {
            nameInput.setHint(R.string.meet_chat_create_organize_tip);
            setTitleText(getString(R.string.meet_chat_group_modify_name));
        }

        // The group has to exist locally, or the screen closes before the button gets its
        // listener.
        group = application.getCoreClient().getGroupDao().getGroup(groupId);
        if (group == null) {
            finish();
            return;
        }
        nameInput.setText(group.getName());
        // Puts the cursor after the prefilled name so that typing appends to it.
        nameInput.setSelection(nameInput.getText().length());

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateName()) {
                    if (NetUtils.isNetworkAvailable(GroupModifyNameActivity.this)) {
                        if (modifyTask != null) {
                            modifyTask.cancel(true);
                        }
                        // The name is sent trimmed, so "  Home " goes out as "Home". The type
                        // travels with it.
                        modifyTask = new ModifyNameTask(GroupModifyNameActivity.this);
                        modifyTask.execute(new Request().addParam("name", nameInput.getText().toString().trim()).addParam("type", groupType));
                    } else {
                        CachedToast.showToastText(GroupModifyNameActivity.this, getString(R.string.meet_network_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }


    /**
     * 修改群组名称
     */
    private class ModifyNameTask extends RequestDialogTask {
        @Override
        protected void onPostExecute(Object result) {
            // Hands the result to onResponse. sendRequest returns a Response on every path, so the
            // cast holds.
            onResponse((Response) result);
        }

        public ModifyNameTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            // The type is read back from the request, which was built from groupType, so it
            // matches the type set on the Group below. 0 calls modifyFamily and anything else
            // calls modifyOrg.
            int type = request.getIntParam("type");
            String name = request.getStringParam("name");
            GroupApi groupApi = new GroupApi(GroupModifyNameActivity.this);
            Group group = new Group();
            group.setName(name);
            group.setGid(groupId);
            group.setType(groupType);
            Result result = null;
            if (type == 0) {
                //家庭群组
                result = groupApi.modifyFamily(group);
            } else {
                result = groupApi.modifyOrg(group);
            }
            // Only code 0 changes the local copy. A null result or another code leaves it as it
            // was.
            if (result != null && result.getCode() == 0) {
                //修改本地数据
                application.getCoreClient().getGroupDao().updateGroup(group);
            }
            // Group, type and result go back in the response, so onResponse picks its message from
            // them.
            return new Response.Builder().getResponse().addParam("group", group).addParam("type", type).addParam("result", result);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            Group group = (Group) response.getObjectParam("group");
            Result result = (Result) response.getObjectParam("result");
            // Code 0 closes the screen and -2006 shows the invalid-name message for the group's
            // type. Any other non-zero code shows nothing and leaves the screen open. A null
            // result shows the type's create-error message.
            if (result != null) {
                if (result.getCode() == 0) {
                    //修改成功
                    finish();
                } else if (result.getCode() == -2006) {
                    if (group.getType() == 0) {
                        CachedToast.showToastText(GroupModifyNameActivity.this, getString(R.string.meet_chat_create_family_error_invalid), Toast.LENGTH_SHORT).show();
                    } else {
                        CachedToast.showToastText(GroupModifyNameActivity.this, getString(R.string.meet_chat_create_organize_error_invalid), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (group.getType() == 0) {
                    //创建家庭群组失败
                    CachedToast.showToastText(GroupModifyNameActivity.this, getString(R.string.meet_chat_create_family_error), Toast.LENGTH_SHORT).show();
                } else {
                    //创建组织群组失败
                    CachedToast.showToastText(GroupModifyNameActivity.this, getString(R.string.meet_chat_create_organize_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * 验证名称
     */
    private boolean validateName() {
        // Checks the trimmed text. An empty name gets the empty-name message and more than 16
        // characters gets the format message, and both move focus to the field. For example, a
        // 17-character name is rejected and a 16-character one passes.
        boolean result = false;
        if (nameInput.getText().toString().trim().equals("")) {
            nameInput.requestFocus();
            if (groupType == 0) {//家庭
                CachedToast.showToastText(GroupModifyNameActivity.this, getString(R.string.meet_chat_create_family_error_name_empty), Toast.LENGTH_SHORT).show();
            } else {
                CachedToast.showToastText(GroupModifyNameActivity.this, getString(R.string.meet_chat_create_organize_error_name_empty), Toast.LENGTH_SHORT).show();
            }
        } else if (nameInput.getText().toString().trim().length() < 1 || nameInput.getText().toString().trim().length() > 16) {
            nameInput.requestFocus();
            if (groupType == 0) {//家庭
                CachedToast.showToastText(GroupModifyNameActivity.this, getString(R.string.meet_chat_create_family_error_name_format), Toast.LENGTH_SHORT).show();
            } else {
                CachedToast.showToastText(this, getString(R.string.meet_chat_create_organize_error_name_format), Toast.LENGTH_SHORT).show();
            }
        } else {
            result = true;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A running rename task is cancelled whenever the screen pauses, not only when it is
        // destroyed.
        if (modifyTask != null) {
            modifyTask.cancel(true);
        }
    }
}
