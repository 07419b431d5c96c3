/*
 * Base activity for the app's main screens. It registers itself in the application's activity
 * stack, wires an optional back button, forwards lifecycle and touch events to Bugtags and
 * MobclickAgent, and installs a home-screen shortcut once. Its private handler builds the upgrade
 * prompt on message 3 from the application's Upgrade info. onCreate sends that message half a
 * second after creation only when the upgrade level is 2 or more. Touches that no child consumes
 * hide the soft keyboard.
 */
package com.lorvofen.wemeet.base.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;

public class AbstractMainFragmentActivity extends FragmentActivity {

    protected View actionBar;
    protected WeMeetApplication app;
    protected TextView backButton;
    /**
     * The upgrade dialog currently or last shown; kept so that a new message 3 can dismiss it
     * before building another.
     */
    private Dialog dialog = null;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    // Read from the application each time, so the dialog reflects the latest info
                    // stored there.
                    final Upgrade upgrade = AbstractMainFragmentActivity.this.app.getUpgradeInfo();

                    if (dialog != null && dialog.isShowing() && !AbstractMainFragmentActivity.this.isFinishing()) {
                        dialog.dismiss();
                    }

                    // The message joins the current-version text, a fixed version string, the tip,
                    // the new version, a blank line and the upgrade message. The negative button
                    // starts as exit-the-app; for levels below 2 it is replaced further down by a
                    // cancel button, since the builder keeps only the last negative button set.
                    AlertDialog.Builder builder = (new AlertDialog.Builder(new ContextThemeWrapper(AbstractMainFragmentActivity.this, R.style.UpgradeDialog))).setTitle(AbstractMainFragmentActivity.this.getString(R.string.meet_app_new_version))
                            .setMessage(AbstractMainFragmentActivity.this.getString(R.string.meet_app_current_version) + "1.2.0 " + AbstractMainFragmentActivity.this.getString(R.string.meet_app_new_version_tip) + upgrade.getUpgradeVer() + "\n\n" + upgrade.getUpgradeMsg()).setNegativeButton(R.string.meet_exit_application, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AbstractMainFragmentActivity.this.app.exitApp();
                            AbstractMainFragmentActivity.this.finish();
                        }
                    });

                    // Type 1 downloads through ApkUpdater inside the app; any other type opens the
                    // upgrade URL with an ACTION_VIEW intent.
                    if (upgrade != null && upgrade.getUpgradeType() == 1) {
                        // The file name passed to ApkUpdater runs from the URL's last slash to the
                        // end, slash included; e.g. a URL ending in /files/app.apk gives /app.apk.
                        builder.setPositiveButton(AbstractMainFragmentActivity.this.getString(R.string.meet_updata_version_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!AbstractMainFragmentActivity.this.isFinishing()) {
                                    dialog.dismiss();
                                }

                                (new ApkUpdater(AbstractMainFragmentActivity.this)).show(upgrade.getUpgradeLevel(), AbstractMainFragmentActivity.this.app.getUpgradeInfo().getUpgradeUrl(), AbstractMainFragmentActivity.this.app.getUpgradeInfo().getUpgradeUrl().substring(AbstractMainFragmentActivity.this.app.getUpgradeInfo().getUpgradeUrl().lastIndexOf("/"), AbstractMainFragmentActivity.this.app.getUpgradeInfo().getUpgradeUrl().length()));
                            }
                        });
                    } else {
                        builder.setPositiveButton(AbstractMainFragmentActivity.this.getString(R.string.meet_updata_website), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!AbstractMainFragmentActivity.this.isFinishing()) {
                                    dialog.dismiss();
                                }

                                Intent i = new Intent("android.intent.action.VIEW", Uri.parse(upgrade.getUpgradeUrl()));

                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                AbstractMainFragmentActivity.this.startActivity(i);
                            }
                        });
                    }

                    // Below level 2 the prompt is optional and can be closed by back, an outside
                    // touch or the cancel button. At 2 or more, only the exit and upgrade buttons
                    // close it.
                    if (upgrade != null && upgrade.getUpgradeLevel() < 2) {
                        builder.setCancelable(true);
                        builder.setNegativeButton(AbstractMainFragmentActivity.this.getString(R.string.meet_cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!AbstractMainFragmentActivity.this.isFinishing()) {
                                    dialog.dismiss();
                                }

                            }
                        });
                    } else {
                        builder.setCancelable(false);
                    }
                    dialog = builder.create();
                    if (upgrade != null && upgrade.getUpgradeLevel() < 2) {
                        dialog.setCanceledOnTouchOutside(true);
                    } else {
                        dialog.setCanceledOnTouchOutside(false);
                    }

                    if (!isFinishing()) {
                        dialog.show();
                        // Styling follows show() because the divider and title views exist only
                        // after the dialog has built its content.
                        setDividerColor(dialog, Color.parseColor("#0a83fe"));
                        // tint the title through the dialog's private AlertController fields
                        try {
                            // mAlert and mTitleView are private framework fields, so where they
                            // are missing the exceptions below are only printed and the title
                            // keeps its default color.
                            Field field = AlertDialog.class.getDeclaredField("mAlert");
                            field.setAccessible(true);
                            Object alert = field.get(dialog);
                            field = alert.getClass().getDeclaredField("mTitleView");
                            field.setAccessible(true);
                            TextView titleView = (TextView) field.get(alert);
                            titleView.setTextColor(Color.parseColor("#0a83fe"));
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (WeMeetApplication) getApplicationContext();
        app.getActivityStack().addActivity(this);
        // These lookups find views only if the subclass set its content before calling
        // super.onCreate; without a back button, the null check skips the listener.
        backButton = (TextView) findViewById(R.id.wowo_about_back);
        actionBar = findViewById(R.id.meet_actionbar);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AbstractMainFragmentActivity.this.finish();
                }

            });
        }

        // Runs on the handler's thread 500 ms later; only levels of 2 or more send message 3 here,
        // so lower levels get no prompt from this path.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Upgrade info = AbstractMainFragmentActivity.this.app.getUpgradeInfo();
                if (info != null && info.getUpgradeLevel() >= 2) {
                    AbstractMainFragmentActivity.this.handler.sendEmptyMessage(3);
                }
            }
        }, 500);
    }

    /**
     * 设置dialog的分割线颜色
     */
    protected void setDividerColor(Dialog alertDialog, int color) {
        if (alertDialog != null) {
            // The title divider is looked up by name among the framework's resources; if no view
            // with that id is found, the color is left unchanged.
            int divierId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = alertDialog.findViewById(divierId);
            if (divider != null) {
                divider.setBackgroundColor(color);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ImageLoader.getInstance().clearMemoryCache();

        // Any exception from reading memory figures or logging is caught and printed, so this
        // block never lets one escape onLowMemory.
        try {
            long availableMemory = MemoryUtils.getAvailableMemory(this);
            long totalMemory = MemoryUtils.getTotalMemory();
            // The event records the device model, SDK, release, available memory and total memory
            // as one string.
            MobclickAgent.onEvent(this, "onLowMemory", "{model:" + Build.MODEL + ", sdk:" + Build.VERSION.SDK + ", release:" + Build.VERSION.RELEASE + ", remain memory:" + availableMemory + ", total memory:" + totalMemory);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        Bugtags.onPause(this);
        MobclickAgent.onPause(this);
        SharedPreferences preferences = getSharedPreferences("WeMeetPreferences", MODE_PRIVATE);
        // The flag is saved after the shortcut is installed, so the install runs once, on the
        // first pause of any subclass, until the app's preferences are cleared.
        if (!preferences.getBoolean("juweimi_has_install_shortcut", false)) {
            Logger.logInfo("---> to install shortcut");
            ShortcutHelper.installShortcut(this, R.drawable.icon_app_logo);
            // commit writes the flag synchronously, before onPause returns.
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
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch is reported to Bugtags before normal dispatch, whatever the dispatch result.
        Bugtags.onDispatchTouchEvent(this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached only for touches that no view consumed; the return value says whether the
        // keyboard was actually hidden.
        return this.hideKeyboard(this.getWindow().peekDecorView());
    }

    protected boolean hideKeyboard(View view) {
        // Without a decor view or a window token there is no window to hide the keyboard from, so
        // false is returned.
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService("input_method");

            return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            return false;
        }
    }
}
