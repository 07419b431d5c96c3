/*
 * Lets a user request and enter an SMS verification code to reset a password. onCreate binds the
 * views, shows the 60-second countdown label and creates the SMS receiver, then gives each view a
 * listener object that holds this activity. The receiver is registered in onResume and
 * unregistered in onPause, where any started code and verify tasks are also cancelled. The three
 * check methods only read the input fields and report each failure with a toast.
 */
package com.lorvofen.wemeet.controller;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.widget.ToastUtils;

import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgetPasswordActivity extends AbstractActivity {
	
	private TextView nextButton;
	static Handler handler4 = new Handler();
	private ForgetPasswordActivity$SmsReciver smsReceiver;

	// 获取验证码
	TextView getCodeButton;
	// 重新获取
	TextView getCodeAgainButton;
	EditText phoneInput;
	// 手机清除按钮
	ImageView clearPhoneButton;
	TextView countdownText;
	EditText codeInput;
	Timer countdownTimer;
	/**
	 * Seconds shown in countdownText, displayed as "60''" at start.
	 */
	int countdownSeconds = 60;
	boolean isCountingDown = false;
	boolean isCodeSent = false;
	VerifyCodeTask verifyTask;
	GetCodeTask codeTask;
	
	/**
	 * Empty input gets the "enter four" toast. Otherwise the text must be exactly four digits, so
	 * "0427" passes while "427" or "a427" gets the error toast.
	 */
	final boolean isCodeValid(){
		if ((codeInput.getText().toString()).equals("")) {
			ToastUtils.makeText(
					this,
					getString(R.string.wowo_system_pleasefour),
					Toast.LENGTH_SHORT).show();
			return false;
		}else if(!Pattern.compile("^\\d{4}$").matcher(codeInput.getText().toString()).matches()){
			ToastUtils.makeText(this,getString(R.string.wowo_verify_error),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * An empty field gets its own toast and returns false. Otherwise matches() needs the whole
	 * text to be a 1 followed by ten digits. "13800138000" passes, while "1380013800" shows the
	 * length toast, then the format toast, and returns false.
	 */
	final boolean isPhoneValid(){
		if ((phoneInput.getText().toString()).equals("")) {
			ToastUtils.makeText(
					this,
					getString(R.string.wowo_telephone_null),
					Toast.LENGTH_SHORT).show();
			return false;
		} else {

			Matcher matcher = Pattern.compile("^1\\d{10}").matcher(
					phoneInput.getText().toString());
			if (phoneInput.getText().toString().length() < 11) {
				ToastUtils.makeText(
						this,
						getString(R.string.wowo_reg_telephone_length),
						Toast.LENGTH_SHORT).show();
			}
			if (!matcher.matches()) {
				ToastUtils.makeText(
						this,
						getString(R.string.wowo_reg_telephone_error),
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Unlike isPhoneValid, there is no empty-text branch. Any length other than 11, longer as well
	 * as shorter, shows the length toast, and the return value comes from the format match alone.
	 */
	final boolean isPhoneFormatValid(){
		Matcher matcher = Pattern.compile("^1\\d{10}").matcher(
				phoneInput.getText().toString());
		if (phoneInput.getText().toString().length() != 11) {
			ToastUtils.makeText(
					this,
					getString(R.string.wowo_reg_telephone_length),
					Toast.LENGTH_SHORT).show();
		}
		if (!matcher.matches()) {
			ToastUtils.makeText(
					this,
					getString(R.string.wowo_reg_telephone_error),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	/**
	 * Needs the view fields that onCreate sets first. Every listener gets this activity so it can
	 * read and update the shared fields.
	 */
	public void bindListeners(){
		
		phoneInput.addTextChangedListener(new PhoneTextWatcher(this));
		
		clearPhoneButton.setOnClickListener(new ClearPhoneClickListener(this));
		
		codeInput.addTextChangedListener(new CodeTextWatcher(this));

		getCodeButton.setOnClickListener(new GetCodeClickListener(this));
		getCodeAgainButton.setOnClickListener(new GetCodeAgainClickListener(this));
		nextButton.setOnClickListener(new NextClickListener(this));

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_froget_password);
		super.onCreate(savedInstanceState);
		
		clearPhoneButton = (ImageView) findViewById(R.id.wemeet_phone_delete);
		phoneInput = (EditText) findViewById(R.id.input_phone_number_editext);
		
		codeInput = (EditText) findViewById(R.id.input_code_number_editext);
		getCodeButton = (TextView) findViewById(R.id.meet_get_code);
		
		countdownText = (TextView) findViewById(R.id.meet_countdown_code);
		
		getCodeAgainButton = (TextView) findViewById(R.id.meet_get_code_again);
		nextButton = (TextView) findViewById(R.id.next_button);
		
	
		countdownText.setText(countdownSeconds+ "''");
		smsReceiver = new ForgetPasswordActivity$SmsReciver(this);
		bindListeners();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Balanced with the registration in onResume, which always runs before onPause, so the
		// receiver listens only while the screen is in front.
		unregisterReceiver(smsReceiver);
		if(verifyTask!=null){
			verifyTask.cancel(true);
		}
		if(codeTask!=null){
			codeTask.cancel(true);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
			IntentFilter filter = new IntentFilter();
		    filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		    // Maximum priority puts this receiver first among receivers of the ordered SMS
		    // broadcast.
		    filter.setPriority(Integer.MAX_VALUE);
			registerReceiver(smsReceiver, filter);
		
	}
}
