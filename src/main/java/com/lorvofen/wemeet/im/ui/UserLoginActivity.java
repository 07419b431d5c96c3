/*
 * Drives the login screen: it fills the account and password fields, checks the input, signs the
 * user in and hands over to the main screen. onCreate prefills the fields from the latest stored
 * account or an intent extra, then attaches the listeners, then runs handleLoginIntent for
 * auto-login. A login click or auto-login starts a LoginTask. Its sendRequest calls the user API,
 * attaches a FacehubAuth, stores the user, binds the core service and blocks until the IM status
 * callback or the disconnect callback signals through stateLock. The activity fields imReady,
 * imConnection, loginTask and savedPassword are shared by the task, the service connection and the
 * status listener.
 */
package com.lorvofen.wemeet.im.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.azusasoft.facehubcloudsdk.api.FacehubApi;
import com.azusasoft.facehubcloudsdk.api.ProgressInterface;
import com.azusasoft.facehubcloudsdk.api.ResultHandlerInterface;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.auth.FacehubAuthProvider;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.facehub.FacehubAuth;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.store.RosterDao;
import com.lorvofen.wemeet.im.ui.im.MessageServiceCallback;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.ConnectionStateConstants;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.QiniuConfigHolder;
import com.lorvofen.wemeet.tool.ui.MenuActivity;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用户登录界面 包括 帐号，密码输入，登录和忘记密码功能
 *
 */
public class UserLoginActivity extends AbstractFragmentActivity implements LoaderManager.LoaderCallbacks {

    private Button loginButton;// 登陆
    private TextView registerButton;// 注册
    private TextView forgetPasswordView;// 忘记密码
    private EditText usernameInput;// 帐号
    private EditText passwordInput;// 密码
    private ImageView clearUsernameButton;// 用户名后的删除按钮
    private ImageView logoView;// logo
    private TextView versionText;
    private ImageView clearPasswordButton;// 密码后的删除按钮
    private ImageView showPasswordButton;// 显示/隐藏密码
    /**
     * Latest account from the account DAO, read once in onCreate; null when nothing is stored, in
     * which case the fields are not prefilled.
     */
    private User currentUser;
    private RosterAdapter imClient;
    /**
     * Written only through LoginTask.setImOnline. Once true, every later status callback counts as
     * online, and onServiceDisconnected no longer reports the service as lost.
     */
    private boolean imReady = false;// IM 服务是否就绪
    /**
     * True only while a login started by a "wemeet.autologin" intent is pending; onResponse resets
     * it to false.
     */
    private boolean autoLogin = false;
    /**
     * When this holds exactly 32 characters, validation of the password field is skipped and the
     * value is sent as is, without hashing. Any edit of the password field resets it to null, so
     * typed text always wins.
     */
    private String savedPassword;// 本地保存的密码用于自动登录
    /**
     * Built by initImStatusListener in onCreate and registered with the service in
     * onServiceConnected, so it must exist before bindImService runs.
     */
    private MessageServiceCallback.Stub imStatusListener;

    /**
     * Static, so every instance of this activity posts status updates through the same handler.
     */
    private static Handler mainHandler = new Handler();
    private String telephoneExtra;
    /**
     * Created by bindImService. The status listener sets it to null after unbinding; onPause only
     * unbinds and keeps the reference.
     */
    private ServiceConnection imConnection;
    private Intent coreServiceIntent;
    // 显示已经登录过的帐号面板的适配器
    private AccountCursorAdapter accountAdapter;
    /**
     * At most one task is kept: every new login cancels the previous one first.
     */
    private LoginTask loginTask; // 登陆异步任务
    /**
     * Counts long presses on the logo that come less than 2000 ms after the one before;
     * lastTapTime holds the time of the last press.
     */
    private int secretTapCount = 0; //快速长按logo的次数
    private long lastTapTime = 0;   //上次长按logo的时间


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meet_activity_user_login);
        // Swiping from the left edge closes this activity.
        super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        //设置可以右滑结束该activity
        //初始化界面组件
        logoView = (ImageView) findViewById(R.id.wemeet_logo);
        versionText = (TextView) findViewById(R.id.wemeet_app_version);
        usernameInput = (EditText) findViewById(R.id.wemeet_username);
        passwordInput = (EditText) findViewById(R.id.wemeet_password);
        loginButton = (Button) findViewById(R.id.login_button);
        registerButton = (TextView) findViewById(R.id.reg_button);
        forgetPasswordView = (TextView) findViewById(R.id.forget_password);
        clearUsernameButton = (ImageView) findViewById(R.id.wemeet_login_username_delete); //用户名的删除按钮
        clearPasswordButton = (ImageView) findViewById(R.id.wemeet_login_passowrd_delete); //密码的删除按钮
        showPasswordButton = (ImageView) findViewById(R.id.wemeet_login_passowrd_look); //查看密码
        // The version suffix is a fixed string here and is not read from the package.
        versionText.setText(getString(R.string.meet_app_name) + " v" + "1.2.0");

        accountAdapter = new AccountCursorAdapter(this);
        app = (WeMeetApplication) this.getApplication();
        currentUser = app.getCoreClient().getAccountDao().findLatestAccount();
        //如果 intent 传入了手机号，则填入帐号并清空密码
        telephoneExtra = this.getIntent().getStringExtra("com.lorvofen.wemeet.extra.telephone");
        // A phone number passed in the intent takes priority over the stored account and also
        // clears the password field.
        if (telephoneExtra != null) {
            usernameInput.setText(telephoneExtra);
            passwordInput.setText("");
        } else {
            if (currentUser != null) {
                // Runs before bindListeners, so setting the password text here does not trigger
                // the watcher that would reset savedPassword.
                prefillFromUser();
            }
        }
        // Sets the field icons and the login button from whatever text was just prefilled, because
        // no watcher was attached yet when the fields were filled.
        refreshLoginState();
        initImStatusListener();

        // Listeners are attached only after prefilling. Text set from now on goes through the
        // watchers.
        bindListeners();

        // Comes last because auto-login needs the views and the listeners in place.
        handleLoginIntent(getIntent());
    }
    //初始化账号信息
    public void refreshLoginState() {
        // Inputs of 6 or more characters get the second icon. For example, "12345" shows the first
        // icon and "123456" the second.
        if (usernameInput.getText().toString().length() >= 6) {
            usernameInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wowo_user_mobile_two, 0, 0, 0);
        } else {
            usernameInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wowo_user_mobile_one, 0, 0, 0);
        }

        // Unlike the text watchers, this enables login when either field has non-blank text. Only
        // both fields blank disables it.
        if (usernameInput.getText().toString().trim().length() == 0 && passwordInput.getText().toString().trim().length() == 0) {
            loginButton.setBackgroundResource(R.drawable.blue_press_btn);
            loginButton.setEnabled(false);
        } else {
            clearUsernameButton.setVisibility(View.VISIBLE);
            loginButton.setBackgroundResource(R.drawable.blue_btn_selector);
            loginButton.setEnabled(true);
        }
    }

    public void prefillFromUser() {
        // Requires currentUser to be non-null. Login type 1 shows the phone number; any other type
        // shows the display username.
        if (currentUser.getLoginType() == 1) {      //如果是手机登录
            usernameInput.setText(currentUser.getTelephone());
        } else {        //否则显示用户名
            usernameInput.setText(currentUser.getUsernameDisplay());
        }
        clearUsernameButton.setVisibility(View.VISIBLE);
        clearPasswordButton.setVisibility(View.VISIBLE);
        // The stored password is kept in savedPassword even when the field is cleared below. The
        // login click and validateInput then depend on its length.
        savedPassword = currentUser.getPassword();     //登录密码
        // The "wemeet.changepassword" action leaves the password field empty instead of showing
        // the stored value.
        if (this.getIntent().getAction() != null && this.getIntent().getAction().equals("wemeet.changepassword")) {
            passwordInput.setText("");     //登录密码
        } else {
            passwordInput.setText(savedPassword);     //登录密码
        }
        //点击清除按钮,清除password
        clearPasswordButton.setOnClickListener(new OnClickListener() {
            // This click handler is replaced by the one the password watcher sets once both fields
            // have text.
            public void onClick(View v) {
                passwordInput.setText("");
            }
        });
    }

    /**
     * Attaches every view listener. It must run after prefilling so the watchers don't clear
     * savedPassword during setup.
     */
    private void bindListeners() {
        //快速长按logo的次数
        logoView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                long nowTapTime = System.currentTimeMillis();
                // A press counts only if it comes within 2000 ms of the last one, so the first
                // press after a pause never counts. A gap of 2000 ms or more leaves the count
                // unchanged; it does not reset it.
                if (nowTapTime - lastTapTime < 2000)
                    secretTapCount++;
                lastTapTime = nowTapTime;
                // At 5 the count resets before the toast check below, so no toast shows on the
                // press that opens MenuActivity.
                if (secretTapCount >= 5) {
                    secretTapCount = 0;
                    Intent intent = new Intent(UserLoginActivity.this, MenuActivity.class);
                    startActivity(intent);
                }

                // Only counts 3 and 4 show the remaining-presses toast. At 3 it reads 2 and at 4
                // it reads 1.
                if (secretTapCount > 2 && secretTapCount < 5) {
                    CachedToast.showToastText(UserLoginActivity.this, "还有" + (5 - secretTapCount) + "次生效", Toast.LENGTH_SHORT).show();
                }
                // Returns false, so the long press is not consumed.
                return false;
            }
        });
        usernameInput.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Login and the username clear button are enabled only when both trimmed fields
                // are non-empty.
                if (usernameInput.getText().toString().trim().length() > 0 && passwordInput.getText().toString().trim().length() > 0) {
                    clearUsernameButton.setVisibility(View.VISIBLE);
                    loginButton.setBackgroundResource(R.drawable.blue_btn_selector);
                    loginButton.setEnabled(true);
                } else {
                    clearUsernameButton.setVisibility(View.INVISIBLE);
                    loginButton.setBackgroundResource(R.drawable.blue_press_btn);
                    loginButton.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Switches the username icon at the same 6-character threshold that
                // refreshLoginState uses.
                if (usernameInput.getText().toString().length() >= 6) {
                    usernameInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wowo_user_mobile_two, 0, 0, 0);
                } else {
                    usernameInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wowo_user_mobile_one, 0, 0, 0);
                }
            }
        });
        clearUsernameButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                usernameInput.setText("");
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit, including a programmatic setText, drops the stored password, so the
                // next login hashes the typed text.
                savedPassword = null;
                if (passwordInput.getText().toString().trim().length() > 0 && usernameInput.getText().toString().trim().length() > 0) {
                    loginButton.setBackgroundResource(R.drawable.blue_btn_selector);
                    loginButton.setEnabled(true);
                    clearPasswordButton.setVisibility(View.VISIBLE);
                    showPasswordButton.setVisibility(View.VISIBLE);
                    // Replaces the clear handler set in prefillFromUser with one that also moves
                    // focus back to the password field.
                    clearPasswordButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            passwordInput.setText("");
                            passwordInput.requestFocus();
                        }
                    });
                } else {
                    loginButton.setBackgroundResource(R.drawable.blue_press_btn);
                    loginButton.setEnabled(false);
                    clearPasswordButton.setVisibility(View.INVISIBLE);
                    showPasswordButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //文本长度大于等于6时切换密码图标
                if (passwordInput.getText().toString().length() >= 6) {
                    passwordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wowo_user_password_two, 0, 0, 0);
                } else {
                    passwordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wowo_user_password_one, 0, 0, 0);
                }
            }
        });
        //按住看密码
        showPasswordButton.setOnTouchListener(new OnTouchListener() {
            // Shows the password only while the button is held: ACTION_DOWN reveals it, and
            // ACTION_UP or ACTION_CANCEL masks it again.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //如果用户按住显示密码按钮时，显示密码
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showPasswordButton.setBackgroundResource(R.drawable.wemeet_login_password_press);
                }
                //如果用户松开显示密码按钮时，隐藏密码
                if (event.getAction() == MotionEvent.ACTION_UP ||event.getAction() == MotionEvent.ACTION_CANCEL) {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showPasswordButton.setBackgroundResource(R.drawable.wemeet_login_password_normal);
                }
                //将光标移到文本末尾
                passwordInput.setSelection(passwordInput.getText().toString().trim().length());
                // Returns true to consume every touch event, so the view receives the UP and
                // CANCEL events after the DOWN.
                return true;
            }
        });
        //忘记密码
        forgetPasswordView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(UserLoginActivity.this, ForgetPasswordActivity.class);
                startActivity(intent);
            }
        });

        loginButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Validation runs first; it can accept an empty password field when savedPassword
                // has 32 characters.
                if (validateInput()) {
                    // Without a network connection it only shows a toast and starts no task.
                    if (!NetUtils.isNetworkAvailable(UserLoginActivity.this)) {
                        CachedToast.showToastResId(UserLoginActivity.this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Cancels any login still running before a new one is started.
                    if (loginTask != null)
                        loginTask.cancel(true);

                    String pwd;
                    // With no 32-character saved value, the typed password is used. validateInput
                    // caps it at 16 characters, so in this branch it is always passed through
                    // CommonUtils.md5.
                    if (savedPassword == null || savedPassword.length() != 32) {
                        pwd = passwordInput.getText().toString().trim();
                        if(pwd.length() < 32){
                            pwd = CommonUtils.md5(pwd);//md5加密
                        }
                        Logger.logInfo("-->use user password");
                    } else {
                        pwd = savedPassword;
                        Logger.logInfo("-->use save password");
                    }
                    // The account is sent trimmed. The password sent is the one stored on the user
                    // after a successful login.
                    loginTask = new LoginTask(UserLoginActivity.this);
                    loginTask.execute(new Request().addParam("account", usernameInput.getText().toString().trim())
                            .addParam("password", pwd));
                }
            }
        });
        registerButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(UserLoginActivity.this, RegisterTelephoneAvtivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Always returns an AccountCursorLoader, whatever the id and args.
        return new AccountCursorLoader(this);
    }

    public void updateAccountCursor(Loader<Cursor> loader, Cursor c) {
        if (c != null) {
            // A null cursor is ignored. changeCursor closes the cursor it replaces.
            accountAdapter.changeCursor(c);
        }
    }

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        // Casts the untyped loader data to a Cursor before handing it on.
        updateAccountCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        // swapCursor detaches the cursor without closing it, because the loader still owns it on
        // reset.
        accountAdapter.swapCursor(null);
    }

    /**
     * 登陆校验
     */
    private boolean validateInput() {
        // An account that is blank after trimming fails first and moves focus to the username
        // field.
        if (usernameInput.getText().toString().trim().equals("")) {
            CachedToast.showToastText(UserLoginActivity.this, getString(R.string.meet_account_empty), Toast.LENGTH_SHORT).show();
            usernameInput.requestFocus();
            return false;
        }

        // Password rules apply only when no 32-character saved value exists.
        if (savedPassword == null || savedPassword.length() != 32) {
            if (passwordInput.getText().toString().trim().equals("")) {
                CachedToast.showToastText(UserLoginActivity.this, getString(R.string.meet_password_empty), Toast.LENGTH_SHORT).show();
                passwordInput.requestFocus();
                return false;
            } else if (passwordInput.getText().toString().trim().length() < 6 || passwordInput.getText().toString().trim().length() > 16){
                // Lengths outside 6 to 16 after trimming fail. For example, "abc12" with 5
                // characters fails here.
                CachedToast.showToastText(UserLoginActivity.this, getString(R.string.meet_password_error), Toast.LENGTH_SHORT).show();
                passwordInput.requestFocus();
                return false;
            } else{
                // Only letters, digits and underscore are accepted. "abc-123" passes the length
                // check but fails here.
                Pattern p = Pattern.compile("^[a-zA-Z0-9_]{6,16}$");//正则表达式
                Matcher m =p.matcher(passwordInput.getText().toString().trim());
                if (!m.matches()){
                    CachedToast.showToastText(UserLoginActivity.this, getString(R.string.meet_password_tips), Toast.LENGTH_SHORT).show();
                    passwordInput.requestFocus();
                    return false;
                }
            }
        }


        return true;
    }

    /**
     * Runs one login. sendRequest blocks until the IM service reports ONLINE, the service is lost,
     * or 30 seconds pass. onResponse then shows an error or opens the main screen.
     */
    private class LoginTask extends RequestDialogTask {

        /**
         * imOnline and serviceLost are the two exit conditions of the wait in sendRequest. Both
         * are written under stateLock and followed by notify.
         */
        private boolean imOnline = false;   //IM是否在线
        private boolean serviceLost = false;    //IM服务是否丢失
        private Object stateLock = new Object();    //IM状态锁

        public LoginTask(Context context) {
            // Shows the loading message as soon as the task starts.
            super(context);
            setMessage(getString(R.string.meet_login_loading));
            setShowOnStart(true);   //设置 加载方式
        }

        /**
         * 只有服务丢了才会执行此句代码
         */
        public void initDialog() {
            // Marks the service as lost and wakes the waiting sendRequest. It is called on service
            // disconnect, on a disconnected IM state and on interruption.
            synchronized (stateLock) {
                serviceLost = true;
                stateLock.notify();
            }
        }

        /**
         * 只有IM在线时才执行
         */
        public void setImOnline(boolean online) {
            // Also sets the activity-wide imReady, which changes how later status callbacks and
            // disconnects are handled.
            synchronized (stateLock) {
                imOnline = online;
                imReady = online;
                stateLock.notify();
            }
        }

        @Override
        protected Response sendRequest(Request request) {
            UserApi api = new UserApi(UserLoginActivity.this);

            User user = null;

            boolean isNeedFacehubLogin = false;

            // Auto-login reuses the user already held by the application and forces its code to 0
            // instead of calling the login API.
            if (autoLogin && app.getLoginUser() != null) {
                user = app.getLoginUser();
                user.setCode(0);
            } else {
                // Login through the user API; isNeedFacehubLogin is set because the SDK session
                // must be started for the fresh login.
                user = api.login(request.getStringParam("account"), request.getStringParam("password"));
                isNeedFacehubLogin = true;
            }

            // All later steps run only for code 0. Any other code from the API is returned
            // unchanged.
            if (user != null && user.getCode() == 0) {
                // A cached FacehubAuth for this uid avoids a remote fetch. Without one, the fetch
                // is tried, and a failed fetch turns the result into code -2009.
                FacehubAuth facehubAuth = FacehubAuthProvider.getCachedAuth(app, user.getUid());

                if (facehubAuth == null) {
                    FacehubAuth fromRemote = new FacehubAuthProvider(app).fetchAuth(user.getUid(), user.getToken());
                    if (fromRemote != null) {
                        user.setFacehubAuth(fromRemote);
                    } else {
                        user.setCode(-2009);
                    }
                    // Also set for a freshly fetched auth, so onResponse starts the FacehubApi
                    // session with the new credentials.
                    isNeedFacehubLogin = true;
                } else {
                    user.setFacehubAuth(facehubAuth);
                }

                if (user.getCode() == 0) {
                    // Login type 1 is used when the stored phone number equals the account
                    // entered, and type 2 otherwise. prefillFromUser reads this on the next visit.
                    if (user.getTelephone().equals(request.getStringParam("account"))) {
                        user.setLoginType(1);
                    } else {
                        user.setLoginType(2);
                    }
                    user.setLogin_status(1);
                    // Stores the password value that was sent, so a later auto-fill passes it
                    // through savedPassword.
                    user.setPassword(request.getStringParam("password"));
                    //拉取省市区信息
                    if (user.getDistrictId() > 0) {
                        // Province and city are filled from the district DAO only for a positive
                        // district id and only when a pair is found.
                        Map<String, String> pair = app.getCoreClient().getDistrictDao().getProvinceAndCity(user.getDistrictId());
                        if (pair != null) {
                            user.setProvince(pair.get("province"));
                            user.setCity(pair.get("city"));
                        }
                    }
                    // When app.login returns false, the result becomes code -50008 and the IM
                    // service is not bound.
                    if (app.login(user)) {
                        // Pending messages of this uid are marked failed before the IM connection
                        // starts.
                        app.getCoreClient().getMessageDao().markPendingMessagesFailed(user.getUid());
                        bindImService();
                        // Deadline for the IM wait. For example, a start at t=1000 ms gives a
                        // deadline at 31000 ms, and each wake-up waits only for the time still
                        // left.
                        long loginDeadline = System.currentTimeMillis() + 30000;
                        // The flags are checked before each wait, so a signal that arrives before
                        // the first wait still ends the loop at once.
                        while (!imOnline && !serviceLost) {
                            long remaining = loginDeadline - System.currentTimeMillis();
                            if (remaining <= 0) {
                                break;
                            }
                            try {
                                synchronized (stateLock) {
                                    // Wakes on notify from setImOnline or initDialog, or when the
                                    // remaining time runs out.
                                    stateLock.wait(remaining);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                // On interruption the user is logged out and the service is
                                // unbound and stopped. initDialog sets serviceLost, so the loop
                                // ends on its next check.
                                app.markLoggedOut();
                                initDialog();
                                if (imConnection != null) {
                                    try {
                                        UserLoginActivity.this.unbindService(imConnection);
                                        stopService(coreServiceIntent);
                                    } catch (IllegalArgumentException e1) {
                                        Log.e("WeMeetUserLoginActivity", "Service wasn't bound!");
                                    }
                                }
                            }
                        }
                        // A timeout, a lost service or an interruption all end with code -90001,
                        // which onResponse shows as a network error.
                        if (serviceLost || !imOnline) {
                            user.setCode(-90001);

                        }

                        // The QiniuConfigHolder config is refreshed only when the whole login, IM
                        // included, succeeded.
                        if (user.getCode() == 0) {   //表示登录成功了
                            //刷新七牛配置
                            QiniuConfigHolder.getInstance().refreshConfig(app);
                        }


                    } else {
                        user.setCode(-50008);
                    }
                }
            }

            // The response always carries the user, which may be null, and the flag, including on
            // failure.
            Response response = new Response.Builder().getResponse();
            response.addParam("user", user);
            response.addParam("isNeedFacehubLogin", isNeedFacehubLogin);
            return response;
        }

        @Override
        protected void onPostExecute(Object response) {
            // Routes the result to onResponse.
            onResponse((Response) response);
        }

        @Override
        protected void onResponse(Response response) {
            // Cleared first, so the next login by intent or click calls the API again.
            autoLogin = false;
            final User user = (User) response.getObjectParam("user");
            boolean isNeedFacehubLogin = response.getBooleanParam("isNeedFacehubLogin");
            //登录失败时先交给父类处理
            if (user == null || user.getCode() != 0) {
                // On failure or a null user, the parent handles the response first; the branches
                // below then show the specific toast.
                super.onResponse(response);
            }
            if (user != null) {
                if (user.getCode() == 0) {     //登录成功
                    if (isNeedFacehubLogin) {
                        // The FacehubApi session is started only when the credentials are new. The
                        // uid and token are saved per user only in the success callback, and
                        // errors are only logged.
                        FacehubApi.getApi().login(user.getFacehubAuth().getFacehubUid(),
                                user.getFacehubAuth().getFacehubToken(),
                                new ResultHandlerInterface() {   //处理回调结果
                                    @Override
                                    public void onResponse(Object result) {
                                        app.saveFacehubUid(user.getFacehubAuth().getFacehubUid(), user.getUid());
                                        app.saveFacehubToken(user.getFacehubAuth().getFacehubToken(), user.getUid());
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        Logger.logInfo("-------------facehub exception:" + e.getMessage());
                                    }
                                }, new ProgressInterface() {
                                    @Override
                                    public void onProgress(double progress) {

                                    }
                                });
                    }
                    // 登录成功后跳转到主界面
                    super.onResponse(response);
                    // Follows super.onResponse. This runs only on code 0.
                    startMainActivity();
                } else if (user.getCode() == -2003) {
                    // Each failure code maps to its own string resource and moves focus to the
                    // field most likely at fault. Unlisted codes get the generic login error.
                    CachedToast.showToastText(UserLoginActivity.this, getString(R.string.meet_account_not_exit), Toast.LENGTH_SHORT).show();
                    usernameInput.requestFocus();
                } else if (user.getCode() == -50004) {
                    CachedToast.showToastText(UserLoginActivity.this, getString(R.string.meet_account_error), Toast.LENGTH_SHORT).show();
                    passwordInput.requestFocus();
                } else if (user.getCode() == -2004) {
                    CachedToast.showToastText(UserLoginActivity.this, getString(R.string.meet_password_error), Toast.LENGTH_SHORT).show();
                    passwordInput.requestFocus();
                } else if (user.getCode() == -50008) {
                    CachedToast.showToastText(UserLoginActivity.this, getString(R.string.meet_net_error), Toast.LENGTH_SHORT).show();
                    usernameInput.requestFocus();
                } else if (user.getCode() == -90001) {
                    CachedToast.showToastText(UserLoginActivity.this, getString(R.string.meet_net_error), Toast.LENGTH_SHORT).show();
                    usernameInput.requestFocus();
                } else {
                    CachedToast.showToastText(UserLoginActivity.this, getString(R.string.meet_system_login_error), Toast.LENGTH_SHORT).show();
                }
            } else {
                CachedToast.showToastText(UserLoginActivity.this, getString(R.string.meet_system_login_error), Toast.LENGTH_SHORT).show();
            }
        }

        private void startMainActivity() {
            // Post-login work runs in its own task. This activity is finished right after, so that
            // task does not depend on it staying visible.
            new PostLoginTask(UserLoginActivity.this).execute(new Request[0]);
            Intent intent = null;

            SharedPreferences share = getSharedPreferences("app_experience_", MODE_PRIVATE);
            // Read with a default of true, but both branches open MainActivity.
            boolean isFirstIn = share.getBoolean("isFirstIn", true);

            if (isFirstIn) {
                intent = new Intent(UserLoginActivity.this, MainActivity.class);
            } else {
                intent = new Intent(UserLoginActivity.this, MainActivity.class);
            }

            // CLEAR_TOP drops any activities above an existing MainActivity in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Closes FirstInstallActivity through the application's activity stack, then this
            // activity, so Back from the main screen does not return to login.
            app.getActivityStack().finishActivity(FirstInstallActivity.class);
            UserLoginActivity.this.finish();
        }
    }

    /**
     * 登陆成功后的异步加载
     */
    public class PostLoginTask extends RequestDialogTask {

        public PostLoginTask(Context context) {
            super(context);
        }

        @Override
        protected Response createEmptyResponse() {
            // Runs the push registration inside createEmptyResponse, before the parent builds the
            // empty response.
            UserApi client = new UserApi(UserLoginActivity.this);

            String qrcontent = WeMeetApplication.getQrContent();
            // Registers push only when the application holds non-empty QR content. It relies on
            // app.getLoginUser() returning the user stored by app.login.
            if (qrcontent != null && !"".equals(qrcontent)) {
                String userid = String.valueOf(app.getLoginUser().getUid());
                client.registerPush(userid, qrcontent);
            }

            return super.createEmptyResponse();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Routes the result to the parent's onResponse; no extra handling happens here.
            onResponse((Response) result);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
        }
    }


    private void bindImService() {
        // The intent is kept in coreServiceIntent so the same intent can be passed to stopService
        // later.
        coreServiceIntent = new Intent(UserLoginActivity.this, WeMeetCoreService.class);
        coreServiceIntent.setAction("com.lorvofen.wemeet.service.msg");
        imConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Logger.logInfoTag("WeMeetUserLoginActivity", "called UserLoginActivity onServiceConnected()");
                // Wraps the binder in a RosterAdapter and registers the status listener before
                // connect, so no state change is missed.
                imClient = new RosterAdapter(MessageService.Stub.asInterface(binder));
                imClient.registerCallback(imStatusListener);
                // 已登录上
                if (imClient.getConnectionState() == ConnectionStateConstants.ONLINE) {
                    // When the service is already ONLINE, rooms are requested at once. connect is
                    // called in both cases.
                    imClient.requestRooms();
                }
                imClient.connect();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.logInfoTag("WeMeetUserLoginActivity", "called onServiceDisconnected() -->" + imReady);
                // A disconnect ends the wait only while the IM is not ready. After imReady is set,
                // it is ignored.
                if (loginTask != null && !imReady) {
                    loginTask.initDialog();
                }
            }

        };
        // BIND_AUTO_CREATE starts the service if needed. onServiceConnected runs asynchronously
        // after this returns.
        bindService(coreServiceIntent, imConnection, Context.BIND_AUTO_CREATE);
    }

    private void initImStatusListener() {
        // Receives the IM connection state from the service as an index and turns it into signals
        // for the running LoginTask.
        imStatusListener = new MessageServiceCallback.Stub() {
            @Override
            public void onRefresh() throws RemoteException {
            }

            @Override
            public void onCountChanged(final int index) throws RemoteException {
                // Posts to mainHandler so the state handling runs on the handler's thread, not on
                // the binder callback thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The index is used as an ordinal into ConnectionStateConstants.values(),
                        // so it must lie within that array.
                        ConnectionStateConstants connectionState = ConnectionStateConstants.values()[index];
                        Logger.logInfoTag("WeMeetUserLoginActivity", "IM Service Status-->" + connectionState + "-->" + imReady);
                        // Before the IM is ready, ONLINE signals success, and DISCONNECTED or
                        // either RECONNECT state ends the login as lost. All other states are
                        // ignored.
                        if (imReady == false) {
                            if (loginTask != null && connectionState == ConnectionStateConstants.ONLINE) {
                                loginTask.setImOnline(true);
                            } else if (connectionState == ConnectionStateConstants.DISCONNECTED || connectionState == ConnectionStateConstants.RECONNECT_DELAYED || connectionState == ConnectionStateConstants.RECONNECT_NETWORK) {
                                try {
                                    // Unbinds and stops the service. A connection that is no
                                    // longer bound throws IllegalArgumentException, which is only
                                    // logged.
                                    UserLoginActivity.this.unbindService(imConnection);
                                    stopService(coreServiceIntent);
                                } catch (IllegalArgumentException e) {
                                    Log.e("WeMeetUserLoginActivity", "Service wasn't bound!");
                                }
                                // Cleared so onPause does not try to unbind this connection again.
                                imConnection = null;
                                loginTask.initDialog();
                            }
                        } else {
                            // Once ready, any reported state counts as online for the current
                            // task.
                            if (loginTask != null)
                                loginTask.setImOnline(true);
                        }
                    }
                });
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinds when leaving the screen. An IllegalArgumentException from a connection already
        // unbound is only logged.
        if (imConnection != null) {
            try {
                unbindService(imConnection);
            } catch (IllegalArgumentException e) {
                Logger.logInfoTag("WeMeetUserLoginActivity", "Service wasn't bound!");
            }
        }
        // Cancels any running login when the activity pauses.
        if(loginTask != null)
            loginTask.cancel(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An activity that is already running handles auto-login intents here as well as in
        // onCreate.
        handleLoginIntent(intent);
    }

    private void handleLoginIntent(Intent intent) {
        // Intents with no action leave autoLogin unchanged. Any other action besides
        // "wemeet.autologin" sets it to false.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        autoLogin = intent.getAction().equals("wemeet.autologin");
        if (autoLogin) {
            if (loginTask != null) {
                // Replaces any login still running with a new task.
                loginTask.cancel(true);
            }
            loginTask = new LoginTask(UserLoginActivity.this);
            if (usernameInput != null) {
                // Null checks cover a call before the views exist. In onCreate this runs after
                // findViewById, so they are set.
                usernameInput.setText(intent.getStringExtra("telephone"));
            }
            savedPassword = intent.getStringExtra("password");
            if (passwordInput != null) {
                // This setText runs the password watcher, which resets savedPassword to null. The
                // request below reads the extra directly and is not affected.
                passwordInput.setText(savedPassword);
            }
            // The phone and password extras are sent exactly as received, without trimming or
            // hashing.
            loginTask.execute(new Request().addParam("account", intent.getStringExtra("telephone"))
                            .addParam("password", intent.getStringExtra("password"))
            );
        }
    }


    /**
     * 已登录过系统的帐号列表适配器
     */
    private class AccountCursorAdapter extends CursorAdapter {

        private Context context;

        public AccountCursorAdapter(Context context) {
            // Starts with no cursor. onLoadFinished supplies one through changeCursor.
            super(context, null);
            this.context = context;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Relies on the ViewHolder that newView stored as the tag of every row.
            ViewHolder holder = (ViewHolder) view.getTag();
            // RosterDao.readFriend reads the cursor's current row into a User for the avatar and
            // nickname.
            User friend = RosterDao.readFriend(cursor);

            ImageDisplayHelper.displaySampledUserHead(UserLoginActivity.this, friend.getAvatarUrl(app), holder.avatarView);

            holder.nicknameView.setText(friend.getNickname());
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            ViewHolder holder = new ViewHolder();
            // Inflates with no parent, so the layout params of the row root come from the list,
            // not from the layout.
            View view = LayoutInflater.from(context).inflate(R.layout.meet_activity_friends_item, null);
            holder.nicknameView = (TextView) view.findViewById(R.id.wowo_nickname);
            holder.avatarView = (ImageView) view.findViewById(R.id.ab_friend_background);
            view.setTag(holder);

            return view;
        }
    }

    /**
     * Caches the two row views so bindView avoids repeated findViewById calls.
     */
    private static class ViewHolder {
        TextView nicknameView;
        ImageView avatarView;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back always returns false here, so the key is not passed on to the parent.
        if (keyCode == KeyEvent.KEYCODE_BACK) {     //KEYCODE_BACK      返回键
            // With no stored account this screen only finishes. With one, the whole app exits.
            User user = app.getCoreClient().getAccountDao().findLatestAccount();
            if (user == null) {
                finish();
            } else {
                app.exitApp();
            }

        } else {
            // All other keys are handled by the parent.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
