/*
 * Collects a phone number and password for registration, checks them locally, then asks the server
 * to send a verification code. Watchers on both fields keep the clear and reveal icons and the
 * enabled state of the next button in step with what has been typed. Pressing next validates the
 * input, checks the network and opens a confirmation dialog. Confirming starts a SendCodeTask,
 * which requests the code and carries the password alongside. Its response either opens the
 * code-entry screen, offers to go to login, or shows an error toast.
 */
package com.lorvofen.wemeet.im.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.entity.account.VerifyCode;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The dialog and task fields are reassigned each time their dialog or task is created, so
 * listeners that read them always act on the most recent instance.
 */
public class RegisterTelephoneAvtivity extends AbstractActivity {

    private EditText telephoneInput;
    private EditText passwordInput;
    private TextView backView;
    private Button nextButton;
    /**
     * Holds the latest code request so a new request, or onResume, can cancel the one still
     * pending.
     */
    private SendCodeTask sendCodeTask;
    private Dialog sendCodeDialog;
    private View sendCodeView;

    private TextView tipView;
    private ImageView telephoneDeleteView;
    private ImageView passwordLookView;
    private Dialog hasRegisteredDialog;
    private View hasRegisteredView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The layout is set before super.onCreate and before setDragEdge, so the views are in
        // place before the base activity runs.
        setContentView(R.layout.meet_activity_register_telephone);
        super.onCreate(savedInstanceState);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        backView = (TextView) findViewById(R.id.wowo_about_back);
        tipView=(TextView) findViewById(R.id.wemeet_reg_tip);
        nextButton = (Button) findViewById(R.id.meet_ref_next);
        telephoneInput = (EditText) findViewById(R.id.meet_input_tel_num);
        passwordInput=(EditText)findViewById(R.id.meet_set_password);
        telephoneDeleteView=(ImageView) findViewById(R.id.wemeet_telephone_delete);
        passwordLookView=(ImageView) findViewById(R.id.wemeet_password_look);
        // Uses the same rule as the two watchers added in bindListeners: the phone text is checked
        // untrimmed and the password trimmed. A phone field holding only spaces counts as filled,
        // while a password of only spaces does not.
        if(!(telephoneInput.getText().toString().length()<=0)&& !(passwordInput.getText().toString().trim().length()<=0)){
            nextButton.setBackgroundResource(R.drawable.blue_btn_selector);
            nextButton.setEnabled(true);
        }else{
            nextButton.setBackgroundResource(R.drawable.blue_press_btn);
            nextButton.setEnabled(false);
        }
        bindListeners();
    }

    /**
     * Wires every listener and builds the clickable agreement text; it is called only once, from
     * onCreate.
     */
    private void bindListeners() {
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Each field gets two TextWatchers: this one and the one at 117 show or hide the field's
        // side icon, and the ones at 155 and 177 refresh the next button.
        telephoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = telephoneInput.getText().toString().trim();
                if (str.length() > 0) {
                    telephoneDeleteView.setVisibility(View.VISIBLE);
                } else {
                    telephoneDeleteView.setVisibility(View.INVISIBLE);
                }

            }
        });

        // Clearing the phone also clears the password, so both watchers disable the next button
        // and hide both side icons.
        telephoneDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                telephoneInput.setText("");
                passwordInput.setText("");
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String str = passwordInput.getText().toString().trim();
                if (str.length() > 0) {
                    passwordLookView.setVisibility(View.VISIBLE);
                } else {
                    passwordLookView.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Reveal-while-pressed: a press shows the password as plain text and a release or cancel
        // masks it again.
        passwordLookView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());   //显示
                    passwordLookView.setBackgroundResource(R.drawable.wemeet_login_password_press);
                }

                if(event.getAction() == MotionEvent.ACTION_UP ||event.getAction() == MotionEvent.ACTION_CANCEL){
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());  //隐藏
                    passwordLookView.setBackgroundResource(R.drawable.wemeet_login_password_normal);
                }
                // Puts the cursor after the trimmed length. With trailing spaces, for example
                // "abcdef  ", the cursor lands at 6, before the spaces.
                passwordInput.setSelection(passwordInput.getText().toString().trim().length());
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });

        // Runs on every phone edit and re-evaluates both fields, because either field can make the
        // button valid or invalid.
        telephoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(!(telephoneInput.getText().toString().length()<=0)&& !(passwordInput.getText().toString().trim().length()<=0)){
                    nextButton.setBackgroundResource(R.drawable.blue_btn_selector);
                    nextButton.setEnabled(true);
                }else{
                    nextButton.setBackgroundResource(R.drawable.blue_press_btn);
                    nextButton.setEnabled(false);
                }
            }
        });
        // Same check as at 155, run on password edits, so the button tracks whichever field
        // changed last.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(!(telephoneInput.getText().toString().length()<=0)&& !(passwordInput.getText().toString().trim().length()<=0)){
                    nextButton.setBackgroundResource(R.drawable.blue_btn_selector);
                    nextButton.setEnabled(true);
                }else{
                    nextButton.setBackgroundResource(R.drawable.blue_press_btn);
                    nextButton.setEnabled(false);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateInput shows its own toast for each failed rule, so nothing more is shown
                // here on failure.
                boolean validateFlag = validateInput();
                if (validateFlag) {
                    if (NetUtils.isNetworkAvailable(RegisterTelephoneAvtivity.this)) {
                        // The phone text passed on is trimmed. After validation it is exactly 11
                        // digits, so trimming does not change it.
                        showSendCodeDialog(telephoneInput.getText().toString().trim(), passwordInput.getText().toString().trim());
                    } else {
                        CachedToast.showToastText(RegisterTelephoneAvtivity.this,
                                getString(R.string.meet_toast_stored_offline),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Span offsets index into this exact string, where "\n" is offset 18, the first 《 is 19, 和
        // is 29 and the last 》 is 35. Changing the text means recomputing every offset below.
        SpannableString ss = new SpannableString("点击“下一步”按钮，即表示你已经同意\n《Yoko用户协议》和《隐私政策》");
        // Covers offsets 19 to 27, that is 《Yoko用户协议 without the closing 》, and opens
        // AgreementActivity.
        ss.setSpan(new ClickableSpan(){
            @Override
            public void onClick(View widget) {
                Intent intent=new Intent(RegisterTelephoneAvtivity.this,AgreementActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.WHITE);
                ds.setUnderlineText(false);
            }
        }, 19, 28, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Covers offsets 29 to 34, from 和 through 策, and opens PrivacyPolicyActivity. The final 》
        // at 35 is outside the span.
        ss.setSpan(new ClickableSpan(){
            @Override
            public void onClick(View widget) {
                Intent intent=new Intent(RegisterTelephoneAvtivity.this,PrivacyPolicyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.WHITE);
                ds.setUnderlineText(false);
            }
        }, 29, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Both green spans overlap the clickable ranges. The first starts one character earlier,
        // at the newline.
        ss.setSpan(new ForegroundColorSpan(Color.rgb(111,203,71)), 18, 28, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.rgb(111,203,71)), 29, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipView.setText(ss);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
        tipView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels any code request still pending whenever the screen returns to the foreground.
        if (sendCodeTask != null) {
            sendCodeTask.cancel(true);
        }
    }

    /**
     * Returns true only when every rule passes, and shows a toast for the first failing rule. The
     * one exception is a wrong phone length: it also falls through to the pattern check, which
     * fails too.
     */
    private boolean validateInput() {
        boolean flag = false;
        if (telephoneInput.getText().toString().equals("")) {
            CachedToast.showToastText(RegisterTelephoneAvtivity.this, getString(R.string.meet_account_empty),
                    Toast.LENGTH_SHORT).show();
        } else {
            // With matches(), the whole text must be 1 followed by ten digits. "13800000000"
            // passes, "23800000000" fails, and any length other than 11 fails.
            Pattern pattern = Pattern.compile("^1\\d{10}");
            Matcher matcher = pattern.matcher(telephoneInput.getText().toString());
            // A wrong length does not stop validation. For "1380000000" (10 digits) the length
            // toast shows, then the pattern check fails and a second toast follows.
            if (telephoneInput.getText().toString().length() != 11) {
                CachedToast.showToastText(RegisterTelephoneAvtivity.this,
                        getString(R.string.meet_reg_telephone_length),
                        Toast.LENGTH_SHORT).show();
            }
            if (!matcher.matches()) {
                CachedToast.showToastText(RegisterTelephoneAvtivity.this,
                        getString(R.string.meet_tel_error_tip),
                        Toast.LENGTH_SHORT).show();
            } else {
                // The empty check is on untrimmed text. Three spaces get past it and then fail at
                // the next check, because their trimmed length is 0, which is under 6.
                if(passwordInput.getText().toString().equals("")){
                    CachedToast.showToastText(RegisterTelephoneAvtivity.this,
                            getString(R.string.meet_password_empty),
                            Toast.LENGTH_SHORT).show();
                }else {
                    if(passwordInput.getText().toString().trim().length()<6){
                        CachedToast.showToastText(RegisterTelephoneAvtivity.this,
                                getString(R.string.meet_reg_password_less),
                                Toast.LENGTH_SHORT).show();
                    }else {
                        flag = true;
                    }
                }

            }
        }
        return flag;
    }

    /**
     * Builds a new confirmation dialog on every call and stores it in sendCodeDialog, which its
     * button listeners read when they dismiss it.
     */
    private void showSendCodeDialog(final String telephone,final String password) {
        sendCodeDialog = new Dialog(this, R.style.Dialog);
        sendCodeView = (LayoutInflater
                .from(RegisterTelephoneAvtivity.this)).inflate(
                R.layout.layout_reg_send_code, null);
        sendCodeDialog.setContentView(sendCodeView);
        sendCodeDialog.show();
        TextView numberView = (TextView) sendCodeView.findViewById(R.id.meet_reg_telephone);
        TextView refuseView = (TextView) sendCodeView.findViewById(R.id.meet_reg_cancel);
        TextView acceptView = (TextView) sendCodeView.findViewById(R.id.meet_reg_sure);

        numberView.setText(telephone);

        refuseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses only while the activity is not finishing.
                if (!RegisterTelephoneAvtivity.this.isFinishing()) {
                    sendCodeDialog.dismiss();
                }
            }
        });

        // Confirming dismisses the dialog, cancels any earlier request and starts a new one. Phone
        // and password travel inside the Request.
        acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!RegisterTelephoneAvtivity.this.isFinishing()) {
                    sendCodeDialog.dismiss();
                }
                if (sendCodeTask != null) {
                    sendCodeTask.cancel(true);
                }
                // A new task is created each time, and sendCodeTask keeps only the newest one.
                sendCodeTask = new SendCodeTask(RegisterTelephoneAvtivity.this);
                sendCodeTask.execute(new Request().addParam("telephone", telephone)
                        .addParam("password", password));
            }
        });

    }

    /**
     * Shown when the server answers with code -2002. It offers to stay on this screen or to switch
     * to login with the phone number filled in.
     */
    private void showHasRegisteredDialog(){
        hasRegisteredDialog = new Dialog(this, R.style.Dialog);
        hasRegisteredView = (LayoutInflater
                .from(RegisterTelephoneAvtivity.this)).inflate(
                R.layout.layout_has_register_telephone, null);
        hasRegisteredDialog.setContentView(hasRegisteredView);
        hasRegisteredDialog.show();
        TextView refuseView = (TextView) hasRegisteredView.findViewById(R.id.meet_reg_cancel);
        TextView acceptView = (TextView) hasRegisteredView.findViewById(R.id.meet_goto_login);
        refuseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!RegisterTelephoneAvtivity.this.isFinishing()) {
                    hasRegisteredDialog.dismiss();
                }
            }
        });
        acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the untrimmed phone text and finishes this activity, so Back from login
                // does not return to it.
                Intent intent = new IntentHelper.IntentBuilder(RegisterTelephoneAvtivity.this, UserLoginActivity.class)
                        .withTelephone(telephoneInput.getText().toString())
                        .build();
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Sends the registration-code request through RequestDialogTask, which shows a progress
     * message while the request runs. sendRequest builds the Response and onResponse acts on it.
     */
    private class SendCodeTask extends RequestDialogTask {

        @Override
        protected void onPostExecute(Object result) {
            // Casts the task result to Response. sendRequest is the only code here that builds
            // that result.
            onResponse((Response) result);
        }

        /**
         * Sets the loading message and setShowOnStart(true), so the message appears as soon as the
         * task starts.
         */
        public SendCodeTask(Context context) {
            super(context);
            setMessage(RegisterTelephoneAvtivity.this.getString(R.string.meet_verifycode_loading));
            setShowOnStart(true);
        }

        /**
         * Only the telephone goes to UserApi.sendRegCode. The password is copied into the Response
         * so that onResponse can pass both to the next screen.
         */
        @Override
        protected Response sendRequest(Request request) {
            String password = request.getStringParam("password");
            String telephone = request.getStringParam("telephone");
            UserApi accountApi = new UserApi(RegisterTelephoneAvtivity.this);
            VerifyCode verifyCode = accountApi.sendRegCode(telephone);
            // Packs the VerifyCode result under the key "result", together with both inputs.
            Response response = new Response.Builder().getResponse().addParam("result",
                    verifyCode).addParam("password", password).addParam("telephone", telephone);
            return response;
        }

        @Override
        protected void onResponse(Response response) {
            // Lets RequestDialogTask finish its own handling first. Only then does the result code
            // choose what follows.
            super.onResponse(response);
            String password = response.getStringParam("password");
            String telephone = response.getStringParam("telephone");
            VerifyCode verifyCode = (VerifyCode) response.getObjectParam("result");
            // A null VerifyCode gets the generic tip toast at 417. The non-null codes branch as
            // follows.
            if (verifyCode != null) {
                // Code 0 opens RegisterCodeActivity with telephone and password. This activity is
                // not finished, so Back returns here.
                if (verifyCode.getCode() == 0) {
                    Intent intent = new IntentHelper.IntentBuilder(RegisterTelephoneAvtivity.this, RegisterCodeActivity.class)
                            .withRegTelephonePassword(telephone, password)
                            .build();
                    RegisterTelephoneAvtivity.this.startActivity(intent);
                    // 调试模式下显示验证码
                    if (WeMeetApplication.debugMode) {
                        CachedToast.showToastText(RegisterTelephoneAvtivity.this, "vcode:"
                                + verifyCode.getVCode(), Toast.LENGTH_LONG).show();
                    }
                }else if(verifyCode.getCode() == -2002){
                    // Code -2002 opens the dialog that offers to go to login.
                    showHasRegisteredDialog();
                } else if (verifyCode.getCode() == -2005) {
                    // 短信发送太频繁或一天接受短信次数太多
                    CachedToast
                            .showToastText(RegisterTelephoneAvtivity.this,
                                    RegisterTelephoneAvtivity.this.getString(R.string.meet_verify_time_many),
                                    Toast.LENGTH_SHORT).show();
                } else {
                    // Any code other than 0, -2002 and -2005 shows the system-error toast.
                    CachedToast.showToastText(RegisterTelephoneAvtivity.this, RegisterTelephoneAvtivity.this.getString(R.string.meet_system_error),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                // Shown when no VerifyCode came back, using a different string from the one for an
                // unknown code.
                CachedToast.showToastText(RegisterTelephoneAvtivity.this, RegisterTelephoneAvtivity.this.getString(R.string.meet_system_error_tip),
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

}
