/*
 * Collects the desired account name and password for registration and checks both before the next
 * step. onCreate looks up the views and tags the password field and its visibility toggle. It then
 * attaches listeners that each keep this activity and turns the tip text into a notice with two
 * tappable links. validateInput reports the first failing rule as a toast and returns false.
 * onPause cancels an account check task if one was created.
 */
package com.lorvofen.wemeet.controller;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.widget.ToastUtils;

public class UserRegWemeetAccountActivity
  extends AbstractActivity
{
  AccountCheckTask accountCheckTask;
  private TextView backButton;
  EditText accountInput;
  EditText passwordInput;
  ImageView accountDeleteButton;
  ImageView passwordLookButton;
  private TextView nextButton;
  private TextView tipText;
  
  /**
   * Must run after onCreate has found every view, since each listener and both spans read those
   * fields.
   */
  private void bindListeners()
  {
    this.backButton.setOnClickListener(new AccountBackClickListener(this));
    this.accountInput.addTextChangedListener(new AccountTextWatcher(this));
    this.accountDeleteButton.setOnClickListener(new AccountDeleteClickListener(this));
    this.passwordInput.addTextChangedListener(new PasswordTextWatcher(this));
    this.passwordInput.setOnClickListener(new PasswordClickListener(this));
    this.passwordLookButton.setOnTouchListener(new PasswordLookTouchListener(this));
    this.nextButton.setOnClickListener(new AccountNextClickListener(this));
    SpannableString localSpannableString = new SpannableString("点击“下一步”按钮，即表示你同意\n《聚微米用户协议》和《隐私政策》");
    ProtocolClickableSpan localProtocolClickableSpan = new ProtocolClickableSpan(this);
    // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. The numbers are character offsets into the
    // string above: the privacy span covers 17 to 26 and the protocol span covers 27 to 33.
    localSpannableString.setSpan(new PrivacyClickableSpan(this), 17, 26, 33);
    localSpannableString.setSpan(localProtocolClickableSpan, 27, 33, 33);
    // Color.argb(255, 255, 102, 0) is an opaque orange that marks both link ranges.
    localSpannableString.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 102, 0)), 16, 26, 33);
    localSpannableString.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 102, 0)), 27, 33, 33);
    this.tipText.setText(localSpannableString);
    // LinkMovementMethod lets taps reach the ClickableSpans' onClick; without it the links would
    // only show their colour.
    this.tipText.setMovementMethod(LinkMovementMethod.getInstance());
  }
  
  /**
   * Runs its checks in order and stops at the first failure: empty account, account under 6
   * characters after trimming, empty password, password under 6 characters after trimming.
   */
  final boolean validateInput()
  {
    if (this.accountInput.getText().toString().equals(""))
    {
      ToastUtils.makeText(this, getString(R.string.wowo_account_empty), 0).show();
      return false;
    }
    // "  abc  " is not empty but trims to 3 characters, so it fails here; "abcdef" passes.
    if (this.accountInput.getText().toString().trim().length() < 6)
    {
      ToastUtils.makeText(this, getString(R.string.wemeet_reg_account_less), 0).show();
      return false;
    }
    if (this.passwordInput.getText().toString().equals(""))
    {
      ToastUtils.makeText(this, getString(R.string.wowo_password_empty), 0).show();
      return false;
    }
    if (this.passwordInput.getText().toString().trim().length() < 6)
    {
      ToastUtils.makeText(this, getString(R.string.wemeet_reg_password_less), 0).show();
      return false;
    }
    return true;
  }
  
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.activity_user_wemeetaccount_reg);
    this.backButton = ((TextView)findViewById(R.id.wowo_reg_account_back));
    this.nextButton = ((TextView)findViewById(R.id.next_button));
    this.accountInput = ((EditText)findViewById(R.id.wemeet_account));
    this.passwordInput = ((EditText)findViewById(R.id.wemeet_reg_account_password));
    this.accountDeleteButton = ((ImageView)findViewById(R.id.wemeet_account_delete));
    this.passwordLookButton = ((ImageView)findViewById(R.id.wemeet_password_look));
    // Both tags are set before bindListeners runs, so the listeners attached there can already
    // read them.
    this.passwordInput.setTag("ONE");
    this.passwordLookButton.setTag("TWO");
    this.tipText = ((TextView)findViewById(R.id.wemeet_reg_tip));
    bindListeners();
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Cancelled only if a check task was created; the reference is not cleared.
    if (this.accountCheckTask != null) {
      this.accountCheckTask.cancel(true);
    }
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent paramMotionEvent)
  {
    paramMotionEvent.getAction();
    return super.onTouchEvent(paramMotionEvent);
  }
}
