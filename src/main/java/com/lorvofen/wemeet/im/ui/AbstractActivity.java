/*
 * Base activity for the app's screens. In onCreate it caches the application object, registers the
 * activity in the application's activity stack, makes the title view finish the screen on tap, and
 * after 500 ms shows a non-dismissable upgrade dialog when the cached upgrade info marks a forced
 * upgrade. The lifecycle methods forward pause, resume and touch events to analytics and
 * crash-reporting libraries. onPause also installs a home-screen shortcut once, and a touch that
 * no view consumes hides the soft keyboard. Subclasses must set their content view before calling
 * super.onCreate, so that the title and action bar lookups can find their views.
 */
package com.lorvofen.wemeet.im.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.bugtags.library.Bugtags;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.net.Upgrade;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.MemoryUtils;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.ApkUpdater;
import com.lorvofen.wemeet.utils.ShortcutHelper;
import com.liuguangqiang.swipeback.SwipeBackActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;

/**
 * Activity的基类
 */
public class AbstractActivity extends SwipeBackActivity {

    /**
     * Set in onCreate from the layout. It is null when the layout has no such view, and the
     * setTitle and setBackButtonIcon helpers would then throw.
     */
    protected TextView titleView;
    protected WeMeetApplication application;
    /**
     * Last upgrade dialog shown by upgradeHandler, kept so that a new one can replace it.
     */
    private Dialog upgradeDialog = null;
    protected View actionBarView;

    /**
     * Tints the platform title divider looked up by resource name. A null dialog or a missing
     * divider leaves things unchanged.
     */
    protected void setDialogDividerColor(Dialog dialog, int color) {
        if (dialog != null) {
            Context context = dialog.getContext();
            int divierId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = dialog.findViewById(divierId);
            if (divider != null) {
                divider.setBackgroundColor(color);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (WeMeetApplication) getApplicationContext();
        // Each activity registers itself on the application's activity stack as it is created.
        application.getActivityStack().addActivity(this);
        // These lookups find views only if the subclass set its content view before calling this
        // method.
        titleView = (TextView) findViewById(R.id.wowo_about_back);
        actionBarView = findViewById(R.id.meet_actionbar);
         if (titleView != null) {
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // After 500 ms, only a forced upgrade (level 2 or more) opens the dialog by itself. Lower
        // levels are shown only when a screen asks for them, so any screen created while a forced
        // upgrade is cached brings the dialog up again.
        upgradeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Upgrade upgrade = application.getUpgradeInfo();
                if (upgrade != null && upgrade.getUpgradeLevel() >= 2) {// 不是最新版本 0 :最新， 1: 需要升级 ，2：强制升级
                    upgradeHandler.sendEmptyMessage(3);
                }

            }
        }, 500);

    }

    public void setTitleText(String title) {
        // Needs a layout that contains the title view; titleView must not be null.
        titleView.setText(title);
    }


    public void setTitleColor(int colorResid) {
        titleView.setTextColor(getResources().getColorStateList(colorResid));
    }

    public void setBackButtonIcon(int resid) {
        try {
            // An unknown resource id throws NotFoundException, which is only logged, leaving the
            // title without an icon.
            Drawable drawable = getResources().getDrawable(resid);
            // 这一步必须要做,否则不会显示.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            titleView.setCompoundDrawables(drawable, null, null, null);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The image memory cache is cleared before the reporting step, so memory is freed even if
        // reporting throws.
        ImageLoader.getInstance().clearMemoryCache();
        try {
            long remainMem = MemoryUtils.getAvailableMemory(this);
            long totalMem = MemoryUtils.getTotalMemory();
            // Builds the event value from the device model, SDK, release and memory figures. Any
            // exception from the memory helpers or from reporting is caught, so the low-memory
            // callback always completes.
            StringBuilder builder = new StringBuilder()
                    .append("{")
                    .append("model:").append(Build.MODEL)
                    .append(", sdk:").append(Build.VERSION.SDK)
                    .append(", release:").append(Build.VERSION.RELEASE)
                    .append(", remain memory:").append(remainMem)
                    .append(", total memory:").append(totalMem);

            MobclickAgent.onEvent(this, "onLowMemory", builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setTitleResource(int resid) {
        titleView.setText(resid);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bugtags.onPause(this);
        MobclickAgent.onPause(this);
         // The shortcut is installed only once per install: the preference flag is set right
         // after, so later pauses skip this block.
         SharedPreferences preferences = getSharedPreferences("WeMeetPreferences", Context.MODE_PRIVATE);
        boolean hasInstallShortcut = preferences.getBoolean("juweimi_has_install_shortcut", false);
        if (!hasInstallShortcut) {
            Logger.logInfo("---> to install shortcut");
            ShortcutHelper.installShortcut(this, R.drawable.icon_app_logo);
            // commit writes the flag synchronously, so it is stored before the next pause reads
            // it.
            preferences.edit().putBoolean("juweimi_has_install_shortcut", true).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        Bugtags.onResume(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached only by touches that no view consumed. The result is whether the keyboard was
        // actually hidden, and it is false when the window has no decor view yet.
        View view = getWindow().peekDecorView();
        return hideKeyboard(view);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is passed to the crash-reporting library first, then dispatched as usual.
        Bugtags.onDispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    protected boolean hideKeyboard(View v) {
        // A view that is not attached has no window token, and then nothing is hidden.
        if (v != null && v.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return false;
    }

    private Handler upgradeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Only code 3 is handled, and the dialog is built from the upgrade info cached on
                // the application.
                case 3:
                    final Upgrade upgrade = application.getUpgradeInfo();
                    if (upgradeDialog != null && upgradeDialog.isShowing() && !isFinishing()) {
                        upgradeDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(AbstractActivity.this);
                    // In this chain, the negative button exits the whole app and finishes this
                    // screen. It stays in place only for forced upgrades.
                    builder.setTitle(getString(R.string.meet_app_new_version)).setMessage(getString(R.string.meet_app_current_version) + "1.2.0 " + getString(R.string.meet_app_new_version_tip) + upgrade.getUpgradeVer() + "\n\n" + upgrade.getUpgradeMsg()).setNegativeButton(R.string.meet_exit_application,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    application.exitApp();
                                    finish();
                                }
                            });

                    // 设置确定按钮

                    if (upgrade != null && upgrade.getUpgradeType() == 1) {
                        // Type 1 downloads in the app through ApkUpdater, with the file name cut
                        // from the last "/" of the URL, slash included. Any other type opens the
                        // URL in another app.
                        builder.setPositiveButton(getString(R.string.meet_updata_version_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!isFinishing()) {
                                    dialog.dismiss();
                                }
                                // 直接下载
                                new ApkUpdater(AbstractActivity.this).show(upgrade.getUpgradeLevel(), application.getUpgradeInfo().getUpgradeUrl(), application.getUpgradeInfo().getUpgradeUrl().substring(application.getUpgradeInfo().getUpgradeUrl().lastIndexOf("/"), application.getUpgradeInfo().getUpgradeUrl().length()));
                            }
                        });
                    } else {
                        builder.setPositiveButton(getString(R.string.meet_updata_website), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!isFinishing()) {
                                    dialog.dismiss();
                                }
                                Uri uri = Uri.parse(upgrade.getUpgradeUrl());
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
                    }

                    // 根据是否为强制升级设置是否可以取消
                    if (upgrade != null && upgrade.getUpgradeLevel() < 2) {
                        // Levels 0 and 1 are dismissable, and a plain cancel button replaces the
                        // exit button. For a forced upgrade, or with no info cached, back cannot
                        // close the dialog and the exit button remains.
                        builder.setCancelable(true);
                        builder.setNegativeButton(getString(R.string.meet_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!isFinishing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                    } else {
                        builder.setCancelable(false);
                    }
                    upgradeDialog = builder.create();
                    // 取消退出处理
                    if (upgrade != null && upgrade.getUpgradeLevel() < 2) {
                        // Touching outside follows the same rule: only non-forced dialogs close on
                        // an outside touch.
                        upgradeDialog.setCanceledOnTouchOutside(true);
                    } else {
                        upgradeDialog.setCanceledOnTouchOutside(false);
                    }
                    // The dialog is shown only while the activity is not finishing. The tints
                    // follow show(), because the divider and title views exist only after that.
                    if (!isFinishing()) {
                        upgradeDialog.show();
                        setDialogDividerColor(upgradeDialog, Color.parseColor("#0a83fe"));
                        try {//AlertDialog内部title的颜色
                            // Recolors the title through AlertDialog's private controller fields.
                            // Any failure is only logged, and the dialog keeps its default title
                            // color.
                            Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
                            mAlert.setAccessible(true);
                            Object mAlertController = mAlert.get(upgradeDialog);
                            Field mTitleViewField = mAlertController.getClass().getDeclaredField("mTitleView");
                            mTitleViewField.setAccessible(true);
                            TextView mTitleView = (TextView) mTitleViewField.get(mAlertController);
                            mTitleView.setTextColor(Color.parseColor("#0a83fe"));
                        } catch (NoSuchFieldException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }

    };

    ;
}
