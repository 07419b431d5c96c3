/*
 * Lets the user name a new family or organization group and sends it to the server. The group kind
 * comes from an int intent extra read in onCreate: 0 selects family wording and API calls, and any
 * other value selects organization. A click on the create view validates the trimmed name, checks
 * connectivity, then runs a CreateGroupTask. Only one task is kept in currentTask, and it is
 * cancelled on a new click and in onPause. On success the new group is stored locally and
 * GroupActivity opens for it.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

public class GroupCreateActivity extends AbstractMyActivity {

    private EditText nameInput;
    private TextView createButton;
    /**
     * Group kind from the intent: 0 is a family and every other value an organization; it picks
     * the hint, title, API call and the error messages in onResponse.
     */
    private int groupType;
    /**
     * Latest creation task, or null before the first click; kept so a repeated click or onPause
     * can cancel it.
     */
    private CreateGroupTask currentTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base activity can find its
        // title views in it.
        setContentView(R.layout.meet_activity_create_group);
        super.onCreate(savedInstanceState);

        // A missing extra falls back to 0, so the screen then creates a family.
        groupType = getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_type",0);
        nameInput = (EditText)findViewById(R.id.meet_create_group_name);
        createButton = (TextView)findViewById(R.id.meet_create_success);

        if (groupType == 0) {
            nameInput.setHint(R.string.meet_chat_create_family_tip);
            setTitleText(getString(R.string.meet_chat_page_family_create));
        }
        else {
            nameInput.setHint(R.string.meet_chat_create_organize_tip);
            setTitleText(getString(R.string.meet_chat_page_group_create));
        }

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isNameValid()){
                    if(NetUtils.isNetworkAvailable(GroupCreateActivity.this)){
                        // Cancels any earlier request so that two quick clicks don't both create a
                        // group.
                        if(currentTask!=null){
                            currentTask.cancel(true);
                        }
                        currentTask = new CreateGroupTask(GroupCreateActivity.this);
                        // The name is trimmed here just as in isNameValid, so the value sent is
                        // the one that was checked; for example "  Home " is sent as "Home".
                        currentTask.execute(new Request().addParam("name",nameInput.getText().toString().trim())
                                                         .addParam("type", groupType)
                        );
                    }else{
                        CachedToast.showToastText(GroupCreateActivity.this,getString(R.string.meet_net_error),Toast.LENGTH_SHORT).show();
                    }
                }else{
                    CachedToast.showToastText(GroupCreateActivity.this,getString(R.string.meet_chat_group_name_error),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen cancels the pending request, so the user must click again after
        // returning.
        if(currentTask!=null){
            currentTask.cancel(true);
        }
    }

    /**
     * Checks run in order and stop at the first failure, each with its own toast: empty after
     * trimming, longer than 16 characters, then a keyword match in the district DAO. For example,
     * a 17-character name fails the second check and never reaches the keyword lookup. Returns
     * true only when all three pass.
     */
    private boolean isNameValid() {
        boolean nameValid;
        if (nameInput.getText().toString().trim().equals("")||nameInput.getText().toString().trim().length() == 0) {
            nameValid = false;
            nameInput.requestFocus();
            CachedToast.showToastText(this, getString(R.string.meet_chat_create_group_name_empty),
                    Toast.LENGTH_SHORT).show();
            return nameValid;
        }

        if (nameInput.getText().toString().trim().length() < 1 ||
                nameInput.getText().toString().trim().length() > 16) {
            nameValid = false;
            nameInput.requestFocus();
            CachedToast.showToastText(this, getString(R.string.meet_chat_create_group_error_name_format), Toast.LENGTH_SHORT).show();
            return nameValid;
        }
        // The only failure that does not move focus to the name field.
        if (application.getCoreClient().getDistrictDao().containsKeyword(nameInput.getText().toString().trim())) {
            nameValid = false;
            CachedToast.showToastText(this, getString(R.string.meet_chat_create_group_error_invalid), Toast.LENGTH_SHORT).show();
        } else {
            nameValid = true;
        }
        return nameValid;
    }

    private class CreateGroupTask extends RequestDialogTask {
        public CreateGroupTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request req) {
            Group group;
            int type = req.getIntParam("type");
            String name = req.getStringParam("name");
            GroupApi groupApi = new GroupApi(GroupCreateActivity.this);
            if(type == 0){
                group = groupApi.createFamily(name);
             }else{
                group = groupApi.createOrg(name, 1);
            }

            // Only a result with code 0 is written to the local DAO, with the logged-in user as
            // creator and a member count of 1, so GroupActivity can load it by id.
            if(group != null && group.getCode() == 0){
                group.addCreator(application.getLoginUser());
                group.setMemberNum(1);
                application.getCoreClient().getGroupDao().saveGroupWithMembers(group);
            }

            return new Response.Builder().getResponse().addParam("group",group);
        }

        @Override
        protected void onResponse(Response resp) {
            super.onResponse(resp);
            Group group = (Group) resp.getObjectParam("group");
            // A null group shows the unknown-error toast. Code 0 opens the new group and finishes
            // this screen so that Back does not return to the form. Other codes map to messages
            // for each group type, and a code not listed below shows no message.
            if(group!=null){
                if(group.getCode()==0){
                    Intent intent = new IntentHelper.IntentBuilder(GroupCreateActivity.this,GroupActivity.class)
                            .withGroupId(group.getGid())
                            .build();
                    startActivity(intent);
                    finish();
                }else{
                    if(groupType == 0){
                        if(group.getCode() == -4000){
                            CachedToast.showToastText(GroupCreateActivity.this,getString(R.string.meet_chat_create_family_type_err),Toast.LENGTH_SHORT).show();
                        }
                        if(group.getCode() == -4008){
                            CachedToast.showToastText(GroupCreateActivity.this,getString(R.string.meet_chat_create_family_name_err),Toast.LENGTH_SHORT).show();
                        }
                        if(group.getCode() == -2006){
                            CachedToast.showToastText(GroupCreateActivity.this,getString(R.string.meet_chat_create_family_name_err),Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        if(group.getCode() == -3000){
                            CachedToast.showToastText(GroupCreateActivity.this,getString(R.string.meet_chat_create_organize_type_err),Toast.LENGTH_SHORT).show();
                        }
                        if(group.getCode() == -3008){
                            CachedToast.showToastText(GroupCreateActivity.this,getString(R.string.meet_chat_create_organize_name_err),Toast.LENGTH_SHORT).show();
                        }
                        if(group.getCode() == -2006){
                            CachedToast.showToastText(GroupCreateActivity.this,getString(R.string.meet_chat_create_organize_name_err),Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }else{
                CachedToast.showToastText(GroupCreateActivity.this, getString(R.string.meet_chat_create_group_error_unknow),Toast.LENGTH_SHORT).show();
            }

        }
    }
}
