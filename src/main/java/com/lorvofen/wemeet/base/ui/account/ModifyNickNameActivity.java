/*
 * Lets the logged-in user change their nickname. The field is prefilled with the current name, and
 * on submit the network and the trimmed input are checked before SaveNickNameTask sends it to the
 * server. When the server answers with code 0, the task updates the in-memory login user and the
 * account DAO, then closes the screen; any other outcome shows an error toast. Leaving the screen
 * cancels a pending save.
 */
package com.lorvofen.wemeet.base.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.HashMap;
import java.util.Map;

public class ModifyNickNameActivity extends AbstractMyActivity {
    private EditText nickNameEdit;
    private Button submitButton;
    private SaveNickNameTask saveTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.meet_activity_change_user_name);
        super.onCreate(savedInstanceState);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        setTitleText(getString(R.string.meet_change_username));
        setTitleColor(R.drawable.text_back_selector_green);
        setBackButtonIcon(R.drawable.back_selector_green);
        nickNameEdit = (EditText) findViewById(R.id.wowo_changeusername);

        // Prefills only a non-empty nickname and puts the cursor at the end of the text.
        if (application.getLoginUser().getNickname() != null && !application.getLoginUser().getNickname().equals("")) {
            nickNameEdit.setText(application.getLoginUser().getNickname());
            nickNameEdit.setSelection(nickNameEdit.getText().length());
        }

        submitButton = (Button) findViewById(R.id.wowo_change_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetUtils.isNetworkAvailable(ModifyNickNameActivity.this)) {
                    if (validateNickName()) {
                        // Cancels an earlier save still running so that only the latest submission
                        // is sent.
                        if (saveTask != null) {
                            saveTask.cancel(true);
                        }
                        saveTask = new SaveNickNameTask(ModifyNickNameActivity.this);
                        // Sends the trimmed text, the same value that validateNickName checked.
                        saveTask.execute(new Request[]{new Request().addParam("nickname", nickNameEdit.getText().toString().trim())});
                    }
                } else {
                    CachedToast.showToastResId(ModifyNickNameActivity.this, R.string.meet_network_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns true only for non-empty trimmed text that getDistrictDao().containsKeyword rejects;
     * each failure shows its own toast.
     */
    private boolean validateNickName() {
        boolean validated = false;
        // Uses the trimmed text, so input of only spaces, such as "   ", counts as empty.
        if (nickNameEdit.getText().toString().trim().equals("") || nickNameEdit.getText().toString().trim().length() <= 0) {
            CachedToast.showToastText(ModifyNickNameActivity.this, getString(R.string.meet_name_not_empty), Toast.LENGTH_SHORT).show();
        } else if (application.getCoreClient().getDistrictDao().containsKeyword(nickNameEdit.getText().toString().trim())) {
            CachedToast.showToastText(ModifyNickNameActivity.this, getString(R.string.meet_name_invalid), Toast.LENGTH_SHORT).show();
        } else {
            validated = true;
        }
        return validated;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (saveTask != null) {
            saveTask.cancel(true);
        }
    }

    /**
     * Runs the update request off the main thread, then handles the result in onResponse.
     */
    private class SaveNickNameTask extends RequestDialogTask {
        public SaveNickNameTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            Map<String,String> map=new HashMap<String,String>();
            map.put("nickname",request.getStringParam("nickname"));
            Result result=new UserApi(ModifyNickNameActivity.this).updateUserInfo(map);
            // Code 0 means success. Local state is changed only then, so a failed request leaves
            // the stored nickname unchanged.
            if(result!=null&&result.getCode()==0){
                User user=application.getLoginUser();
                user.setNickname(request.getStringParam("nickname"));
                // Re-applies the changed user as the login user before it is saved to the account
                // DAO.
                application.login(user);
                //更新数据库
                application.getCoreClient().getAccountDao().saveUser(application.getLoginUser());
            }
            // result may be null here; onResponse treats null as a failure.
            return new Response.Builder().getResponse().addParam("result", result);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Sends the finished Response to onResponse on the main thread.
            onResponse((Response)o);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            Result result=(Result)response.getEntityParam("result");
            if(result!=null){
                // Closes the screen only on code 0; a non-zero code or a missing result shows the
                // same error toast.
                if(result.getCode()==0){
                    finish();
                }else{
                    CachedToast.showToastText(ModifyNickNameActivity.this, getString(R.string.meet_set_name_error), Toast.LENGTH_SHORT).show();
                }
            }else{
                CachedToast.showToastText(ModifyNickNameActivity.this, getString(R.string.meet_set_name_error), Toast.LENGTH_SHORT).show();

            }
        }
    }
}
