/*
 * Runs the phone-verification step of registration, where the user enters a phone number and a
 * four-digit code, and the code can also be filled in from an incoming SMS. onCreate looks up the
 * views and reads the username and password intent extras. It then attaches listener objects that
 * each hold this activity and read its package-visible fields. The SMS receiver is registered in
 * onResume and unregistered in onPause, so it listens only while the screen is in the foreground.
 * onPause also cancels any code or countdown task that was started. Both validation methods report
 * a problem as a short toast and return false.
 */
package com.lorvofen.wemeet.controller;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.widget.ToastUtils;

import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserRegTelephoneActivity
  extends AbstractActivity
{
  static Handler handler7 = new Handler();
  String password;
  EditText phoneInput;
  PhoneCodeTask phoneCodeTask;
  CountdownTask countdownTask;
  /**
   * Seconds shown in the countdown label; onCreate renders the starting value as "60'' S".
   */
  int count = 60;
  TextView countdownText;
  EditText codeInput;
  TextView getCodeButton;
  TextView getCodeAgainButton;
  Timer timer;
  private TextView loginButton;
  ImageView phoneDeleteButton;
  String username;
  /**
   * Created once in onCreate and reused for every onResume/onPause registration pair.
   */
  private SmsReciver smsReceiver;
  private TextView nextButton;
  private boolean isWaiting = false;
  private boolean isVerifying = false;
  
  /**
   * Must run after onCreate has looked up every view, because each listener receives this activity
   * and works through these fields.
   */
  private void bindListeners()
  {
    this.phoneInput.addTextChangedListener(new PhoneTextWatcher2(this));
    this.phoneDeleteButton.setOnClickListener(new PhoneDeleteClickListener(this));
    this.loginButton.setOnClickListener(new LoginLinkClickListener(this));
    this.getCodeButton.setOnClickListener(new GetCodeClickListener2(this));
    this.getCodeAgainButton.setOnClickListener(new GetCodeAgainClickListener2(this));
    this.nextButton.setOnClickListener(new NextStepClickListener(this));
  }
  
  final boolean validateCode()
  {
    // Empty input gets its own message before the format check runs.
    if (this.codeInput.getText().toString().equals(""))
    {
      ToastUtils.makeText(this, getString(R.string.wowo_system_pleasefour), 0).show();
      return false;
    }
    // matches() needs the whole text to fit the pattern: "1234" passes, while "123", "12345" or
    // "12a4" fail with the verify-error toast.
    Matcher matcher = Pattern.compile("^\\d{4}$").matcher(this.codeInput.getText().toString());
    if (!matcher.matches())
    {
      ToastUtils.makeText(this, getString(R.string.wowo_verify_error), 0).show();
      return false;
    }
    return true;
  }
  
  final boolean validatePhone()
  {
    if (this.phoneInput.getText().toString().equals(""))
    {
      ToastUtils.makeText(this, getString(R.string.wowo_account_empty), 0).show();
      return false;
    }
    // "13812345678" matches (a 1 followed by ten digits), while "23812345678" does not.
    Matcher matcher = Pattern.compile("^1\\d{10}").matcher(this.phoneInput.getText().toString());
    // This check only shows a toast; the return value comes from the pattern below. For example,
    // "1381234567" (10 digits) shows both toasts and returns false there.
    if (this.phoneInput.getText().toString().length() != 11) {
      ToastUtils.makeText(this, getString(R.string.wowo_reg_telephone_length), 0).show();
    }
    if (!matcher.matches())
    {
      ToastUtils.makeText(this, getString(R.string.wowo_reg_telephone_error), 0).show();
      return false;
    }
    return true;
  }
  
  /**
   * A new dialog is built on each call, so every back press creates a fresh one.
   */
  final void showRetryDialog()
  {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
    localBuilder.setPositiveButton(getString(R.string.wemeet_reg_wait), new WaitDialogPositiveListener(this));
    localBuilder.setNegativeButton(getString(R.string.wowo_dialog_back), new BackDialogNegativeListener(this));
    localBuilder.setMessage(getString(R.string.wowo_system_retard));
    localBuilder.show();
  }
  
  final void showBackDialog()
  {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
    localBuilder.setTitle(getString(R.string.meet_reg_verify_back));
    localBuilder.setPositiveButton(getString(R.string.wowo_cancel), new CancelDialogPositiveListener(this));
    localBuilder.setNegativeButton(getString(R.string.wemeet_ok), new OkDialogNegativeListener(this));
    localBuilder.setIcon(R.drawable.sb_message);
    localBuilder.setMessage(getString(R.string.wemeet_telephone_reg));
    localBuilder.show();
  }
  
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.activity_froget_password);
    this.loginButton = ((TextView)findViewById(R.id.wowo_about_back));
    this.loginButton.setText(getString(R.string.wowo_reg_login));
    this.phoneDeleteButton = ((ImageView)findViewById(R.id.wemeet_phone_delete));
    this.phoneInput = ((EditText)findViewById(R.id.input_phone_number_editext));
    this.codeInput = ((EditText)findViewById(R.id.input_code_number_editext));
    this.getCodeButton = ((TextView)findViewById(R.id.meet_get_code));
    this.countdownText = ((TextView)findViewById(R.id.meet_countdown_code));
    this.getCodeAgainButton = ((TextView)findViewById(R.id.meet_get_code_again));
    this.nextButton = ((TextView)findViewById(R.id.next_button));
    this.countdownText.setText(this.count + "'' S");
    // If either extra is absent, the matching field stays null.
    this.username = getIntent().getStringExtra("com.lorvofen.wemeet.extra.reg_username");
    this.password = getIntent().getStringExtra("com.lorvofen.wemeet.extra.reg_vpassword");
    // Only constructed here; registration happens in onResume.
    this.smsReceiver = new SmsReciver(this);
    bindListeners();
  }
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }
  
  @Override
  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
  {
    // 4 is KeyEvent.KEYCODE_BACK, so back opens the retry dialog instead of the default handling.
    // true is returned for every key code.
    if (paramInt == 4) {
      showRetryDialog();
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Balances registerReceiver in onResume. Unregistering a receiver that is not registered
    // throws IllegalArgumentException, so the two calls must stay paired.
    unregisterReceiver(this.smsReceiver);
    // Each task is cancelled only if one was created; the references are not cleared afterwards.
    if (this.countdownTask != null) {
      this.countdownTask.cancel(true);
    }
    if (this.phoneCodeTask != null) {
      this.phoneCodeTask.cancel(true);
    }
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    IntentFilter localIntentFilter = new IntentFilter();
    localIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
    // 2147483647 is Integer.MAX_VALUE, the highest value the filter accepts, so this receiver is
    // ordered ahead of lower-priority SMS receivers.
    localIntentFilter.setPriority(2147483647);
    registerReceiver(this.smsReceiver, localIntentFilter);
    Logger.debug("---> register receiver");
  }
  
  // Reads incoming SMS and fills the verification code field.
  static class SmsReciver
    extends BroadcastReceiver
  {
    /**
     * Kept so the extracted code can be written into the activity's codeInput.
     */
    final UserRegTelephoneActivity activity;
    
    public SmsReciver(UserRegTelephoneActivity paramUserRegTelephoneActivity)
    {
      this.activity = paramUserRegTelephoneActivity;
    }
    
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      Logger.debug("-->" + paramIntent);
      Bundle localBundle = paramIntent.getExtras();
      SmsMessage localSmsMessage = null;
      String str1 = null;
      // Without extras nothing is read and the code field is left unchanged.
      if (localBundle != null)
      {
        // Each element is one raw PDU. A long SMS arrives as several PDUs, and each is decoded and
        // checked on its own.
        Object[] arrayOfObject = (Object[])localBundle.get("pdus");
        for (int i = 0; i < arrayOfObject.length; i++)
        {
          localSmsMessage = SmsMessage.createFromPdu((byte[])arrayOfObject[i]);
          String str2 = localSmsMessage.getDisplayMessageBody();
          Logger.debug("-->" + str2);
          // Only a message part that contains both fixed phrases is searched; any other part is
          // skipped.
          if ((str2.indexOf("聚微米") != -1) && (str2.indexOf("验证码") != -1))
          {
            // Finds the first run of four ASCII letters or digits. Chinese text around it does not
            // match, so a body whose first such run is "4821" yields "4821". A six-digit code
            // would yield only its first four digits.
            Matcher localMatcher = Pattern.compile("([0-9A-Za-z]{4})").matcher(str2);
            // groupCount() is always 1 for this pattern, so the outcome depends on find().
            if ((localMatcher.find()) && (localMatcher.groupCount() >= 1)) {
              // A later matching part overwrites a code found in an earlier one.
              str1 = localMatcher.group(1);
            }
          }
        }
      }
      // Only a non-empty code replaces the field's text. Receivers registered with
      // registerReceiver get onReceive on the main thread by default, so setText is called there.
      if ((str1 != null) && (!str1.equals("")))
      {
        EditText localEditText = this.activity.codeInput;
        localEditText.setText(str1);
      }
    }
  }
}
