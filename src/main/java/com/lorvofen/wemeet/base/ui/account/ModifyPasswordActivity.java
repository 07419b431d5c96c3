/*
 * Lets the signed-in user set a new password. Two fields are checked while the user types and
 * again on submit. A valid entry goes to PasswordUpdateTask, whose sendRequest calls
 * UserApi.changePassword with the stored current password and the value CommonUtils.md5 returns
 * for the new one. On success it writes that value back to the login user. onResponse then reports
 * the outcome and closes the screen on success, and onPause cancels any task still running.
 */
package com.lorvofen.wemeet.base.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.regex.Pattern;

public class ModifyPasswordActivity extends AbstractMyActivity {

    private Button submitButton;

    private ImageView firstPasswordIcon;
    private ImageView secondPasswordIcon;

    private TextView firstPasswordTip;
    private TextView secondPasswordTip;

    private EditText firstPassword;
    private EditText secondPassword;


    private PasswordUpdateTask updateTask;

    private Intent serviceIntent;

    /**
     * currentPassword is read once in onCreate from the login user and sent as the old password.
     * newPassword holds the CommonUtils.md5 result for the last submitted entry.
     */
    private String currentPassword;
    private String newPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, and setTitleText and titleView are used only
        // after it; keep this order when moving setup between this class and the base class.
        super.setContentView(R.layout.meet_activity_user_change_password);
        super.onCreate(savedInstanceState);
        super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);

        setTitleText(getString(R.string.meet_set_new_password));

        // Assumes a login user exists, because getLoginUser is dereferenced directly here.
        currentPassword = application.getLoginUser().getPassword();

        firstPassword = (EditText) findViewById(R.id.first_password);
        secondPassword = (EditText) findViewById(R.id.second_repassword);

        firstPasswordIcon = (ImageView) findViewById(R.id.wowo_first_password);
        secondPasswordIcon = (ImageView) findViewById(R.id.wowo_second_password);

        firstPasswordTip = (TextView) findViewById(R.id.wowo_first_password_tip);
        secondPasswordTip = (TextView) findViewById(R.id.wowo_second_password_tip);

        submitButton = (Button) findViewById(R.id.btn_success);

        firstPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The tip appears only when the field loses focus while empty after trimming, so "
                // " counts as empty. Any other state hides it, including regaining focus.
                if (!b && firstPassword.getText().toString().trim().length() == 0) {
                    firstPasswordTip.setVisibility(View.VISIBLE);
                } else {
                    firstPasswordTip.setVisibility(View.GONE);
                }
            }
        });

        secondPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b && secondPassword.getText().toString().trim().length() == 0) {
                    secondPasswordTip.setVisibility(View.VISIBLE);
                } else {
                    secondPasswordTip.setVisibility(View.GONE);
                }
            }
        });

        firstPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The icon reflects only the minimum length: "abc12" (5) shows password_one and
                // "abc123" (6) switches to password_two. Allowed characters and the 16 maximum are
                // checked later in validateInput.
                if (firstPassword.getText().toString().trim().length() >= 6) {
                    firstPasswordIcon.setBackgroundResource(R.drawable.wowo_user_password_two);
                } else {
                    firstPasswordIcon.setBackgroundResource(R.drawable.wowo_user_password_one);
                }
            }
        });

        secondPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (secondPassword.getText().toString().trim().length() >= 6) {
                    secondPasswordIcon.setBackgroundResource(R.drawable.wowo_user_password_two);
                } else {
                    secondPasswordIcon.setBackgroundResource(R.drawable.wowo_user_password_one);
                }
            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateInput()) {
                    if (NetUtils.isNetworkAvailable(ModifyPasswordActivity.this)) {
                        // An earlier task is cancelled before a new one starts, so repeated taps
                        // replace the request rather than stacking them.
                        if (updateTask != null) {
                            updateTask.cancel(true);
                        }
                        updateTask = new PasswordUpdateTask(ModifyPasswordActivity.this);
                        // The trimmed second field is sent; validateInput has already required it
                        // to equal the trimmed first field.
                        updateTask.execute(new Request()
                                .addParam("password", secondPassword.getText().toString().trim()));
                    } else {
                        CachedToast.showToastResId(ModifyPasswordActivity.this, R.string.meet_network_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
                finish();
            }
        });

        initServiceIntent();

    }

    private void initServiceIntent() {
        serviceIntent = new Intent(this, WeMeetCoreService.class);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen cancels the running update, and cancel(true) also asks for its worker
        // to be interrupted.
        if (updateTask != null) {
            updateTask.cancel(true);
        }
    }

    /**
     * The checks run in order and stop at the first failure, each with its own toast: empty first
     * field, trimmed length outside 6..16, characters other than letters, digits and underscore,
     * then a mismatch with the second field. Returns true only when all of them pass.
     */
    private boolean validateInput() {
        boolean valid = false;

        if (firstPassword.getText().toString().trim().equals("")) {
            CachedToast.showToastText(this, getString(R.string.meet_password_empty), Toast.LENGTH_SHORT).show();
        } else if (firstPassword.getText().toString().trim().length() < 6 || firstPassword.getText().toString().trim().length() > 16) {
            CachedToast.showToastText(this, getString(R.string.meet_passwor_set_tip), Toast.LENGTH_SHORT).show();
        } else if (!Pattern.compile("^[a-zA-Z0-9_]{6,16}$").matcher(firstPassword.getText().toString()).matches()) {
            CachedToast.showToastText(ModifyPasswordActivity.this, getString(R.string.meet_passwor_set_tip), Toast.LENGTH_SHORT).show();
        } else if (!secondPassword.getText().toString().trim().equals(firstPassword.getText().toString().trim())) {
            CachedToast.showToastText(this, getString(R.string.meet_reg_two_password), Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }

        return valid;
    }

    protected boolean hideSoftKeyboard() {
        // With no decor view yet, or no window token, there is nothing to hide and false is
        // returned.
        View view = getWindow().peekDecorView();
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        return false;
    }

    /**
     * Runs one password change: sendRequest makes the call and onPostExecute hands its Response to
     * onResponse.
     */
    private class PasswordUpdateTask extends RequestDialogTask {

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        public PasswordUpdateTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            UserApi userApi = new UserApi(ModifyPasswordActivity.this);

            // The current password is sent as stored, while the new one passes through
            // CommonUtils.md5 first. After a change, the login user therefore stores that md5
            // output as its password.
            newPassword = CommonUtils.md5(request
                    .getStringParam("password"));
            User result = userApi.changePassword(currentPassword, newPassword);

            // Only code 0 updates the login user. application.login is called again with the
            // changed user, so later reads of getLoginUser see the new password.
            if (result != null && result.getCode() == 0) {
                User loginUser = application.getLoginUser();
                if (loginUser != null) {
                    loginUser.setPassword(newPassword);

                    application.login(loginUser);
                }
            }

            // result may be null here and is still packed under "user"; onResponse treats null as
            // a system error.
            return new Response.Builder().getResponse().addParam("user", result);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            User result = (User) response.getEntityParam("user");
            if (result != null) {
                // Code 0 closes the screen. -1005 and every other code show the time-out message
                // and leave the form open for another try.
                if (result.getCode() == 0) {
                    CachedToast.showToastResId(ModifyPasswordActivity.this, R.string.meet_change_password_success, Toast.LENGTH_SHORT).show();
                    finish();
                } else if (result.getCode() == -1005) {
                    CachedToast.showToastResId(ModifyPasswordActivity.this, R.string.meet_request_time_out, Toast.LENGTH_SHORT).show();
                } else {
                    CachedToast.showToastResId(ModifyPasswordActivity.this, R.string.meet_request_time_out, Toast.LENGTH_SHORT).show();
                }
            } else {
                CachedToast.showToastResId(ModifyPasswordActivity.this, R.string.meet_system_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
