/*
 * Lets the logged-in user set an account name. The submit button stays disabled while the trimmed
 * input is empty, validateInput requires a letter-first name of 6 to 20 word characters, and
 * UpdateAccountTask sends the name to the server. On result code 0 the task renames the cached
 * login user and stores it again through application.login; onResponse then shows success and
 * closes the screen, while other codes map to specific toasts. updateTask holds the latest
 * request, and both a new submit and onPause cancel it.
 */
package com.lorvofen.wemeet.im.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserSetAccountActivity extends AbstractActivity {
    private EditText accountInput;
    private ImageView clearButton;
    private Button submitButton;
    private TextView tipView;

    private UpdateAccountTask updateTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class's onCreate already runs with
        // this content view in place.
        setContentView(R.layout.meet_activity_set_account);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.meet_set_account_name));
        super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        accountInput = (EditText) findViewById(R.id.wemeet_account);
        submitButton = (Button) findViewById(R.id.meet_set_account_finish);
        clearButton = (ImageView) findViewById(R.id.wemeet_user_account_delete);
        tipView = (TextView) findViewById(R.id.meet_juweimi_tip);
        // Sets the initial button state from whatever text the layout starts with. The watcher
        // below keeps it in sync afterwards.
        if (accountInput.getText().toString().trim().length() == 0) {
            submitButton.setBackgroundResource(R.drawable.blue_press_btn);
            submitButton.setEnabled(false);
        } else {
            submitButton.setBackgroundResource(R.drawable.blue_btn_selector);
            submitButton.setEnabled(true);
        }
        setupListeners();
    }

    private void setupListeners() {
        // Fills the tip with the current username, so a logged-in user must exist when the screen
        // opens.
        tipView.setText(getString(R.string.meet_set_account_tip, application.getLoginUser().getUsername()));
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button follows the trimmed length: it is shown for any non-blank text.
                if (accountInput.getText().toString().trim().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The submit button uses the same trimmed rule, so whitespace-only input keeps it
                // disabled.
                if (accountInput.getText().toString().trim().length() == 0) {
                    submitButton.setBackgroundResource(R.drawable.blue_press_btn);
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setBackgroundResource(R.drawable.blue_btn_selector);
                    submitButton.setEnabled(true);
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accountInput.setText("");
                // Disables the button directly, in addition to the watcher reacting to the emptied
                // text.
                submitButton.setBackgroundResource(R.drawable.blue_press_btn);
                submitButton.setEnabled(false);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    if (NetUtils.isNetworkAvailable(UserSetAccountActivity.this)) {
                        // Cancels any earlier request so that a double submit leaves only the
                        // newest one tracked.
                        if (updateTask != null) {
                            updateTask.cancel(true);
                        }
                        updateTask = new UpdateAccountTask(UserSetAccountActivity.this);
                        updateTask.execute(new Request()
                                .addParam("account", accountInput.getText().toString().trim()));
                    } else {
                        CachedToast.showToastText(UserSetAccountActivity.this,
                                getString(R.string.meet_toast_stored_offline), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    CachedToast.showToastText(UserSetAccountActivity.this, getString(R.string.meet_account_format_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private boolean validateInput() {
        if (accountInput.getText().toString().equals("")) {
            CachedToast.showToastText(UserSetAccountActivity.this, getString(R.string.meet_account_empty), Toast.LENGTH_SHORT).show();
            return false;
        }
        // This length test runs before the pattern, so short input gets the more specific
        // too-short message.
        if (accountInput.getText().toString().trim().length() < 6) {
            CachedToast.showToastText(UserSetAccountActivity.this, getString(R.string.meet_reg_account_less), Toast.LENGTH_SHORT).show();
            return false;
        }
        // The pattern requires one ASCII letter followed by 5 to 19 of [A-Za-z0-9_], for 6 to 20
        // characters in total. For example, "a_12345" matches, while "1abcde" fails on its first
        // character, and a 21-character name fails on length.
        Pattern p = Pattern.compile("^[a-zA-Z]\\w{5,19}$");
        Matcher m = p.matcher(accountInput.getText().toString().trim());
        if (!m.matches()) {
            CachedToast.showToastText(UserSetAccountActivity.this, getString(R.string.meet_account_format_error), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (updateTask != null) {
            updateTask.cancel(true);
        }
    }

    private class UpdateAccountTask extends RequestDialogTask {
        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        public UpdateAccountTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            String account = request.getStringParam("account");
            User user = new UserApi(UserSetAccountActivity.this).setAccountName(account);
            // The cached user is renamed only when the server returns code 0. It is then passed to
            // application.login again so the stored login reflects the new name.
            if (user != null && user.getCode() == 0) {
                User u = application.getLoginUser();
                u.setUsername(account);
                application.login(u);
            }
            // The User, possibly null, is passed on unchanged for onResponse to interpret.
            return new Response.Builder().getResponse().addParam("user", user);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            User user = (User) response.getObjectParam("user");
            if (user != null) {
                // Code 0 is the only branch that closes the screen.
                if (user.getCode() == 0) {
                    CachedToast.showToastText(UserSetAccountActivity.this,
                            getString(R.string.meet_set_account_success), Toast.LENGTH_SHORT).show();
                    finish();
                } else if (user.getCode() == -1004) {
                    CachedToast.showToastText(UserSetAccountActivity.this,
                            getString(R.string.meet_set_account_success), Toast.LENGTH_SHORT).show();
                } else if (user.getCode() == -1005) {
                    // -1005, -2007 and -2008 each map to their own message; any other non-zero
                    // code falls through to the network error toast.
                    CachedToast.showToastText(UserSetAccountActivity.this,
                            getString(R.string.meet_server_error), Toast.LENGTH_SHORT).show();
                } else if (user.getCode() == -2007) {
                    CachedToast.showToastText(UserSetAccountActivity.this,
                            getString(R.string.meet_account_format_error), Toast.LENGTH_SHORT).show();
                } else if (user.getCode() == -2008) {
                    CachedToast.showToastText(UserSetAccountActivity.this,
                            getString(R.string.meet_account_exits), Toast.LENGTH_SHORT).show();
                } else {
                    CachedToast.showToastText(UserSetAccountActivity.this,
                            getString(R.string.meet_network_error), Toast.LENGTH_SHORT).show();
                }
            } else {
                // A null User, with no server answer, gets the system error tip.
                CachedToast.showToastText(UserSetAccountActivity.this,
                        getString(R.string.meet_system_error_tip), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
