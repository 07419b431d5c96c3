/*
 * Login screen that prefills the account and password, either from a telephone extra or from the
 * stored current user, and enables the login button only while the account text is non-blank. An
 * intent with the "wemeet.autologin" action, whether delivered at creation or through onNewIntent,
 * starts a LoginTask straight from the intent's telephone and password extras. A message service
 * can be bound through bindMessageService, and onPause unbinds it and cancels the auto-login task.
 * The account list comes from an AccountLoader whose cursor feeds an AccountAdapter.
 */
package com.lorvofen.wemeet.controller;

import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.ForwardHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.im.MessageCallback;
import com.lorvofen.wemeet.core.entity.account.User;
import com.lorvofen.wemeet.core.entity.net.Request;
import com.lorvofen.wemeet.core.service.WeMeetMsgService;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.widget.ToastUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserLoginActivity  extends AbstractFragmentActivity implements
LoaderManager.LoaderCallbacks
{
	boolean loginEnabled = false;
	EditText accountInput;
	EditText passwordInput;
	Button loginButton;
	boolean isAutoLogin = false;
	private TextView regButton;
	static Handler handler6 = new Handler();
	LoginTask autoLoginTask;
	/**
	 * Set by fillSavedAccount and by an auto-login intent. Its value decides whether validateInput
	 * checks the typed password.
	 */
	String savedPassword;
	ImageView clearAccountButton; 
	ImageView clearPasswordButton; 
	private TextView versionView;
	private TextView forgetPasswordView;
	ImageView togglePasswordButton; 

	ServiceConnection serviceConnection;
	Intent serviceIntent;

	MessageCallback callback;
	// 当前登录的用户
	private User currentUser;
	ForwardHelper appHelper;

	/**
	 * Only an action exactly equal to "wemeet.autologin" triggers a login. Any other action sets
	 * isAutoLogin to false, and a null intent or action leaves it unchanged.
	 */
	private void loginFromIntent(Intent intent) 
	{
		if (intent != null && intent.getAction() != null) 
		{
			isAutoLogin = intent.getAction().equals("wemeet.autologin");
			if (isAutoLogin) 
			{
				// Cancelling the earlier task means a repeated autologin intent leaves only the
				// newest task tracked.
				if (autoLoginTask != null)
					autoLoginTask.cancel(true);
				autoLoginTask = new LoginTask(this,this);
				if (accountInput != null)
					accountInput.setText(intent.getStringExtra("telephone"));
				savedPassword = intent.getStringExtra("password");
				if (passwordInput != null)
					passwordInput.setText(savedPassword);
				// The request takes the account and password from the intent extras, not from the
				// text fields.
				autoLoginTask.execute(new Request[] {
						new Request()
						.addParam("account",
								intent.getStringExtra("telephone"))
								.addParam("password",
										intent.getStringExtra("password"))
				});
			}
		}
	}

	private void bindListeners() 
	{
		accountInput.addTextChangedListener(new AccountTextWatcher(this));

		clearAccountButton.setOnClickListener(new ClearAccountClickListener(this));

		passwordInput.addTextChangedListener(new PasswordTextWatcher(this));

		togglePasswordButton.setOnTouchListener(new TogglePasswordTouchListener(this));

		forgetPasswordView.setOnClickListener(new ForgetPasswordClickListener(this));

		loginButton.setOnClickListener(new LoginClickListener(this));

		regButton.setOnClickListener(new RegisterClickListener(this));
	}

	/**
	 * Stops at the first problem, showing a toast and focusing the faulty field. For example, with
	 * savedPassword null, any non-blank account passes whatever the password field holds. With a
	 * 32-character savedPassword and the typed password "abc", the length check fails.
	 */
	final boolean validateInput() 
	{
		boolean result = true;
		if (accountInput.getText().toString().trim().equals("")) 
		{
			ToastUtils.makeText(this, getString(R.string.wowo_account_empty),
					Toast.LENGTH_SHORT).show();
			accountInput.requestFocus();
			result = false;
		} 
		else 
		{
			// 仅当保存的密码为 32 位时校验输入的密码
			if (savedPassword != null && savedPassword.length() == 32) 
			{
				if (passwordInput.getText().toString().trim().equals(""))
				{
					ToastUtils.makeText(this, getString(R.string.wowo_password_empty),
							Toast.LENGTH_SHORT).show();
					passwordInput.requestFocus();
					result = false;
				} 
				else 
				{
					// Length is measured on trimmed text, so "  abc123  " counts as 6 characters
					// and then matches the pattern.
					if (passwordInput.getText().toString().trim().length() < 6
							|| passwordInput.getText().toString().trim()
							.length() > 16) 
					{

						ToastUtils.makeText(this, getString(R.string.wowo_password_error),
								Toast.LENGTH_SHORT).show();
						passwordInput.requestFocus();
						result = false;
					} 
					else 
					{
						Pattern pattern = Pattern
								.compile("^[a-zA-Z0-9_]{6,16}$");
						Matcher matcher = pattern.matcher(passwordInput
								.getText().toString().trim());
						if (!matcher.matches())
						{
							ToastUtils.makeText(this, getString(R.string.wowo_password_tips),
									Toast.LENGTH_SHORT).show();
							passwordInput.requestFocus();
							result = false;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * BIND_AUTO_CREATE creates the service if it is not running. serviceConnection is kept so that
	 * onPause can unbind it.
	 */
	final void bindMessageService() 
	{
		serviceIntent = new Intent(this, WeMeetMsgService.class);
		serviceIntent.setAction("com.lorvofen.wemeet.messageservice");

		serviceConnection = new MessageServiceConnection(this);

		bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	private void initCallback() 
	{
		callback = new LoginMessageCallback(this);
	}

	/**
	 * The icon depends on the raw length, while the button state depends on the trimmed length.
	 * For example, three spaces give the short-account icon and a disabled button, and "1380013"
	 * gives the long icon and an enabled button. This method only ever shows the clear-account
	 * button; it never hides it.
	 */
	public void refreshLoginButton() 
	{

		if (accountInput.getText().toString().length() >= 6) 
		{
			accountInput.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.wowo_user_mobile_two, 0, 0, 0);
		} 
		else 
		{
			accountInput.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.wowo_user_mobile_one, 0, 0, 0);
		}

		if (accountInput.getText().toString().trim().length() == 0) 
		{
			loginButton
			.setBackgroundResource(R.drawable.wemeet_button_login_enable);
			loginButton.setEnabled(false);
		} 
		else 
		{
			clearAccountButton.setVisibility(View.VISIBLE);

			loginButton
			.setBackgroundResource(R.drawable.yellow_btn_selector);
			loginButton.setEnabled(true);
		}
	}

	private AccountAdapter cursorAdapter;

	/**
	 * A null cursor is ignored, so the adapter keeps its previous cursor.
	 */
	public void onCursorLoaded(Loader loader,
			Cursor cursor) 
	{

		if (cursor != null) 
			cursorAdapter.changeCursor(cursor);
	}

	/**
	 * Requires a non-null currentUser, and onCreate only calls it in that case. Login type 1 fills
	 * the telephone; any other type fills the username.
	 */
	public void fillSavedAccount() 
	{	

		if (currentUser.getLoginType() == 1)
			accountInput.setText(currentUser.getTelephone());
		else 
			accountInput.setText(currentUser.getUsername());

		clearAccountButton.setVisibility(View.VISIBLE);
		clearPasswordButton.setVisibility(View.VISIBLE);
		savedPassword = currentUser.getPassword();

		// With the "wemeet.changepassword" action the field is cleared, yet savedPassword still
		// holds the stored value and still steers validateInput.
		if (getIntent().getAction() != null
				&& getIntent().getAction().equals("wemeet.changepassword")) 
		{
			passwordInput.setText("");
		} 
		else 
		{
			passwordInput.setText(savedPassword);
		}

		clearPasswordButton.setOnClickListener(new ClearPasswordClickListener(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_login);

		versionView = (TextView) findViewById(R.id.wemeet_app_version);
		accountInput = (EditText) findViewById(R.id.wemeet_username);
		passwordInput = (EditText) findViewById(R.id.wemeet_password);
		loginButton = (Button) findViewById(R.id.login_button);
		regButton = (TextView) findViewById(R.id.reg_button);
		forgetPasswordView = (TextView) findViewById(R.id.forget_password);
		clearAccountButton = (ImageView) findViewById(R.id.wemeet_login_username_delete);
		clearPasswordButton = (ImageView) findViewById(R.id.wemeet_login_passowrd_delete);
		togglePasswordButton = (ImageView) findViewById(R.id.wemeet_login_passowrd_look);
		versionView.setText(new StringBuilder(getString(R.string.meet_app_name)).append("V").append("0.3.0").toString());
		cursorAdapter = new AccountAdapter(this,this);
		application = (WeMeetApplication) getApplication();
		currentUser = application.getDataManager().getUserManager().getCurrentUser();
		telephoneExtra = getIntent().getStringExtra("com.lorvofen.wemeet.extra.telephone");
		// A telephone extra takes precedence over the stored user. The password field is emptied,
		// and savedPassword stays null.
		if (telephoneExtra != null)
		{
			accountInput.setText(telephoneExtra);
			passwordInput.setText("");
		} 
		else if (currentUser != null)
			fillSavedAccount();
		// Runs after prefilling so the button state matches the fields. Listeners are bound
		// afterwards, so the prefill never reaches the text watchers, but a later auto-login
		// setText does.
		refreshLoginButton();
		initCallback();
		bindListeners();


		//应用自启动
		loginFromIntent(getIntent());
	}

	private String telephoneExtra;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = false;

		// Back asks the application to exit and returns false, reporting the key as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			application.exitApplication();
		} 
		else 
		{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		loginFromIntent(intent);
	}
	@Override
	protected void onPause() {
		super.onPause();

		// serviceConnection stays set after unbinding, so a later pause unbinds it again. The
		// IllegalArgumentException thrown for a connection that is not bound is logged instead of
		// propagating.
		if (serviceConnection != null) {
			try {
				unbindService(serviceConnection);
			} catch (IllegalArgumentException e) {
				Logger.debug("WoWoHome.UserLoginActivity", "Service wasn't bound!");
			}
		}

		if (autoLoginTask != null)
			autoLoginTask.cancel(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) 
	{
		return new AccountLoader(this);
	}

	@Override
	public void onLoadFinished(Loader loader,
			Object data) {
		onCursorLoaded((Loader) loader, (Cursor) data);

	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Passing null detaches the cursor when the loader is reset.
		cursorAdapter.swapCursor(null);
	}
}
