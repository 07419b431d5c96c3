/*
 * Drives the forgotten-password flow. The user enters a phone number, requests an SMS code, and
 * then submits the phone and code for a server check before moving on to the reset screen. Click
 * handlers first validate input locally, then run SendCodeTask or VerifyCodeTask, which make the
 * API call in sendRequest and react in onResponse. A successful send starts a one-second Timer
 * whose CountdownTask hides the request buttons, counts down, and finally shows the resend button,
 * posting each view change through mainHandler. While the screen is resumed, an SMS receiver scans
 * incoming messages for a code and fills the code field, which in turn sets codeFilled.
 */
package com.lorvofen.wemeet.im.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgetPasswordActivity extends AbstractActivity {
	private ImageView clearPhoneButton;
	private EditText phoneEdit;
	private EditText codeEdit;
	private TextView getCodeButton;
	private TextView countdownView;
	private TextView resendButton;
	private TextView nextButton;
	private Timer timer;
	/**
	 * Seconds left before resending is offered; reset to 60 on each successful send and
	 * decremented once per timer tick.
	 */
	private int countdown = 60;
	/**
	 * Set by the phone field watcher: true whenever the trimmed text is non-empty, whatever its
	 * format. The next button needs it together with codeFilled.
	 */
	private boolean phoneValid = false;
	private boolean codeFilled = false;
	/**
	 * Timer callbacks run off the UI thread, so every view update from CountdownTask is posted
	 * through this handler.
	 */
	private static Handler mainHandler = new Handler();
	/**
	 * Kept so that a later get-code click, or onPause, can cancel the request still running.
	 */
	private SendCodeTask sendCodeTask;
	private VerifyCodeTask verifyTask;
	private SmsReciver smsReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_activity_froget_password);
		super.onCreate(savedInstanceState);

		clearPhoneButton = (ImageView) findViewById(R.id.wemeet_phone_delete);
		phoneEdit = (EditText) findViewById(R.id.input_phone_number_editext);
		codeEdit = (EditText) findViewById(R.id.input_code_number_editext);
		getCodeButton = (TextView) findViewById(R.id.meet_get_code);
		countdownView = (TextView) findViewById(R.id.meet_countdown_code);
		resendButton = (TextView) findViewById(R.id.meet_get_code_again);
		nextButton = (TextView) findViewById(R.id.next_button);
		// Shows the starting value before any countdown runs, e.g. "60''".
		countdownView.setText(countdown + "''");
		smsReceiver = new SmsReciver();
		bindListeners();
	}

	public void bindListeners() {

		phoneEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// The clear button shows only while there is trimmed text, so whitespace-only
				// input hides it and leaves phoneValid false.
				String phone = phoneEdit.getText().toString().trim();

				if (phone.length() > 0) {
					phoneValid = true;
					clearPhoneButton.setVisibility(View.VISIBLE);
				} else {
					phoneValid = false;
					clearPhoneButton.setVisibility(View.INVISIBLE);
				}
			}
		});

		clearPhoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Setting empty text fires the phone watcher, which hides this button and clears
				// phoneValid.
				phoneEdit.setText("");
			}
		});

		codeEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String editText = codeEdit.getText().toString().trim();
				// Also runs when the SMS receiver writes a code, because setText triggers this
				// watcher.
				codeFilled = editText.length() > 0;
			}
		});

		getCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/**
				 * 验证手机号是否正确
				 */
				if (isPhoneValid()) {
					if (NetUtils.isNetworkAvailable(ForgetPasswordActivity.this)) {
						// Cancelling the earlier send keeps only the newest task tracked in the
						// field.
						if (sendCodeTask != null) {
							sendCodeTask.cancel(true);
						}
						sendCodeTask = new SendCodeTask(ForgetPasswordActivity.this);
						sendCodeTask.execute(new Request().addParam("telephone", phoneEdit.getText().toString().trim()));
					} else {
						CachedToast
								.showToastText(
										ForgetPasswordActivity.this, getString(R.string.meet_toast_stored_offline),
										Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		resendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPhoneValid()) {
					if (NetUtils.isNetworkAvailable(ForgetPasswordActivity.this)) {
						// This task lives in a local variable, so the sendCodeTask field keeps
						// pointing at the earlier task.
						SendCodeTask sendCodeTask = new SendCodeTask(ForgetPasswordActivity.this);
						sendCodeTask.execute(new Request().addParam("telephone", phoneEdit.getText().toString().trim()));
					} else {
						CachedToast
								.showToastText(
										ForgetPasswordActivity.this,
										getString(R.string.meet_toast_stored_offline),
										Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both flags come from the watchers; if either is false, the click does nothing
				// and shows no message.
				if (codeFilled && phoneValid) {
					if (isCodeValid()) {
						if (NetUtils.isNetworkAvailable(ForgetPasswordActivity.this)) {
							// A second phone check that needs exactly 11 characters; it shows its
							// own toasts and stops the request on failure.
							if (isPhoneFormatValid()) {
								// Replacing any running verification keeps a single VerifyCodeTask
								// in the field.
								if (verifyTask != null) {
									verifyTask.cancel(true);
								}
								verifyTask = new VerifyCodeTask(ForgetPasswordActivity.this);
								verifyTask
										.execute(new Request()
												.addParam(
														"telephone",
														phoneEdit.getText()
																.toString().trim())
												.addParam("vcode",
														codeEdit.getText()
																.toString().trim()));
							}
						} else {
							CachedToast
									.showToastText(
											ForgetPasswordActivity.this,
											getString(R.string.meet_toast_stored_offline),
											Toast.LENGTH_SHORT).show();
						}

					}
				}
			}

		});
	}

	/**
	 * Returns true only for exactly four digits. For example, "1234" passes, "123" or "12a4" show
	 * the verify-error toast, and empty text shows the prompt toast instead.
	 */
	private boolean isCodeValid() {
		boolean valid = false;
		if ((codeEdit.getText().toString()).equals("")) {
			CachedToast.showToastText(this, getString(R.string.meet_system_pleasefour), Toast.LENGTH_SHORT).show();
		} else {
			// 4位数字
			Pattern p = Pattern.compile("^\\d{4}$");
			Matcher m = p.matcher(codeEdit.getText().toString());
			if (!m.matches()) {
				CachedToast.showToastText(this, getString(R.string.meet_verify_error), Toast.LENGTH_SHORT).show();

			} else {
				valid = true;
			}
		}
		return valid;
	}

	/**
	 * Returns true for an 11-character number starting with 1, checked on the untrimmed text.
	 * matches() needs the whole string to fit, so "13800138000" passes and "138001380001" fails.
	 * Short input such as "1380013" gets the length toast and then the format toast, since both
	 * checks run.
	 */
	private boolean isPhoneValid() {
		boolean valid = false;
		if ((phoneEdit.getText().toString()).equals("")) {
			CachedToast.showToastText(this, getString(R.string.meet_telephone_null), Toast.LENGTH_SHORT).show();
		} else {
			// 11位数字
			Pattern p = Pattern.compile("^1\\d{10}");
			Matcher m = p.matcher(phoneEdit.getText().toString());
			if (phoneEdit.getText().toString().length() < 11) {
				CachedToast.showToastText(this, getString(R.string.meet_reg_telephone_length), Toast.LENGTH_SHORT).show();
			}
			if (!m.matches()) {
				CachedToast.showToastText(this, getString(R.string.meet_reg_telephone_error), Toast.LENGTH_SHORT).show();
			} else {
				valid = true;
			}
		}
		return valid;
	}

	private boolean isPhoneFormatValid() {
		boolean valid = false;
		// 11位数字
		Pattern p = Pattern.compile("^1\\d{10}");
		Matcher m = p.matcher(phoneEdit.getText().toString());
		// Any length other than 11 raises the length toast; the pattern check below still decides
		// the result.
		if (!(phoneEdit.getText().toString().length() == 11)) {
			CachedToast.showToastText(this, getString(R.string.meet_reg_telephone_length), Toast.LENGTH_SHORT).show();
		}
		if (!m.matches()) {
			CachedToast.showToastText(this, getString(R.string.meet_reg_telephone_error), Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * Sends the code request off the UI thread and shows the dialog from the start. onResponse
	 * starts the countdown on success.
	 */
	private class SendCodeTask extends RequestDialogTask {

		public SendCodeTask(Context context) {
			super(context);
			// The request dialog appears as soon as the task starts.
			this.setShowOnStart(true);
		}

		@Override
		protected Response sendRequest(Request request) {
			UserApi uApi = new UserApi(ForgetPasswordActivity.this);
			VerifyCode code = uApi.sendForgetCode(request.getStringParam("telephone"));
			// The server result is wrapped under the "result" key. onResponse reads it back from
			// there and may find null.
			return new Response.Builder()
			.getResponse().addParam("result", code);
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			VerifyCode code = (VerifyCode) response.getObjectParam("result");
			if (code != null) {
				// Only code 0 counts as sent. The codes -2003, -2001 and -2005 each map to their
				// own toast, and any other code, or a null result, falls to the generic error
				// toast.
				if (code.getCode() == 0) {
					countdown = 60;

					//调试信息
					if (WeMeetApplication.debugMode) {
						CachedToast.showToastText(ForgetPasswordActivity.this, "vcode:" + code.getVCode(), Toast.LENGTH_LONG).show();
					}

					timer = new Timer();
					// The first tick runs at once and then every 1000 ms, so the label goes 59, 58
					// and so on. The resend button appears on the 60th tick, about 59 seconds
					// later.
					timer.schedule(new CountdownTask(), 0, 1000);
				} else if (code.getCode() == -2003) {
					CachedToast.showToastText(ForgetPasswordActivity.this,
							getString(R.string.meet_telephone_not_exists), Toast.LENGTH_SHORT).show();
				} else if (code.getCode() == -2001) {
					CachedToast.showToastText(ForgetPasswordActivity.this,
							getString(R.string.meet_reg_verify_err), Toast.LENGTH_SHORT).show();
				} else if (code.getCode() == -2005){
					CachedToast.showToastText(ForgetPasswordActivity.this,
							"当天发送短信数量使用完毕", Toast.LENGTH_SHORT).show();
				} else {
					CachedToast.showToastText(ForgetPasswordActivity.this,
							getString(R.string.meet_system_error_tip), Toast.LENGTH_SHORT).show();
				}
			} else {
				CachedToast.showToastText(ForgetPasswordActivity.this,
						getString(R.string.meet_system_error_tip), Toast.LENGTH_SHORT).show();
			}

		}
	}

	private class VerifyCodeTask extends RequestDialogTask {
		public VerifyCodeTask(Context context) {
			super(context);
			this.setShowOnStart(true);
		}

		@Override
		protected Response sendRequest(Request request) {
			UserApi uApi = new UserApi(ForgetPasswordActivity.this);
			VerifyCode vcode = uApi.verifyCode(request.getStringParam("telephone"), request.getStringParam("vcode"));
			return new Response.Builder()
			.getResponse().addParam("result", vcode);
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			VerifyCode vcode = (VerifyCode) response.getObjectParam("result");
			// A null result and a nonzero code are treated alike and show the same toast.
			if(vcode != null && vcode.getCode() == 0){
				//请求成功
				Intent resetPasswordIntent = new IntentHelper.IntentBuilder(ForgetPasswordActivity.this, ReSetPasswordActivity.class).withRegTelephoneVcode(
						phoneEdit.getText().toString(),
						codeEdit.getText().toString()).build();
				// The phone and code are passed to the reset screen as typed, without trimming.
				startActivity(resetPasswordIntent);
			}else{
				//失败
				CachedToast.showToastText(	ForgetPasswordActivity.this,
						getString(R.string.meet_verify_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Balances the registration in onResume. Unregistering a receiver that is not registered
		// throws IllegalArgumentException, so the two calls must stay paired.
		unregisterReceiver(smsReceiver);
		if(sendCodeTask!=null){
			sendCodeTask.cancel(true);
		}
		if(verifyTask!=null){
			verifyTask.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Highest priority, so this receiver is offered the SMS broadcast before lower-priority
		// receivers.
		filter.setPriority(Integer.MAX_VALUE);
		// Registered only while resumed, so codes arriving while the screen is paused are not
		// read.
		registerReceiver(smsReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class CountdownTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer thread; views are touched only inside the posted runnables.
			countdown--;
			if (countdown <= 0) {
				// Stops the timer at zero, so no further ticks run once the resend button is
				// shown.
				timer.cancel();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						getCodeButton.setVisibility(View.GONE);
						countdownView.setVisibility(View.GONE);
						resendButton.setVisibility(View.VISIBLE);
						resendButton.setEnabled(true);
					}
				});
			} else {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						resendButton.setVisibility(View.GONE);
						getCodeButton.setVisibility(View.GONE);
						countdownView.setVisibility(View.VISIBLE);
						countdownView.setText(countdown + "''");
						countdownView.setEnabled(false);
					}
				});

			}
		}

	}


	public class SmsReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.logInfo("-->" + intent);
			Bundle bundle = intent.getExtras();
			Object[] pdus = null;
			String content = null;
			if (bundle != null) {
				pdus = (Object[]) bundle.get("pdus");
				for (Object pdu : pdus) {
					SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdu);
					String msgTxt = smsMessage.getDisplayMessageBody();
					Logger.logInfo("-->" + msgTxt);
					// Only messages containing both fixed marker strings are parsed; all others
					// are ignored.
					if (msgTxt.indexOf("Yoko") != -1 && msgTxt.indexOf("验证码") != -1) {
						Pattern p = Pattern.compile("([0-9A-Za-z]{4})");
						Matcher m = p.matcher(msgTxt);
						// Takes the first run of four letters or digits that is not the marker
						// word itself. Characters outside 0-9, A-Z and a-z are skipped, and a
						// longer run yields only its first four characters.
						while (m.find()) {
							if (!"Yoko".equals(m.group(1))) {
								content = m.group(1);
								// The break leaves only the inner search, so a later matching PDU
								// in the same broadcast replaces content.
								break;
							}
						}
					}
				}
			}
			if(content != null && !content.equals("")){
				// Writing the code triggers the code field watcher, which sets codeFilled so the
				// next button can proceed.
				codeEdit.setText(content);
			}
		}
	}


}
