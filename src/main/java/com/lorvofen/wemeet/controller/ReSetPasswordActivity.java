/*
 * Lets the user set a new password for an account identified by the telephone number and
 * verification code read from the launching intent. onCreate hands this activity to the listeners
 * on the submit button and the back view. isPasswordValid is the input check available to those
 * listeners. The Back key opens a confirmation dialog, and any pending requestTask is cancelled
 * when the activity pauses.
 */
package com.lorvofen.wemeet.controller;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.widget.ToastUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReSetPasswordActivity extends AbstractActivity
{
	EditText passwordInput;
	private Button submitButton;
	static Handler handler5 = new Handler();
	RequestTask requestTask;
	String telephone;
	String verifyCode;
	private TextView backView;

	/**
	 * Empty input returns false without any toast. A length outside 6 to 16, or any character
	 * other than a letter, digit or underscore, shows the same tip. For example, "abc_12" passes,
	 * while "abc-123" has the right length but fails the pattern.
	 */
	final boolean isPasswordValid() 
	{
		boolean result = false;

		if (!passwordInput.getText().toString().equals("")) 
		{
			if (passwordInput.getText().toString().length() < 6 || passwordInput.getText().toString().length() > 16) 
			{
				ToastUtils.makeText(this, getString(R.string.wowo_passwor_set_tip), Toast.LENGTH_SHORT).show();
			} else 
			{
				Pattern pattern = Pattern.compile("^[a-zA-Z0-9_]{6,16}$");
				Matcher matcher = pattern.matcher(passwordInput.getText().toString());
				if (!matcher.matches())
					ToastUtils.makeText(this, getString(R.string.wowo_passwor_set_tip), Toast.LENGTH_SHORT).show();
				else
					result = true;
			}
		} 

		return result;
	}

	public void setSubmitListener()
	{
		submitButton.setOnClickListener(new SubmitClickListener(this));
	}

	public void showBackDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Listeners follow the labels: the sure text is on the negative button and cancel is on
		// the positive one.
		builder.setNegativeButton(getString(R.string.wowo_dialog_sure), new BackDialogSureListener(this));
		builder.setPositiveButton(getString(R.string.wowo_reg_cancel), new BackDialogCancelListener(this));
		builder.setMessage(R.string.wowo_dialog_reset_password_back);
		builder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		setContentView(R.layout.activity_resetpassword);
		super.onCreate(savedInstanceState);      

		submitButton = (Button)findViewById(R.id.meet_sure);
		passwordInput = (EditText)findViewById(R.id.first_password);
		backView = (TextView)findViewById(R.id.wowo_about_back);

		setTitleText(getString(R.string.wowo_reset_password));

		telephone = getIntent().getStringExtra("com.lorvofen.wemeet.extra.reg_telephone");
		verifyCode = getIntent().getStringExtra("com.lorvofen.wemeet.extra.reg_vcode");

		setSubmitListener();

		backView.setOnClickListener(new BackClickListener(this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode) 
		{
		case KeyEvent.KEYCODE_BACK: 
			showBackDialog();
			return true;
		default:
			break;
		}
		// The back key is consumed once the dialog is shown; other keys reach the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();

		// requestTask stays null until a request has been started, so a pause before then has
		// nothing to cancel.
		if (requestTask != null)
			requestTask.cancel(true);
	} 
}
