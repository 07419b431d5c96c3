/*
 * Shows the account and security screen. onCreate fills the login label and value from the
 * application's account: the telephone when the login type is 1, and the username otherwise. It
 * also wires the set-password row to a listener that receives this activity. onResume re-reads
 * currentPassword each time the screen returns. showVerifyPasswordDialog builds the old-password
 * dialog and stores its edit box and dialog in package-visible fields, which hideKeyboard depends
 * on.
 */
package com.lorvofen.wemeet.controller.account;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;

/** 帐号与安全界面*/
public class AccountSafetyActivity extends AbstractMyActivity {

    /** 当前密码*/
    String currentPassword;
    /** 显示登录帐号类型*/
    private TextView accountLabelView;
    /** 显示登录帐号*/
    private TextView passwordUserValueView;
    /** 设置新密码*/
    private LinearLayout setPasswordLayout;
    /** 输入旧密码对话框的布局*/
    private View verifyDialogView;
    /** 提示用户输入旧密码*/
    AlertDialog verifyDialog;
    /** 口令框*/
    EditText oldPasswordEdit;

    /** 输入旧密码对话框*/
    public void showVerifyPasswordDialog() {

        // The layout is inflated without a parent because the dialog, not an activity view,
        // becomes its container.
        verifyDialogView = LayoutInflater.from(this)
                .inflate(R.layout.layout_verify_password_dialog, null);
        verifyDialog = new AlertDialog.Builder(this).setView(verifyDialogView).create();
        // findViewById on the dialog is called only after show(), because the dialog installs its
        // view when it is shown.
        verifyDialog.show();

        //点击其他地方不消失
        verifyDialog.setCanceledOnTouchOutside(false);

        // Kept in a field so hideKeyboard can take its window token, and so the listeners, which
        // get this activity, can reach the typed text.
        oldPasswordEdit = (EditText) verifyDialog.findViewById(R.id.wowo_old_password);
        TextView cancel = (TextView) verifyDialog.findViewById(R.id.cancel);


        TextView sure = (TextView) verifyDialog.findViewById(R.id.sure);
        //点击事件
        sure.setOnClickListener(new VerifyConfirmClickListener(this));

        cancel.setOnClickListener(new VerifyCancelClickListener(this));
    }

    public void hideKeyboard(){
        //隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Precondition: showVerifyPasswordDialog must have run first, because oldPasswordEdit is
        // only assigned there.
        imm.hideSoftInputFromWindow(oldPasswordEdit.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before the base class's onCreate runs, and the title is set after it.
        // The other activities in this package follow the same order.
        setContentView(R.layout.activity_account_number_safety);
        super.onCreate(savedInstanceState);
        super.setTitleText(getString(R.string.wowo_account_number_safety));
        //关联文件
        accountLabelView = (TextView) findViewById(R.id.wowo_account);
        //登录帐号
        passwordUserValueView = (TextView) findViewById(R.id.wowo_user_account);
        //设置新密码
        setPasswordLayout = (LinearLayout) findViewById(R.id.wowo_set_password);

        // Login type 1 shows the telephone number as the login account; every other value falls
        // back to the username.
        if (application.getAccount().getLoginType() == 1) {
            accountLabelView.setText(R.string.wowo_user_telephone);
            //登录帐号
            passwordUserValueView.setText(application.getAccount().getTelephone());
        } else {
            accountLabelView.setText(R.string.wowo_user_username);
            //登录帐号
            passwordUserValueView.setText(application.getAccount().getUsername());
        }

        //设置新密码
        setPasswordLayout.setOnClickListener(new SetPasswordClickListener(this));
    }

    @Override
    protected void onResume() {
        // The password is read on every resume rather than once, so a password changed while this
        // screen was away is picked up on return.
        currentPassword = application.getAccount().getPassword();
        super.onResume();
    }
}
