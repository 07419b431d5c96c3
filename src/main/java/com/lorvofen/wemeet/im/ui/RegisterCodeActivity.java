/*
 * Second step of phone registration. It shows the telephone from the previous screen and counts
 * down 60 seconds before a new code may be requested. It checks the code the user types or that an
 * incoming SMS fills in. A java.util.Timer runs CountdownTask once a second on its own thread, and
 * view changes are posted through the static Handler; when the count reaches zero the resend link
 * replaces the countdown. VerifyCodeTask requests a new code and restarts the countdown.
 * RegisterTask verifies the entered code and on success forwards the telephone, password and code
 * to RegisterUserInfoActivity. The SMS receiver is registered in onResume and unregistered in
 * onPause, so it listens only while the screen is in front.
 */
package com.lorvofen.wemeet.im.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.entity.account.VerifyCode;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterCodeActivity extends AbstractActivity {
    /**
     * Static, and used by the timer thread to run view updates on the thread that created it.
     */
    private static Handler handler = new Handler();
    private TextView backView;
    private TextView telephoneView;
    private TextView tipView;
    private EditText codeInput;
    private Button nextButton;
    private TextView countdownView;
    private TextView resendView;
    private String telephone;//注册用户的手机号
    private String password;//密码
    /**
     * Decremented on the timer thread by each tick and reset to 60 in VerifyCodeTask after a
     * successful resend.
     */
    private int remainingSeconds = 60;
    /**
     * A cancelled java.util.Timer cannot be scheduled again, so a successful resend replaces it
     * with a new instance.
     */
    private Timer timer;
    private SmsReciver smsReceiver;
    private RegisterTask registerTask;
    private VerifyCodeTask verifyTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.meet_activity_register_code);
        super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        backView = (TextView) findViewById(R.id.wowo_reg_code_back);
        telephoneView = (TextView) findViewById(R.id.meet_user_reg_telephone);
        codeInput = (EditText) findViewById(R.id.input_code_number_editext);
        tipView = (TextView) findViewById(R.id.wemeet_reg_code_tip);
        nextButton = (Button) findViewById(R.id.meet_reg_code_next);
        countdownView = (TextView) findViewById(R.id.meet_countdown_code);
        resendView = (TextView) findViewById(R.id.meet_get_code_again);
        telephone = getIntent().getStringExtra("com.lorvofen.wemeet.extra.reg_telephone");
        // Carried from the previous screen; it is not sent while checking the code, only passed on
        // after a successful check.
        password = getIntent().getStringExtra("com.lorvofen.wemeet.extra.reg_vpassword");
        telephoneView.setText(telephone);
        smsReceiver = new SmsReciver();
        timer = new Timer();
        // The first tick has no delay, so the count drops from 60 to 59 at once and 59 is the
        // first value shown.
        timer.schedule(new CountdownTask(), 0, 1000);//倒计时
        bindListeners();
    }

    private void bindListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });
        // The resend link is only made visible and enabled by CountdownTask once the count has
        // reached zero.
        resendView.setOnClickListener(new View.OnClickListener() {//重发验证码
            @Override
            public void onClick(View v) {
                if (!NetUtils.isNetworkAvailable(RegisterCodeActivity.this)) {
                    CachedToast.showToastText(RegisterCodeActivity.this, getString(R.string.meet_toast_stored_offline), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (verifyTask != null) {
                    verifyTask.cancel(true);
                }
                verifyTask = new VerifyCodeTask(RegisterCodeActivity.this);
                // The key "telephone" must match the one VerifyCodeTask.sendRequest reads.
                verifyTask.execute(new Request().addParam("telephone", telephone));

            }
        });
        //下一步的界面跳转
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any pending verification is cancelled first, so only the latest tap's result can
                // open the next screen.
                if (registerTask != null) {
                    registerTask.cancel(true);
                }
                registerTask = new RegisterTask(RegisterCodeActivity.this);
                registerTask.execute(new Request().addParam("telephone", telephone)
                        .addParam("password", password)
                        .addParam("vcode", codeInput.getText().toString().trim()));
            }
        });
        // The clickable and coloured ranges below are fixed character offsets into this literal,
        // so any change to its wording needs every offset updated.
        SpannableString tiptext = new SpannableString("点击“下一步”按钮，即表示你已经同意\n《Yoko用户协议》和《隐私政策》");
        // The first link covers offsets 19 to 28 and opens AgreementActivity; updateDrawState
        // replaces the default link look with white, non-underlined text.
        tiptext.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Intent intent = new Intent(RegisterCodeActivity.this, AgreementActivity.class);
                                RegisterCodeActivity.this.startActivity(intent);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setColor(Color.WHITE);
                                ds.setUnderlineText(false);
                            }
                        },
                19, 28, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second link covers offsets 29 to 35 and opens PrivacyPolicyActivity with the same
        // look.
        tiptext.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Intent intent = new Intent(RegisterCodeActivity.this, PrivacyPolicyActivity.class);
                                RegisterCodeActivity.this.startActivity(intent);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setColor(Color.WHITE);
                                ds.setUnderlineText(false);
                            }
                        },
                29, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The first colour span starts at 18, one character before its clickable span, so that
        // character is tinted but not clickable; the second matches its link's range exactly.
        tiptext.setSpan(new ForegroundColorSpan(Color.rgb(111, 203, 71)), 18, 28, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tiptext.setSpan(new ForegroundColorSpan(Color.rgb(111, 203, 71)), 29, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipView.setText(tiptext);
        // Without LinkMovementMethod the ClickableSpan onClick handlers would never receive taps.
        tipView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Runs on the Timer's background thread, so it never touches views directly and posts every
     * change through the Handler.
     */
    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // Example: the first tick leaves 59 and shows 59''; on the 60th tick the value reaches
            // 0, the timer is cancelled and the resend link appears.
            remainingSeconds--;
            if (remainingSeconds <= 0) {
                // Cancelling here stops further ticks, so the count does not go below zero through
                // this task.
                timer.cancel();
                handler.post(new Runnable() {//更新主线程
                    public void run() {
                        countdownView.setVisibility(View.GONE);
                        resendView.setVisibility(View.VISIBLE);
                        resendView.setEnabled(true);
                    }
                });
            } else {//更新主线程
                handler.post(new Runnable() {
                    public void run() {
                        resendView.setVisibility(View.GONE);
                        countdownView.setVisibility(View.VISIBLE);
                        // The posted runnable reads remainingSeconds when it runs on the main
                        // thread, not when it was posted.
                        countdownView.setText(remainingSeconds + "''");
                        countdownView.setEnabled(false);
                    }
                });
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registerReceiver in onResume; the two calls must stay in these lifecycle
        // methods so each unregister has a matching register.
        unregisterReceiver(smsReceiver);
        // Both tasks are cancelled so no response acts on a screen that has left the foreground.
        if (registerTask != null) {
            registerTask.cancel(true);
        }
        if (verifyTask != null) {
            verifyTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Gives this filter the highest priority for the incoming SMS broadcast.
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(smsReceiver, filter);
    }

    private class VerifyCodeTask extends RequestDialogTask {

        public VerifyCodeTask(Context context) {
            super(context);
            // The loading message is set before start so the dialog shown at start displays it.
            setMessage(getString(R.string.meet_verifycode_loading));
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            UserApi userApi = new UserApi(RegisterCodeActivity.this);
            VerifyCode result = userApi.sendRegCode(request.getStringParam("telephone"));
            // The result may be null; onResponse treats that as a failed call.
            return new Response.Builder().getResponse().addParam("result", result);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            VerifyCode result = (VerifyCode) response.getObjectParam("result");
            if (result != null) {
                if (result.getCode() == 0) {
                    // The count restarts at 60 and a fresh Timer is needed because the previous
                    // one was cancelled when the count ran out.
                    remainingSeconds = 60;
                    if (WeMeetApplication.debugMode) {
                        // Only in debug mode, the returned code is shown in a long toast.
                        CachedToast.showToastText(RegisterCodeActivity.this, "vcode:" + result.getVCode(), Toast.LENGTH_LONG).show();
                    }
                    timer = new Timer();
                    timer.schedule(new CountdownTask(), 0, 1000);
                } else if (result.getCode() == -2002) {

                } else if (result.getCode() == -2005) {//验证码错误次数过多
                    CachedToast.showToastText(RegisterCodeActivity.this, getString(R.string.meet_verify_time_many), Toast.LENGTH_SHORT).show();
                } else {
                    // Any other non-zero code gets the generic error; a null result gets a
                    // separate message.
                    CachedToast.showToastText(RegisterCodeActivity.this, getString(R.string.meet_system_error), Toast.LENGTH_SHORT).show();
                }
            } else {
                CachedToast.showToastText(RegisterCodeActivity.this, getString(R.string.meet_system_error_tip), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public class SmsReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logInfo("-->" + intent);
            Bundle bundle = intent.getExtras();
            String code = null;
            if (null != bundle) {
                // The "pdus" extra holds one raw PDU byte array per message part, and each is
                // decoded on its own.
                Object[] smsObj = (Object[]) bundle.get("pdus");
                if (smsObj != null) {
                    for (Object object : smsObj) {
                        SmsMessage msg = SmsMessage.createFromPdu((byte[]) object);
                        // 短信内容
                        String content = msg.getDisplayMessageBody();
                        Logger.logInfo("-->" + content);
                        // Only bodies containing both checked substrings are searched for a code.
                        if (content.indexOf("Yoko") != -1 && content.indexOf("验证码") != -1) {
                            // Finds successive runs of four letters or digits with no word
                            // boundaries. Example: if the checked literal is the first
                            // four-character run and 4821 comes later, the first find returns the
                            // literal and is skipped, and the next returns 4821.
                            Pattern p = Pattern.compile("([0-9A-Za-z]{4})");//用字符串的形式读取
                            Matcher matcher = p.matcher(content);
                            while (matcher.find()) {
                                if (!"Yoko".equals(matcher.group(1))) {
                                    code = matcher.group(1);
                                    // This break leaves only the while loop; the outer loop keeps
                                    // going, so a later part that also matches overwrites the
                                    // code.
                                    break;
                                }
                            }
                        }

                    }
                }
            }
            // The input is replaced only when a non-empty code was found; otherwise the user's
            // typing is left alone.
            if (code != null && !code.equals("")) {
                codeInput.setText(code);
            }
        }
    }

    private class RegisterTask extends RequestDialogTask {

        public RegisterTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            String telephone = request.getStringParam("telephone");
            String vcode = request.getStringParam("vcode");
            String password = request.getStringParam("password");
            UserApi userApi = new UserApi(RegisterCodeActivity.this);
            // Only the telephone and code go to the server here; the password is carried through
            // untouched.
            VerifyCode verifyCode = userApi.verifyCode(telephone, vcode);
            // The inputs are echoed into the Response so onResponse can build the next Intent from
            // the values that were actually checked.
            return new Response.Builder().getResponse().addParam("result", verifyCode).addParam("telephone", telephone).addParam("vcode", vcode).addParam("password", password);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            String telephone = response.getStringParam("telephone");
            String vcode = response.getStringParam("vcode");
            String password = response.getStringParam("password");
            VerifyCode verifyCode = (VerifyCode) response.getObjectParam("result");
            // A null result and a non-zero code show the same verification error.
            if (verifyCode != null && verifyCode.getCode() == 0) {
                Intent intent = new IntentHelper.IntentBuilder(RegisterCodeActivity.this, RegisterUserInfoActivity.class)//拼装intent
                        .withRegPasswordTelephoneVcode(password, telephone, vcode).build();
                // This screen is not finished, so going back from the next screen returns here.
                RegisterCodeActivity.this.startActivity(intent);
            } else {
                CachedToast.showToastText(RegisterCodeActivity.this, getString(R.string.meet_verify_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The positive "wait" button only dismisses the dialog, while the negative "back" button
     * finishes the screen.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(getString(R.string.meet_reg_wait), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isFinishing()) {
                    dialog.dismiss();
                }

            }
        });
        builder.setNegativeButton(getString(R.string.meet_dialog_back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RegisterCodeActivity.this.finish();
            }
        });
        builder.setMessage(getString(R.string.meet_system_retard));
        builder.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the exit dialog; the method returns true for every key code, so no
        // key reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
        }
        return true;
    }
}
