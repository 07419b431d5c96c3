/*
 * Pulls a verification code out of an incoming SMS and writes it into the owning screen's code
 * field. The activity creates one instance and registers it while it is resumed. Each received
 * message part is decoded, and a part whose body contains both expected markers supplies a
 * four-character code. A later matching part overwrites an earlier one.
 */
package com.lorvofen.wemeet.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.lorvofen.wemeet.im.util.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgetPasswordActivity$SmsReciver extends BroadcastReceiver
{
  /**
   * Screen whose codeInput field receives the extracted code.
   */
  final ForgetPasswordActivity activity;
  
  public ForgetPasswordActivity$SmsReciver(ForgetPasswordActivity activity)
  {
    super();
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    Logger.debug("-->" + intent);
    Bundle bundle = intent.getExtras();
    String des = null;
    if (bundle != null)
    {
      Object[] pdus = (Object[])bundle.get("pdus");        
      for (int i=0; i<pdus.length; i++)
      {            
    	Object pdusObj = pdus[i]; 
        SmsMessage smsMessage = SmsMessage.createFromPdu((byte[])pdusObj);               
        String temp = smsMessage.getDisplayMessageBody();
        Logger.debug("-->" + temp);
        
        // take the 4-character code out of the verification message
        if ((temp.indexOf("聚微米") != -1) && (temp.indexOf("验证码") != -1))
        {
          // find takes the first run of four ASCII letters or digits anywhere in the body, and
          // Chinese characters never match. In a body with Chinese text followed by "5821", the
          // digits are taken.
          Matcher m = Pattern.compile("([0-9A-Za-z]{4})").matcher(temp);
          if ((m.find()) && (m.groupCount() >= 1))
          {
            des = m.group(1);
          }
        }
      } 
    } 
    if ((des != null) && (!(des.equals(""))))
    	activity.codeInput.setText(des);
   }
}
