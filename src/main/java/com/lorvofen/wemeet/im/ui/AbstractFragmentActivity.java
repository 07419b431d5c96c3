/*
 * Base activity for swipe-back fragment screens that adds itself to the application's activity
 * stack, wires a title view that finishes the screen on click, and shows an upgrade dialog built
 * from the application's stored upgrade info. Half a second after creation, a posted runnable
 * checks the upgrade level. At level 2 or above it sends message 3 to upgradeHandler, which
 * builds, shows and restyles the dialog. The lifecycle and touch overrides forward events to the
 * Bugtags and MobclickAgent hooks, create a home-screen shortcut once, free image memory on low
 * memory, and hide the soft keyboard on touches that no view consumes.
 */
package com.lorvofen.wemeet.im.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.liuguangqiang.swipeback.SwipeBackFragmentActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;

public class AbstractFragmentActivity extends SwipeBackFragmentActivity {
	protected WeMeetApplication app;
	protected TextView titleView;
    protected View actionBarView;
    /**
     * Only one upgrade dialog is kept; each new message replaces the previous one.
     */
    private Dialog upgradeDialog = null;
    /**
     * Built with the no-argument constructor while the activity is constructed, so it runs on that
     * thread's looper, normally the main thread, and can touch views directly. It also runs the
     * delayed check posted in onCreate.
     */
    private Handler upgradeHandler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
                // Read from the application when the message arrives rather than captured earlier,
                // so the dialog shows whatever upgrade info the application holds at that moment.
                final Upgrade upgrade = app.getUpgradeInfo();

                // Closes a dialog left from an earlier message so that two never stack.
                if (upgradeDialog != null
                        && upgradeDialog.isShowing() && isFinishing() == false) {
                    upgradeDialog.dismiss();
                }
                // The themed wrapper gives the builder the UpgradeDialog style without changing
                // the activity's own theme.
                ContextThemeWrapper themeWrapper = new ContextThemeWrapper(
                        AbstractFragmentActivity.this,
                        R.style.UpgradeDialog);
                // The message joins the current-version label, the fixed text "1.2.0 ", the
                // new-version tip, the offered version and, after a blank line, the upgrade notes.
                // The first negative button quits through exitApp and finishes this screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        themeWrapper)
                        .setTitle(getString(R.string.meet_app_new_version))
                        .setMessage(
                                getString(R.string.meet_app_current_version)
                                        + "1.2.0 "
                                        + getString(R.string.meet_app_new_version_tip)
                                        + upgrade.getUpgradeVer() + "\n\n"
                                        + upgrade.getUpgradeMsg())
                        .setNegativeButton(
                                R.string.meet_exit_application,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            DialogInterface dialogInterface,
                                            int i) {

                                        app.exitApp();
                                        finish();
                                    }
                                });

                // Type 1 downloads the package in-app through ApkUpdater. Any other type opens the
                // upgrade URL with a view intent instead.
                if (upgrade != null
                        && upgrade.getUpgradeType() == 1) {
                    builder.setPositiveButton(
                            getString(R.string.meet_updata_version_sure),
                            new DialogInterface.OnClickListener() {

                                public void onClick(
                                        DialogInterface dialogInterface,
                                        int i) {

                                    if (!isFinishing()) {
                                        dialogInterface.dismiss();
                                    }
                                    new ApkUpdater(
                                            AbstractFragmentActivity.this)
                                            .show(
                                                    upgrade.getUpgradeLevel(),
                                                    app.getUpgradeInfo()
                                                            .getUpgradeUrl(),
                                                    app.getUpgradeInfo()
                                                            .getUpgradeUrl()
                                                            .substring(
                                                                    app.getUpgradeInfo()
                                                                            .getUpgradeUrl()
                                                                            .lastIndexOf(
                                                                                    "/"),
                                                                    app.getUpgradeInfo()
                                                                            .getUpgradeUrl()
                                                                            .length()));
                                }
                            });
                } else {
                    builder.setPositiveButton(
                            getString(R.string.meet_updata_website),
                            new DialogInterface.OnClickListener() {

                                public void onClick(
                                        DialogInterface dialogInterface,
                                        int i) {

                                    if (!isFinishing()) {
                                        dialogInterface.dismiss();
                                    }
                                    // NEW_TASK lets whatever activity handles the URL open in its
                                    // own task.
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(upgrade.getUpgradeUrl()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                }
                            });
                }

                // Below level 2 the dialog can be dismissed, and the cancel button replaces the
                // exit button, because the builder keeps only the last negative button set. At
                // level 2 or above the exit button remains and back does not close the dialog.
                if (upgrade != null
                        && upgrade.getUpgradeLevel() < 2) {
                    builder.setCancelable(true);

                    builder.setNegativeButton(
                            getString(R.string.meet_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {

                                    if (!isFinishing()) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                } else {
                    builder.setCancelable(false);
                }

                upgradeDialog = builder.create();

                // Outside-touch dismissal follows the same level rule as setCancelable, so only
                // levels below 2 can be closed without pressing a button.
                if (upgrade != null
                        && upgrade.getUpgradeLevel() < 2) {
                    upgradeDialog
                            .setCanceledOnTouchOutside(true);
                } else {
                    upgradeDialog
                            .setCanceledOnTouchOutside(false);
                }

                // The dialog is built even while the activity is finishing, but it is shown and
                // restyled only while the activity is alive.
                if (!isFinishing()) {
                    upgradeDialog.show();

                    // set divider color and title text color
                    setDialogDividerColor(upgradeDialog,
                            Color.parseColor("#0a83fe"));

                    // The title color is set through the private mAlert controller and its
                    // mTitleView field, read by reflection after show(). If either field is
                    // absent, the exception is printed and the title keeps its default color.
                    Field mAlert;
                    try {
                        mAlert = AlertDialog.class
                                .getDeclaredField("mAlert");
                        mAlert.setAccessible(true);
                        // get AlertController object
                        Object mAlertController = mAlert
                                .get(upgradeDialog);
                        Field mTitleViewField = mAlertController.getClass()
                                .getDeclaredField("mTitleView");
                        mTitleViewField.setAccessible(true);
                        TextView mTitleView = (TextView) mTitleViewField
                                .get(mAlertController);
                        mTitleView
                                .setTextColor(Color
                                        .parseColor("#414141"));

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

    /**
     * Colors the title divider of the dialog, if it has one.
     */
    protected void setDialogDividerColor(Dialog alertDialog, int color){
        // getIdentifier returns 0 when the platform has no titleDivider id. In that case, or when
        // the dialog has no such view, nothing is colored.
        if(alertDialog != null) {
            int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = alertDialog.findViewById(dividerId);
            if(divider != null) divider.setBackgroundColor(color);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application context must be a WeMeetApplication or this cast throws. Registering on
		// the activity stack lets a logout close every screen at once through finishAll.
		app = (WeMeetApplication) this.getApplicationContext();
        app.getActivityStack().addActivity(this);

		// These are found only if a layout with those ids is already set when this runs; otherwise
		// they stay null, which the check below and the setTitle methods allow for.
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
        // Runs 500 ms after creation on upgradeHandler's looper. Only level 2 or above sends
        // message 3, the one case the handler acts on.
        upgradeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                final Upgrade upgrade = app.getUpgradeInfo();

                if (upgrade != null && upgrade.getUpgradeLevel() >= 2) {
                    upgradeHandler.sendEmptyMessage(3);
                }
            }
        }, 500);
	}
	
	public void setTitleText(String msg) {
		if (titleView != null) {
			titleView.setText(msg);
		}
	}

	public void setTitleRes(int res) {
		if (titleView != null) {
			titleView.setText(res);
		}
	}

	/**
	 * Unlike setTitleText and setTitleRes, this and setTitleIcon assume titleView was found. This
	 * one takes a color state list resource id, not a color value.
	 */
	public void setTitleTextColor(int titleColor) {
		titleView.setTextColor(getResources().getColorStateList(titleColor));
	}

	public void setTitleIcon(int iconRId) {
        Drawable drawable = getResources().getDrawable(iconRId);
        // 要求必须设置图片的大小，否则不显示。这里设置剧中靠左
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        titleView.setCompoundDrawables(drawable, null, null, null);
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The image cache is cleared first, so the remaining memory reported below is measured
        // after clearing.
        ImageLoader.getInstance().clearMemoryCache();
        // Any exception from the memory queries or the event report is printed and swallowed, so
        // the low-memory callback never fails.
        try {
            long remain_mem = MemoryUtils.getAvailableMemory(this);
            long total_mem = MemoryUtils.getTotalMemory();
            MobclickAgent.onEvent(this, "onLowMemory", "{model:" + Build.MODEL + ", sdk:" + Build.VERSION.SDK + ", release:" + Build.VERSION.RELEASE + ", remain memory:" + remain_mem + ", total memory:" + total_mem);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        Bugtags.onPause(this);
        MobclickAgent.onPause(this);
        // The flag lives in the private WeMeetPreferences file shared by all screens, so the
        // shortcut is created on the first pause of any screen and never again. commit writes
        // synchronously, so the flag is stored before onPause returns.
        SharedPreferences sp = getSharedPreferences("WeMeetPreferences", MODE_PRIVATE);
        boolean hasInstalled = sp.getBoolean("juweimi_has_install_shortcut", false);
        if (!hasInstalled) {
            Logger.logInfo("---> to install shortcut");
            ShortcutHelper.createShortcut(this, R.drawable.icon_app_logo);
            sp.edit().putBoolean("juweimi_has_install_shortcut", true).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        Bugtags.onResume(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Bugtags receives every touch before normal dispatch, including touches that a child view
        // later consumes.
        Bugtags.onDispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached only for touches no view consumed, so tapping empty space hides the keyboard. It
        // returns true only when the keyboard was actually hidden.
        return hideKeyboard(getWindow().peekDecorView());
    }

    protected boolean hideKeyboard(View v)
    {
        // Without a decor view or window token there is nothing to hide, so false is returned and
        // the touch stays unhandled.
        if (v == null || v.getWindowToken() == null)
        {
            return false;
        }
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        return im.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Requests the keyboard with SHOW_IMPLICIT only when the view is attached to a window. It
     * returns false in every case, so callers cannot tell whether the keyboard appeared.
     */
    protected boolean showKeyboard(final View et) {
        if (et != null
                && et.getWindowToken() != null) {
            InputMethodManager lManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            lManager.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        }
        return false;
    }
}
