/*
 * Runs the phone-number step of registration. The user enters a number, asks for an SMS code and
 * submits it; the username and password from the incoming intent then travel on with the number
 * and code. Each button validates its input locally and checks the network. It then cancels any
 * earlier task of the same kind and starts a new SendCodeTask or VerifyCodeTask. A successful send
 * starts a Timer whose CountdownTask ticks once a second and posts view changes through the shared
 * handler. An SMS receiver, registered in onResume and removed in onPause, can fill the code field
 * from an incoming message.
 */
package com.lorvofen.wemeet.im.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.entity.account.VerifyCode;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用户注册的手机输入界面
 */
public class UserRegTelephoneActivity extends AbstractActivity {

    /**
     * Static handler that the timer thread uses to run view updates; CountdownTask posts every
     * visibility and text change here instead of touching views from the Timer's own thread.
     */
    private static Handler handler = new Handler();

    /**
     * Read from the launching intent in onCreate and only passed on to UserRegInfoActivity after a
     * successful verification; this screen never checks them.
     */
    private String username;
    private String password;

    private EditText phoneEdit;
    private ImageView phoneDeleteButton;
    private EditText codeEdit;

    private TextView nextButton;        //下一步按钮
    private TextView getCodeButton;     //获取验证码按钮
    private TextView countdownText;     //验证码倒计时
    private TextView getCodeAgainButton;//再次获取验证码按钮

    private TextView loginLink;         //登录

    /**
     * Seconds left before a resend is offered; SendCodeTask resets it to 60 on each successful
     * send and CountdownTask decrements it once per tick.
     */
    private int countdown = 60;
    /**
     * Created anew on each successful send and cancelled by CountdownTask itself when the count
     * reaches zero.
     */
    private Timer timer;

    private SmsReciver smsReceiver;//短信广播监听

    private boolean sending = false;
    private boolean verifying = false;

    /**
     * Kept so a new request can cancel the previous one and so onPause can cancel whatever is
     * still running.
     */
    private SendCodeTask sendCodeTask;      //发送验证码的任务
    private VerifyCodeTask verifyCodeTask;  //验证验证码的任务

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.meet_activity_froget_password);

        loginLink = (TextView) findViewById(R.id.wowo_about_back);
        loginLink.setText(getString(R.string.meet_reg_login));

        phoneDeleteButton = (ImageView) findViewById(R.id.wemeet_phone_delete);

        phoneEdit = (EditText) findViewById(R.id.input_phone_number_editext);
        codeEdit = (EditText) findViewById(R.id.input_code_number_editext);
        getCodeButton = (TextView) findViewById(R.id.meet_get_code);
        countdownText = (TextView) findViewById(R.id.meet_countdown_code);
        getCodeAgainButton = (TextView) findViewById(R.id.meet_get_code_again);
        nextButton = (TextView) findViewById(R.id.next_button);
        // Shows the full 60 before any send; after a send, the ticks replace this text with the
        // remaining seconds.
        countdownText.setText(countdown + "'' S");

        username = getIntent().getStringExtra("com.lorvofen.wemeet.extra.reg_username");
        password = getIntent().getStringExtra("com.lorvofen.wemeet.extra.reg_vpassword");

        // Only created here; registration waits for onResume so that it pairs with the unregister
        // call in onPause.
        smsReceiver = new SmsReciver();    //广播接收的new

        setListeners();

    }


    private void setListeners() {

        //监听输入手机号码输入框的文本改变
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Reads the trimmed field text rather than the Editable passed in, so a field holding
            // only spaces counts as empty and keeps the clear button hidden.
            @Override
            public void afterTextChanged(Editable s) {

                //当手机号码的文本框中有内容时，显示文本框的"X"按钮；没有就隐藏
                if (phoneEdit.getText().toString().trim().length() > 0) {
                    phoneDeleteButton.setVisibility(View.VISIBLE);
                } else {
                    phoneDeleteButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        //输入手机号码的"X"删除按钮
        phoneDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Also clears the code, since a code typed for the old number no longer applies.
                phoneEdit.setText("");
                codeEdit.setText("");
            }
        });

        //返回时弹出提示
        loginLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showRetryDialog();
            }
        });

        //获取验证码的操作
        getCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (validatePhone()) {

                    // Invalid numbers are rejected before the network check, so an offline user
                    // with a bad number sees only the validation toast.
                    if (NetUtils.isNetworkAvailable(UserRegTelephoneActivity.this)) {

                        // Cancelling first means only the latest send request can deliver a
                        // response, which prevents a stale reply from starting a second countdown.
                        if(sendCodeTask != null) sendCodeTask.cancel(true);

                        sendCodeTask = new SendCodeTask(UserRegTelephoneActivity.this);
                        sendCodeTask.execute(new Request().addParam("telephone", phoneEdit.getText().toString().trim()));

                    } else {
                        CachedToast.showToastText(UserRegTelephoneActivity.this,
                                getString(R.string.meet_toast_stored_offline), Toast.LENGTH_SHORT).show();
                    }

                }

            }
        });

        //再次获取验证码的操作
        getCodeAgainButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same flow as the first send button; this button only becomes visible once the
                // countdown has reached zero.
                if (validatePhone()) {

                    if (NetUtils.isNetworkAvailable(UserRegTelephoneActivity.this)) {

                        if(sendCodeTask != null) sendCodeTask.cancel(true);

                        sendCodeTask = new SendCodeTask(UserRegTelephoneActivity.this);
                        sendCodeTask.execute(new Request().addParam("telephone", phoneEdit.getText().toString().trim()));

                    } else {
                        CachedToast.showToastText(UserRegTelephoneActivity.this,
                                getString(R.string.meet_toast_stored_offline), Toast.LENGTH_SHORT).show();
                    }

                }

            }
        });

        //验证验证码的操作
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Phone and code are validated in that order; a failure stops the flow at the
                // first check, so only one check's toasts appear.
                if (!validatePhone()) {
                    return;
                }

                if (!validateCode()) {
                    return;
                }

                if (NetUtils.isNetworkAvailable(UserRegTelephoneActivity.this)) {

                    if(verifyCodeTask != null) verifyCodeTask.cancel(true);

                    verifyCodeTask = new VerifyCodeTask(UserRegTelephoneActivity.this);
                    // Both values are trimmed before sending, but validateCode checks the
                    // untrimmed text, so a code with surrounding spaces is rejected before it gets
                    // this far.
                    verifyCodeTask.execute(new Request().addParam("telephone", phoneEdit.getText().toString().trim())
                            .addParam("vcode", codeEdit.getText().toString().trim()));

                } else {
                    CachedToast.showToastText(UserRegTelephoneActivity.this,
                            getString(R.string.meet_toast_stored_offline), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    //验证验证码
    private boolean validateCode() {

        boolean result = false;

        // Accepts only exactly four ASCII digits: "1234" passes, while "123", "12a4" and "12345"
        // each show the verify-error toast.
        if (codeEdit.getText().toString().equals("")) {
            CachedToast.showToastText(this, getString(R.string.meet_system_pleasefour), Toast.LENGTH_SHORT).show();

        } else if (!Pattern.compile("^\\d{4}$")
                .matcher(codeEdit.getText().toString()).matches()) {

            CachedToast.showToastText(this, getString(R.string.meet_verify_error), Toast.LENGTH_SHORT).show();

        } else {
            result = true;
        }

        return result;
    }

    //验证手机号码
    private boolean validatePhone() {

        boolean result = false;

        // An empty field returns early with its own toast, so the length and format toasts are
        // skipped.
        if (phoneEdit.getText().toString().equals("")) {
            CachedToast.showToastText(this, getString(R.string.meet_account_empty), Toast.LENGTH_SHORT).show();
            return result;
        }
        // Used with matches(), so the whole text must be a 1 followed by ten digits, for example
        // "13800000000". Leading or trailing spaces make it fail, because this check does not
        // trim.
        Pattern pattern = Pattern.compile("^1\\d{10}");
        Matcher matcher = pattern.matcher(phoneEdit.getText().toString());

        // This check does not return. A number like "138" shows the length toast, then fails the
        // pattern and also shows the format toast. An 11-character text such as "23800000000"
        // shows only the format toast.
        if (phoneEdit.getText().toString().length() != 11) {
            CachedToast.showToastText(this, getString(R.string.meet_reg_telephone_length), Toast.LENGTH_SHORT).show();
        }
        if (!matcher.matches()) {
            CachedToast.showToastText(this, getString(R.string.meet_reg_telephone_error), Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }

        return result;
    }

    //监听返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back goes through the same confirmation dialog as the login link instead of closing
        // directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showRetryDialog();
        }

        // Returning true for every key code means no key press here reaches the default Activity
        // handling.
        return true;
    }

    @Override
    protected void onPause() {

        super.onPause();
        //注销广播监听
        unregisterReceiver(smsReceiver);

        //取消所有的联网请求
        if(sendCodeTask != null) sendCodeTask.cancel(true);
        if(verifyCodeTask != null) verifyCodeTask.cancel(true);
    }

    @Override
    protected void onResume() {

        super.onResume();
        //注册广播监听
        IntentFilter receiverFilter = new IntentFilter();
        // Listens for the incoming-SMS broadcast with the highest priority the filter accepts, so
        // this receiver is ordered ahead of lower-priority ones.
        receiverFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        receiverFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(smsReceiver, receiverFilter);
        Logger.logInfo("---> register receiver");
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    //返回重试提示
    private void showRetryDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(getString(R.string.meet_reg_wait), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The positive "wait" button only closes the dialog and leaves the user on this
                // screen.
                if (!isFinishing()) {
                    dialog.dismiss();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.meet_dialog_back), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The negative button is the only path in this dialog that leaves the screen.
                finish();
            }
        });

        builder.setMessage(getString(R.string.meet_system_retard));
        builder.show();

    }

    //返回手机号码已注册的提示
    private void showRegisteredDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.meet_reg_verify_back));
        builder.setPositiveButton(getString(R.string.meet_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (!isFinishing()) {
                    dialog.dismiss();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.meet_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Opens the login screen with the entered number and finishes this one, so Back
                // from login does not return here.
                Intent intent = new IntentBuilder(UserRegTelephoneActivity.this, UserLoginActivity.class)
                        .withTelephone(phoneEdit.getText().toString()).build();
                startActivity(intent);
                finish();
            }
        });

        builder.setIcon(R.drawable.sb_message);
        builder.setMessage(getString(R.string.meet_telephone_reg));
        builder.show();

    }


    /**
     * Submits the phone number and the entered code. A code of 0 in the reply moves on to the info
     * screen; a null result or any other code shows the verify-error toast.
     */
    private class VerifyCodeTask extends RequestDialogTask {

        public VerifyCodeTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Casts the task result to a Response and routes it through onResponse, which handles
            // success and failure.
            onResponse((Response) result);
        }

        @Override
        protected Response sendRequest(Request param) {
            UserApi userApi = new UserApi(UserRegTelephoneActivity.this);

            String telephone = param.getStringParam("telephone");
            String vcode = param.getStringParam("vcode");
            VerifyCode verifyCode = userApi.verifyCode(telephone, vcode);

            // Wraps the API result under the "result" key; onResponse reads it back from there and
            // treats a missing or null value as failure.
            return new Response.Builder().getResponse()
                    .addParam("result", verifyCode);
        }

        @Override
        protected void onResponse(Response response) {
            // The superclass handling runs before the result is read.
            super.onResponse(response);

            VerifyCode verifyCode = (VerifyCode) response.getObjectParam("result");
            if (verifyCode != null && verifyCode.getCode() == 0) {
                // Passes username, password, number and code together, so the next screen does not
                // need to request the code again. This screen stays open behind it.
                Intent intent = new IntentBuilder(UserRegTelephoneActivity.this, UserRegInfoActivity.class)
                        .withRegFields(username, password, phoneEdit.getText().toString(), codeEdit.getText().toString())
                        .build();
                startActivity(intent);
            } else {
                CachedToast.showToastText(UserRegTelephoneActivity.this,
                        getString(R.string.meet_verify_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks the API to send a registration code to the number. The reply code picks the outcome: 0
     * starts the countdown, -2002 opens the registered-number dialog, -2005 shows the
     * too-many-requests toast, and anything else shows a generic error.
     */
    private class SendCodeTask extends RequestDialogTask {

        public SendCodeTask(Context context) {
            super(context);
            setMessage(getString(R.string.meet_verifycode_loading));
            setShowOnStart(true);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        @Override
        protected Response sendRequest(Request param) {

            UserApi userApi = new UserApi(UserRegTelephoneActivity.this);

            String telephone = param.getStringParam("telephone");
            VerifyCode verifyCode = userApi.sendRegCode(telephone);

            return new Response.Builder().getResponse()
                    .addParam("result", verifyCode);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);

            VerifyCode verifyCode = (VerifyCode) response.getObjectParam("result");
            if (verifyCode != null) {

                if (verifyCode.getCode() == 0) {
                    // Reset before scheduling, so a repeat send after the resend button restarts
                    // from 60 and does not stay at zero.
                    countdown = 60;
                    // Only in debug mode is the received code shown on screen, so a tester can
                    // enter it without an SMS.
                    if (WeMeetApplication.debugMode) {
                        CachedToast.showToastText(UserRegTelephoneActivity.this,
                                "vcode:" + verifyCode.getVCode(), Toast.LENGTH_LONG).show();
                    }

                    timer = new Timer();
                    //第一个参数要执行的动作 第二个参数第一次执行的时间 第三个参数都各个指定动作之间的执行时间
                    timer.schedule(new CountdownTask(), 0, 1000);

                } else if (verifyCode.getCode() == -2002) {

                    showRegisteredDialog();

                } else if (verifyCode.getCode() == -2005) {

                    CachedToast.showToastText(UserRegTelephoneActivity.this,
                            getString(R.string.meet_verify_time_many), Toast.LENGTH_SHORT).show();
                } else {

                    CachedToast.showToastText(UserRegTelephoneActivity.this,
                            getString(R.string.meet_system_error), Toast.LENGTH_SHORT).show();
                }

            } else {
                //结果为null，提示系统异常
                CachedToast.showToastText(UserRegTelephoneActivity.this,
                        getString(R.string.meet_system_error_tip), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Runs on the Timer's background thread. It only changes the counter itself; all view changes
     * go through the handler.
     */
    private class CountdownTask extends TimerTask {

        @Override
        public void run() {

            // 倒数计时 计算器
            countdown--;
            // Uses <= rather than == so the timer still stops even if the count has already
            // dropped below zero.
            if (countdown <= 0) {
                // The timer is cancelled from inside its own task, so no further ticks run once
                // the resend button is shown.
                timer.cancel();

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        //显示再次获取验证码按钮 隐藏计时的TextView
                        getCodeButton.setVisibility(View.GONE);
                        countdownText.setVisibility(View.GONE);
                        getCodeAgainButton.setVisibility(View.VISIBLE);
                        getCodeAgainButton.setEnabled(true);
                    }
                });

            } else {

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        //隐藏两个获取验证码按钮 显示计时的TextView
                        getCodeAgainButton.setVisibility(View.GONE);
                        getCodeButton.setVisibility(View.GONE);
                        countdownText.setVisibility(View.VISIBLE);
                        countdownText.setText(countdown + "''");
                        countdownText.setEnabled(false);
                    }
                });
            }

        }
    }

    //解析 接收到的短信
    public class SmsReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logInfo("-->" + intent);

            String code = null;
            Bundle extras = intent.getExtras();

            // An intent without extras or without a "pdus" array leaves code null, and the field
            // is left untouched.
            if (extras != null) {

                Object[] smsExtra = (Object[]) extras.get("pdus");

                if (smsExtra != null) {
                    for (Object piece : smsExtra) {

                        // Each entry in "pdus" is treated as a raw PDU byte array and decoded
                        // separately, so the keyword check applies to each piece on its own.
                        SmsMessage message = SmsMessage.createFromPdu((byte[]) piece);
                        String body = message.getDisplayMessageBody();
                        Logger.logInfo("-->" + body);

                        // Both keywords must appear in the same piece; a message missing either
                        // one is ignored even if it contains a four-character code.
                        if (body.indexOf("Yoko") != -1 && body.indexOf("验证码") != -1) {

                            // Takes the first run of four letters or digits in the body other than
                            // the brand name; with several PDUs the last matching piece wins,
                            // because each match replaces the code.
                            Pattern pattern = Pattern.compile("([0-9A-Za-z]{4})");
                            Matcher matcher = pattern.matcher(body);
                            while (matcher.find()) {
                                // Matches equal to the brand word are skipped, so for a body whose
                                // first four-character run is that word, the next run (for example
                                // four digits) is taken.
                                if (!"Yoko".equals(matcher.group(1))) {
                                    code = matcher.group(1);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            //验证是否空串 和 null
            if (code != null && !code.equals(""))
                codeEdit.setText(code);

        }
    }
    
}
