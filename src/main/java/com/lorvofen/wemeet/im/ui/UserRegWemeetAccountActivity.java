/*
 * Collects a new account name and password for registration, checks locally that both have at
 * least six trimmed characters and that the name starts with an ASCII letter, then asks the server
 * through CheckAccountTask whether the name is already registered. setupListeners wires the input
 * helpers (a clear button and a press-to-reveal password toggle), the next button, and a tip text
 * with two tappable links to the agreement and privacy screens. The checkTask field holds the
 * latest check: a new click cancels the previous one, and onPause cancels it as well. Only a zero
 * result code moves on to the telephone step, carrying the trimmed name and password.
 */
package com.lorvofen.wemeet.im.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

public class UserRegWemeetAccountActivity extends AbstractActivity {
    private TextView backButton;
    private TextView nextButton;
    private EditText accountInput;
    private EditText passwordInput;
    private ImageView clearAccountButton;
    private ImageView passwordToggle;
    private TextView regTipView;

    /**
     * Latest account check. It is kept so that a repeat click or onPause can cancel it, and it
     * stays null until the first valid click.
     */
    private CheckAccountTask checkTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meet_activity_user_wemeetaccount_reg);
        backButton = (TextView) findViewById(R.id.wowo_reg_account_back);
        nextButton = (TextView) findViewById(R.id.next_button);
        accountInput = (EditText) findViewById(R.id.wemeet_account);
        passwordInput = (EditText) findViewById(R.id.wemeet_reg_account_password);
        clearAccountButton = (ImageView) findViewById(R.id.wemeet_account_delete);
        passwordToggle = (ImageView) findViewById(R.id.wemeet_password_look);
        passwordInput.setTag("ONE");
        passwordToggle.setTag("TWO");
        regTipView = (TextView) findViewById(R.id.wemeet_reg_tip);

        // Runs after every findViewById above, because the listeners dereference these fields.
        setupListeners();
    }

    private void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the trimmed length, so whitespace-only input keeps the clear button hidden.
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                if (accountInput.getText().toString().trim().length() > 0) {
                    clearAccountButton.setVisibility(View.VISIBLE);
                } else {
                    clearAccountButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        clearAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the text to empty fires the watcher above, which hides this button
                // again.
                accountInput.setText("");
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same trimmed-length rule as the account field, but evaluated in onTextChanged
                // rather than afterTextChanged.
                if (passwordInput.getText().toString().trim().length() > 0) {
                    passwordToggle.setVisibility(View.VISIBLE);
                } else {
                    passwordToggle.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordInput.requestFocus();
                // Puts the cursor at the end of the trimmed text, then asks the input method to
                // show the keyboard for this field.
                passwordInput.setSelection(passwordInput.getText().toString().trim().length());
                InputMethodManager inputmanger = (InputMethodManager) UserRegWemeetAccountActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputmanger.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // Press-and-hold reveal: the password is shown in plain text only while a finger is down
        // on the toggle.
        passwordToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordToggle.setBackgroundResource(R.drawable.wemeet_login_password_press);
                }
                // CANCEL is handled with UP so that a gesture taken over by a parent still masks
                // the password again.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordToggle.setBackgroundResource(R.drawable.wemeet_login_password_normal);
                }
                // Runs on every touch event so that switching the transformation method leaves the
                // cursor at the end of the trimmed text.
                passwordInput.setSelection(passwordInput.getText().toString().trim().length());
                // Returning false leaves the event unconsumed, so the view's normal touch handling
                // still runs.
                return false;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On failure, validateInput has already shown its own toast, so nothing more is
                // done here.
                if (validateInput()) {
                    // The text is non-empty here because validateInput passed. The check uses the
                    // untrimmed first character, so " abcdef" fails with c = ' ' even though its
                    // trimmed length is 6.
                    char c = accountInput.getText().toString().charAt(0);
                    if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
                        CachedToast.showToastText(UserRegWemeetAccountActivity.this, getString(R.string.meet_reg_account_error_tip), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (NetUtils.isNetworkAvailable(UserRegWemeetAccountActivity.this)) {
                        // Cancels any earlier check before starting a new one, so only the most
                        // recent request reaches onResponse through this field.
                        if (checkTask != null) {
                            checkTask.cancel(true);
                        }
                        checkTask = new CheckAccountTask(UserRegWemeetAccountActivity.this);
                        // Only the trimmed username is sent at this step; the password is carried
                        // forward in onResponse.
                        checkTask.execute(new Request().addParam("username", accountInput.getText().toString().trim()));
                    } else {
                        CachedToast.showToastText(UserRegWemeetAccountActivity.this, getString(R.string.meet_conn_offline), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // The span offsets below are char indices into this literal, with the end exclusive, so
        // any change to the wording means recomputing all four ranges.
        SpannableString ss = new SpannableString("点击“下一步”按钮，即表示你同意\n《Yoko用户协议》和《隐私政策》");
        ss.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(UserRegWemeetAccountActivity.this, AgreementActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Draws the link text white with no underline, overriding the default link style
                // that ClickableSpan applies.
                ds.setColor(Color.WHITE);
                ds.setUnderlineText(false);
            }
        }, 17, 26, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(UserRegWemeetAccountActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.WHITE);
                ds.setUnderlineText(false);
            }
        }, 27, 33, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The colour ranges are set independently of the click ranges above, so both must be kept
        // in step when the text changes.
        ss.setSpan(new ForegroundColorSpan(Color.rgb(0x0A, 0x84, 0xFE)), 16, 26, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.rgb(0x0A, 0x84, 0xFE)), 27, 33, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        regTipView.setText(ss);
        // LinkMovementMethod is what lets taps on the ClickableSpans reach their onClick.
        regTipView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending check when the screen loses the foreground, so a late result does not
        // start the next screen from the background.
        if (checkTask != null) {
            checkTask.cancel(true);
        }
    }

    /**
     * The checks run in order and stop at the first failure, each with its own toast. "   " is not
     * equal to "" but trims to length 0, so it gets the too-short message; "abc" fails with length
     * 3 < 6. The password is checked the same way.
     */
    private boolean validateInput() {
        if (accountInput.getText().toString().equals("")) {
            CachedToast.showToastText(UserRegWemeetAccountActivity.this, getString(R.string.meet_account_empty), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (accountInput.getText().toString().trim().length() < 6) {
            CachedToast.showToastText(UserRegWemeetAccountActivity.this, getString(R.string.meet_reg_account_less), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (passwordInput.getText().toString().equals("")) {
            CachedToast.showToastText(UserRegWemeetAccountActivity.this, getString(R.string.meet_password_empty), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (passwordInput.getText().toString().trim().length() < 6) {
            CachedToast.showToastText(UserRegWemeetAccountActivity.this, getString(R.string.meet_reg_password_less), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private class CheckAccountTask extends RequestDialogTask {
        @Override
        protected void onPostExecute(Object result) {
            // Routes the result through onResponse so the base task's handling runs before the
            // code is examined.
            onResponse((Response) result);
        }

        public CheckAccountTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            // Asks the server about the username stored in the request, and wraps the Result under
            // "result" for onResponse.
            Result result = new UserApi(UserRegWemeetAccountActivity.this).isRegistered(
                    request.getStringParam("username"));
            return new Response.Builder().getResponse().addParam("result", result);
        }

        @Override
        protected void onResponse(Response response) {
            // The base handling runs first, before the result is inspected.
            super.onResponse(response);
            Result result = (Result) response.getObjectParam("result");
            if (result != null) {
                // Code 0 means the name is free: the next screen receives the trimmed name and
                // password, read from the fields at the time the result arrives.
                if (result.getCode() == 0) {
                    Intent intent = new IntentHelper.IntentBuilder(UserRegWemeetAccountActivity.this,
                            UserRegTelephoneActivity.class).withRegUsernamePassword(accountInput.getText().toString().trim(),
                            passwordInput.getText().toString().trim()).build();
                    startActivity(intent);
                } else if (result.getCode() == -2002) {
                    CachedToast.showToastText(UserRegWemeetAccountActivity.this,
                            getString(R.string.meet_reg_account_exists), Toast.LENGTH_SHORT).show();
                } else {
                    CachedToast.showToastText(UserRegWemeetAccountActivity.this,
                            getString(R.string.meet_system_error), Toast.LENGTH_SHORT).show();
                }
            } else {
                // A null Result, with no server answer, also ends in the system error toast.
                CachedToast.showToastText(UserRegWemeetAccountActivity.this,
                        getString(R.string.meet_system_error), Toast.LENGTH_SHORT).show();

            }
        }
    }
}
