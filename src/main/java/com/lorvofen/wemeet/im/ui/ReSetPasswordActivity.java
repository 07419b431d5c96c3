/*
 * Lets a user who has forgotten the password choose a new one, using the telephone and
 * verification code passed in the launching Intent's extras. Each tap on the confirm button
 * validates the typed password, checks connectivity and hashes it with CommonUtils.md5. It then
 * runs a ResetPasswordTask, cancelling any earlier one first. The task calls UserApi.resetPassword
 * in its request step. On a zero result code it either logs the returned user in and opens
 * MainActivity, or hands the telephone and hashed password to UserLoginActivity with an auto-login
 * action. The back key and the back view both open a confirmation dialog instead of closing at
 * once.
 */
package com.lorvofen.wemeet.im.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 忘记密码  ,设置新密码的处理
 */
public class ReSetPasswordActivity extends AbstractActivity{
    /**
     * Static and shared by every ResetPasswordTask; the no-argument Handler constructor binds it
     * to the looper of the thread that initializes the class.
     */
    private static Handler handler = new Handler();
    /**
     * Read once in onCreate from Intent extras and sent unchanged with every reset request; it is
     * null if the extra was absent.
     */
    private String telephone;
    //服务器接口验证码
    private String verifyCode;
    private TextView backView;
    private EditText passwordInput;
    private Button sureButton;
    /**
     * Holds the latest request so a new tap or onPause can cancel it; the field stays set after
     * the task has finished.
     */
    private ResetPasswordTask resetTask;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.meet_activity_reset_password);
        super.onCreate(savedInstanceState);
        sureButton=(Button)findViewById(R.id.meet_sure);
        passwordInput=(EditText)findViewById(R.id.first_password);
        backView=(TextView)findViewById(R.id.wowo_about_back);
        setTitleText(getString(R.string.meet_reset_password));
        telephone=getIntent().getStringExtra("com.lorvofen.wemeet.extra.reg_telephone");
        // Same extra key prefix as the telephone; the code comes from the earlier verification
        // step, not from this screen.
        verifyCode=getIntent().getStringExtra("com.lorvofen.wemeet.extra.reg_vcode");

        bindSureButton();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });
    }


    /**
     * The checks run in a fixed order: validation, then the network check, then hashing, so an
     * invalid or offline attempt never builds a request.
     */
    public void bindSureButton(){
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!validatePassword()) return ;
                if (!NetUtils.isNetworkAvailable(ReSetPasswordActivity.this)) {
                    CachedToast.showToastText(ReSetPasswordActivity.this, getString(R.string.meet_toast_stored_offline), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the MD5 digest is sent, and the same digest is later stored on the returned
                // User and passed on as the auto-login password.
                String password= CommonUtils.md5(passwordInput.getText().toString());
                // Cancelling the previous task keeps two overlapping resets from both reaching
                // onResponse and both starting a new screen.
                if(resetTask != null){
                    resetTask.cancel(true);
                }
                resetTask = new ResetPasswordTask(ReSetPasswordActivity.this,handler);
                // These parameter keys must match the ones sendRequest reads back.
                resetTask.execute(new Request().addParam("password", password)
                        .addParam("user_name", telephone)
                        .addParam("verif_code", verifyCode));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelled on pause so a late response does not navigate or toast for a screen that has
        // left the foreground.
        if(resetTask != null){
            resetTask.cancel(true);
        }
    }
    /**
     * Returns true only for 6 to 16 characters drawn from letters, digits and underscore. An empty
     * field returns false with no toast, while wrong length or wrong characters show the same tip.
     * Example: "abc12" (5 chars) fails the length check; "abc_123" passes both; "abc 1234" has a
     * valid length but fails the pattern because of the space.
     */
    private boolean validatePassword(){
        boolean valid = false;
        if (!passwordInput.getText().toString().equals("")) {

            if (passwordInput.getText().toString().length() < 6||passwordInput.getText().toString().length()>16) {
                CachedToast.showToastText(ReSetPasswordActivity.this, getString(R.string.meet_passwor_set_tip), Toast.LENGTH_SHORT).show();
            } else {
                // The pattern repeats the 6 to 16 bound, so once the length check passes it alone
                // decides the result.
                Pattern numWordPattern=Pattern.compile("^[a-zA-Z0-9_]{6,16}$");//密码的正则表达式
                Matcher numWordMatcher=numWordPattern.matcher(passwordInput.getText().toString());
                if(numWordMatcher.matches()){
                    valid = true;
                }else{
                    CachedToast.showToastText(ReSetPasswordActivity.this, getString(R.string.meet_passwor_set_tip), Toast.LENGTH_SHORT).show();
                }

            }
        }
        return valid;
    }
    private class ResetPasswordTask extends RequestDialogTask{
        public ResetPasswordTask(Context context,Handler handler){
            super(context, handler);
            // Shows the progress dialog as soon as the task starts.
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            UserApi userApi = new UserApi(ReSetPasswordActivity.this);
            // Runs in the task's request step; the three values are read back by the keys used
            // when the Request was built in bindSureButton.
            User user=userApi.resetPassword(request.getStringParam("verif_code"), request.getStringParam("user_name"), request.getStringParam("password"));
            // The telephone and hashed password are copied onto the result so onResponse can pass
            // them to the login screen.
            if(user!=null){
                user.setTelephone(request.getStringParam("user_name"));
                user.setPassword(request.getStringParam("password"));
            }
            // A null user is still wrapped, which lets onResponse tell a failed call apart from a
            // non-zero result code.
            return new Response.Builder().getResponse().addParam("user",user);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            User user=(User)response.getObjectParam("user");
            if(user!=null){
                if(user.getCode()==0){//成功
                    Intent intent=null;
                    // A login status of 1 logs the user in directly; any other value falls back to
                    // the login screen.
                    if(user.getLoginStatus()==1){//直接登录
                        // Any UserLoginActivity still on the app's activity stack is finished
                        // before MainActivity opens with CLEAR_TOP, so back does not return to it.
                        application.getActivityStack().finishActivity(UserLoginActivity.class);
                        intent = new Intent(ReSetPasswordActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        application.login(user);
                    }else{
                        intent = new Intent(ReSetPasswordActivity.this, UserLoginActivity.class);
                        // The auto-login action and the telephone and hashed password extras
                        // travel together; CLEAR_TOP reuses an existing UserLoginActivity if one
                        // is on the stack.
                        intent.setAction("wemeet.autologin");
                        intent.putExtra("telephone", user.getTelephone());
                        intent.putExtra("password", user.getPassword());
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    ReSetPasswordActivity.this.startActivity(intent);
                    // This screen always finishes after a successful reset, whichever screen
                    // follows.
                    ReSetPasswordActivity.this.finish();
                }else {
                    // A non-zero code and a null user produce different messages.
                    CachedToast.showToastResId(ReSetPasswordActivity.this, R.string.meet_system_error, Toast.LENGTH_SHORT).show();
                }
            }else {
                CachedToast.showToastResId(ReSetPasswordActivity.this, R.string.meet_system_error_tip, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * The negative button, labelled with the confirm text, closes the screen, while the positive
     * one labelled cancel only dismisses; the isFinishing check stops a second tap from calling
     * finish again.
     */
    public void showExitDialog(){//修改密码退出的处理
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(getString(R.string.meet_dialog_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(!isFinishing()){
                    finish();
                }

            }
        });
        builder.setPositiveButton(getString(R.string.meet_reg_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setMessage(R.string.meet_dialog_reset_password_back);
        builder.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed after opening the dialog; every other key goes to the default
        // handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                showExitDialog();
                // 由对话框决定是否退出
                return true;

            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
