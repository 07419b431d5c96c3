/*
 * Edits the signed-in user's address. onResume fills the field from the login user. The submit
 * button checks the network and starts AddressUpdateTask, which sends the trimmed text through
 * UserApi.updateUserInfo. On code 0, onResponse stores the new address on the login user and
 * closes the screen.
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

import java.util.HashMap;
import java.util.Map;

public class ModifyUserAddressActivity extends AbstractMyActivity {

    private EditText addressEdit;

    private Button submitButton;

    private AddressUpdateTask updateTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.meet_activity_change_user_address);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.meet_change_useraddress));
        addressEdit = (EditText) findViewById(R.id.wowo_changeuseraddress);
        submitButton = (Button) findViewById(R.id.wowo_change_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetUtils.isNetworkAvailable(ModifyUserAddressActivity.this)) {
                    // An earlier task is cancelled first, so repeated taps replace the request
                    // instead of stacking it.
                    if (updateTask != null) {
                        updateTask.cancel(true);
                    }
                    updateTask = new AddressUpdateTask(ModifyUserAddressActivity.this);
                    updateTask.execute(new Request()
                            .addParam("address", addressEdit.getText().toString().trim()));
                } else {
                    CachedToast.showToastResId(ModifyUserAddressActivity.this, R.string.meet_network_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so text typed before the screen was paused is replaced by the
        // stored address, unless that address is null or empty.
        fillCurrentAddress();
    }

    private void fillCurrentAddress() {
        if (application != null) {
            if(application.getLoginUser().getAddress()!=null && !application.getLoginUser().getAddress().equals("")){
                addressEdit.setText(application.getLoginUser().getAddress());
                // Moves the caret to the end of the pre-filled address so typing appends to it.
                addressEdit.setSelection(application.getLoginUser().getAddress().length());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen cancels the running update.
        if (updateTask != null) {
            updateTask.cancel(true);
        }
    }


    private class AddressUpdateTask extends RequestDialogTask {

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        public AddressUpdateTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            Map<String, String> paramMap = new HashMap<String, String>();
            // Only the "address" key goes into the map handed to updateUserInfo.
            paramMap.put("address", request.getStringParam("address"));
            Result rs = new UserApi(ModifyUserAddressActivity.this).updateUserInfo(paramMap);

            Map<String, Object> transforMap = new HashMap<String, Object>();
            transforMap.put("result", rs);
            transforMap.put("address", addressEdit.getText().toString().trim());
            // The Response carries the Result, which may be null, and the address taken from the
            // request, which onResponse writes to the login user.
            return new Response.Builder().getResponse().addParam("result", rs)
                    .addParam("address", request.getStringParam("address"));
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            Result result = (Result) response.getEntityParam("result");
            String address = response.getStringParam("address");
            if (result != null) {
                // Unlike the sign screen, the login user is updated here in onResponse, after the
                // call returns, and only for code 0.
                if (result.getCode() == 0) {
                    User user = application.getLoginUser();
                    user.setAddress(address);
                    application.login(user);
                    ModifyUserAddressActivity.this.finish();
                } else {
                    // A non-zero code and a null result give the same message, and in both cases
                    // the screen stays open.
                    CachedToast.showToastText(ModifyUserAddressActivity.this, getString(R.string.meet_set_address_error), Toast.LENGTH_SHORT).show();
                }
            } else {
                CachedToast.showToastText(ModifyUserAddressActivity.this, getString(R.string.meet_set_address_error), Toast.LENGTH_SHORT).show();
            }

        }
    }
}
