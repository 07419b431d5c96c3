/*
 * Edits the signed-in user's personal signature, kept as the login user's status message. Submit
 * first rejects text that the district DAO's containsKeyword reports. It then checks the network
 * and runs SignUpdateTask, which sends the sign through UserApi.updateUserInfo. On code 0 the task
 * saves the sign on the login user before onResponse closes the screen.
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

/**
 * 设置个人签名
 */
public class ModifyUserSignActivity extends AbstractMyActivity {

    private EditText signEdit;

    private Button submitButton;

    private SignUpdateTask updateTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.meet_activity_change_user_sign);
        super.onCreate(savedInstanceState);
        super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);

        setTitleText(getString(R.string.meet_change_usersign));
        setTitleColor(R.drawable.text_back_selector_green);
        setBackButtonIcon(R.drawable.back_selector_green);

        signEdit = (EditText) findViewById(R.id.wowo_changeusersign);
        submitButton = (Button) findViewById(R.id.wowo_change_submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateSign()) {
                    if (NetUtils.isNetworkAvailable(ModifyUserSignActivity.this)) {
                        // An earlier task is cancelled first, so repeated taps replace the request
                        // instead of stacking it.
                        if (updateTask != null) {
                            updateTask.cancel(true);
                        }

                        updateTask = new SignUpdateTask(ModifyUserSignActivity.this);

                        updateTask.execute(new Request()
                                .addParam("sign", signEdit.getText().toString().trim())
                        );
                    } else {
                        CachedToast.showToastResId(ModifyUserSignActivity.this, R.string.meet_network_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private boolean validateSign() {
        boolean valid = false;

        // The keyword check uses the trimmed text. A match blocks the request with
        // meet_sign_invalid before the network is even checked.
        if (application.getCoreClient().getDistrictDao().containsKeyword(signEdit.getText().toString().trim())) {
            CachedToast.showToastText(this, getString(R.string.meet_sign_invalid), Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }

        return valid;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any non-null message, even an empty one, replaces the field on each resume, so unsent
        // edits are lost when the screen is paused and resumed.
        if (application.getLoginUser().getStatusMessage() != null) {
            signEdit.setText(application.getLoginUser().getStatusMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (updateTask != null) {
            // Leaving the screen cancels the running update.
            updateTask.cancel(true);
        }
    }


    private class SignUpdateTask extends RequestDialogTask {

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        public SignUpdateTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            Map<String, String> paramMap = new HashMap<String, String>();
            // The sign is sent under the "remark" key of updateUserInfo; "sign" is only the key
            // used in the local Request.
            paramMap.put("remark", request.getStringParam("sign"));
            Result rs = new UserApi(ModifyUserSignActivity.this).updateUserInfo(paramMap);

            // The login user is updated here in sendRequest, before onResponse runs, and only when
            // the call returned code 0.
            if (rs != null && rs.getCode() == 0) {
                //设置个人签名
                User loginUser = application.getLoginUser();
                loginUser.setStatusMessage(request.getStringParam("sign"));
                application.login(loginUser);
            }

            // Only the Result is returned, so onResponse never sees the sign itself.
            return new Response.Builder().getResponse().addParam("result", rs);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            // Read with getObjectParam, where the other screens use getEntityParam. A null Result
            // gets the same error toast as a non-zero code, and the screen stays open.
            Result result = (Result) response.getObjectParam("result");
            if (result != null) {
                if (result.getCode() == 0) {
                    ModifyUserSignActivity.this.finish();
                } else {
                    CachedToast.showToastText(ModifyUserSignActivity.this, getString(R.string.meet_set_sign_error), Toast.LENGTH_SHORT).show();
                }
            } else {
                CachedToast.showToastText(ModifyUserSignActivity.this, getString(R.string.meet_set_sign_error), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
