/*
 * Shows the app's "about" screen: a version label, a new-version badge, and rows that open the
 * agreement, privacy policy, feedback, upgrade-check and store-rating actions. All row clicks go
 * to onClick. The upgrade check either reuses the upgrade info cached on the application object or
 * runs an UpgradeCheckTask. The task stores what it fetched on the application and posts a code to
 * the handler. The handler turns code 1 or 2 into a toast and code 3 into an upgrade dialog, which
 * it builds from the cached info. onPause cancels any check still running, so no later result
 * reports to a screen that is gone.
 */
package com.lorvofen.wemeet.im.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.version.VersionChecker;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.entity.net.Upgrade;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.ApkUpdater;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.lang.reflect.Field;

public class AboutUsActivity extends AbstractMyActivity implements View.OnClickListener {

    private TextView versionCodeView;
    private LinearLayout serviceAgreementItem, privacyPolicyItem, feedbackItem, checkUpdateItem, rateAppItem;
    private TextView newVersionBadge;
    private TextView versionTypeView;

    /**
     * Holds the most recent upgrade check so that a new click or onPause can cancel it. It stays
     * null until the first check that needs the network.
     */
    private UpgradeCheckTask upgradeTask;
    /**
     * Holds the last upgrade dialog shown, so that handler case 3 can dismiss it before building a
     * new one instead of stacking dialogs.
     */
    private Dialog updateDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before super.onCreate, because the base class looks up the title
        // and action bar views there. Without it, titleView would be null and the setTitle calls
        // in initViews would throw.
        super.setContentView(R.layout.meet_activity_about_us);
        super.onCreate(savedInstanceState);
        super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);

        initViews();
        bindClickListeners();
    }

    private void initViews() {
        setTitleText(getString(R.string.meet_help));
        setTitleColor(R.drawable.text_back_selector_green);
        setBackButtonIcon(R.drawable.back_selector_green);

        versionCodeView = (TextView) findViewById(R.id.about_version_code);
        serviceAgreementItem = (LinearLayout) findViewById(R.id.wowo_about_service_agreement);
        privacyPolicyItem = (LinearLayout) findViewById(R.id.wowo_about_idea_privacypolicy);
        feedbackItem = (LinearLayout) findViewById(R.id.wowo_about_idea_feedback);
        checkUpdateItem = (LinearLayout) findViewById(R.id.wowo_about_check_update);
        rateAppItem = (LinearLayout) findViewById(R.id.wowo_give_well_received);
        versionTypeView = (TextView) findViewById(R.id.meet_version_type);
        newVersionBadge = (TextView) findViewById(R.id.wowo_new_version);
        // The version label is a literal, and handler case 3 writes the same number into the
        // dialog text, so both places must change together.
        versionCodeView.setText("v1.2.0");

        // The badge reads only the upgrade info already cached on the application and never
        // fetches. Level 1 or 2 shows it; no info or level 0 hides it.
        if (application.getUpgradeInfo() != null && application.getUpgradeInfo().getUpgradeLevel() > 0) {
            newVersionBadge.setVisibility(View.VISIBLE);

        } else {
            newVersionBadge.setVisibility(View.GONE);
        }

        // The build label is formatted into a string resource as its single argument.
        String packageName = WeMeetApplication.buildLabel;
        versionTypeView.setText(getString(R.string.meet_about_version_code, packageName));
    }

    public void bindClickListeners() {
        serviceAgreementItem.setOnClickListener(this);
        feedbackItem.setOnClickListener(this);
        checkUpdateItem.setOnClickListener(this);
        privacyPolicyItem.setOnClickListener(this);
        rateAppItem.setOnClickListener(this);
    }

    /**
     * Runs one upgrade check per click, with a progress dialog shown from the start. It reports
     * only through handler codes: 3 for a newer version, 1 for up to date, 2 for failure.
     */
    private class UpgradeCheckTask extends RequestDialogTask {

        public UpgradeCheckTask(Context context, Handler handler) {
            super(context, handler);
            setShowOnStart(true);
        }

        @Override
        protected Response createEmptyResponse() {
            // The upgrade fetch happens here so the whole network call runs inside the task; a
            // null result is treated as a failed check in onResponse.
            VersionChecker versionChecker = new VersionChecker(AboutUsActivity.this);
            Upgrade upgrade = versionChecker.fetchUpgrade();
            return new Response.Builder().getResponse()
                    .addParam("upgrade", upgrade);

        }

        @Override
        protected void onResponse(Response response) {
            // The base handling runs first. Then the fetched upgrade, which may be null, is read
            // back under the same key that createEmptyResponse used.
            super.onResponse(response);
            Upgrade upgrade = (Upgrade) response.getObjectParam("upgrade");
            if (upgrade != null) {
                // The info is cached before code 3 is sent, because handler case 3 reads it from
                // the application and not from the message. This also lets the next click skip the
                // network.
                application.setUpgradeInfo(upgrade);
                // For example, level 2 sends code 3, level 0 sends code 1, and a null upgrade
                // sends code 2.
                if (upgrade.getUpgradeLevel() >= 1) {// 不是最新版本 0 :最新， 1: 需要升级 ，2：强制升级
                    handler.sendEmptyMessage(3);
                } else {
                    handler.sendEmptyMessage(1);
                }
            } else {
                handler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Maps message codes to UI on the main thread: code 1 shows a "latest version" toast, code 2 a
     * check-error toast, code 3 the upgrade dialog. Other codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:
                    CachedToast.showToastResId(AboutUsActivity.this, R.string.meet_latest_version, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    CachedToast.showToastResId(AboutUsActivity.this, R.string.meet_check_update_error, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    final Upgrade upgrade = application.getUpgradeInfo();
                    // Closes any upgrade dialog still open, so repeated checks leave only one on
                    // screen.
                    if (updateDialog != null && updateDialog.isShowing() && !isFinishing()) {
                        updateDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(AboutUsActivity.this);
                    // The message joins the current-version literal, the new version number and
                    // the upgrade notes, separated by a blank line. The cancel button in this
                    // chain is replaced by the setNegativeButton calls further down.
                    builder.setTitle(getString(R.string.meet_app_new_version))
                            .setMessage(getString(R.string.meet_app_current_version)
                                    + "1.2.0 " + getString(R.string.meet_app_new_version_tip)
                                    + upgrade.getUpgradeVer() + "\n\n" + upgrade.getUpgradeMsg())
                            .setCancelable(true).setNegativeButton(getString(R.string.meet_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!isFinishing()) {
                                        dialog.dismiss();
                                    }
                                }
                            }).create();

                    // 设置确定按钮

                    if (upgrade != null && upgrade.getUpgradeType() == 1) {
                        // Type 1 downloads the package in the app through ApkUpdater; any other
                        // type opens the upgrade URL in whatever app handles it.
                        builder.setPositiveButton(getString(R.string.meet_updata_version_sure),
                                new DialogInterface.OnClickListener() {
                                    // ApkUpdater gets the level, the URL and a file name cut from
                                    // the last "/" onward, slash included. For a URL ending in
                                    // "/dl/app.apk" the name is "/app.apk". The URL must contain a
                                    // "/", since lastIndexOf returns -1 otherwise and substring
                                    // throws.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!isFinishing()) {
                                            dialog.dismiss();
                                        }
                                        // 直接下载
                                        new ApkUpdater(AboutUsActivity.this).show(upgrade.getUpgradeLevel(),
                                                application.getUpgradeInfo().getUpgradeUrl(), application.getUpgradeInfo().getUpgradeUrl()
                                                        .substring(application.getUpgradeInfo().getUpgradeUrl().lastIndexOf("/"),
                                                                application.getUpgradeInfo().getUpgradeUrl().length()));
                                    }
                                });
                    } else {
                        builder.setPositiveButton(getString(R.string.meet_updata_website),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!isFinishing()) {
                                            dialog.dismiss();
                                        }
                                        // NEW_TASK lets the viewer start in its own task.
                                        Uri uri = Uri.parse(upgrade.getUpgradeUrl());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                });
                    }

                    // 根据是否为强制升级设置是否可以取消
                    if (upgrade != null && upgrade.getUpgradeLevel() < 2) {
                        // Levels 0 and 1 can be dismissed with back or with a cancel button, and
                        // that button replaces the one set in the chain above.
                        builder.setCancelable(true);
                        builder.setNegativeButton(getString(R.string.meet_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!isFinishing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                    } else {
                        // For a forced upgrade (level 2 or more), or when no info is cached, back
                        // does not dismiss the dialog. Setting a null label and listener clears
                        // the negative button, leaving the positive button as the only action.
                        builder.setCancelable(false);
                        builder.setNegativeButton((CharSequence) null, null);
                    }
                    // The dialog is created only after every button and the cancelable flag are
                    // set, because the builder applies them at create time.
                    updateDialog = builder.create();
                    // A dialog must not be shown on an activity that is finishing, because its
                    // window may already be gone.
                    if (!isFinishing()) {
                        updateDialog.show();
                        // The divider and title tints can only be applied after show(), when the
                        // dialog's views exist.
                        setTitleDividerColor(updateDialog, Color.parseColor("#f18e1d"));
                        try {//AlertDialog内部title的颜色
                            // Reaches into AlertDialog's private controller to get its title
                            // TextView and recolor it. This depends on the platform's internal
                            // field names.
                            Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
                            mAlert.setAccessible(true);
                            Object mAlertController = mAlert.get(updateDialog);
                            Field mTitleViewField = mAlertController.getClass().getDeclaredField("mTitleView");
                            mTitleViewField.setAccessible(true);
                            TextView mTitleView = (TextView) mTitleViewField.get(mAlertController);
                            mTitleView.setTextColor(Color.parseColor("#f18e1d"));
                        } catch (NoSuchFieldException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        ;
    };

    @Override
    public void onClick(View v) {
        Intent it = null;
        switch (v.getId()) {
            case R.id.wowo_about_service_agreement:
                it = new Intent(AboutUsActivity.this, AgreementActivity.class);
                startActivity(it);
                break;
            case R.id.wowo_about_idea_privacypolicy:
                it = new Intent(AboutUsActivity.this, PrivacyPolicyActivity.class);
                startActivity(it);
                break;
            case R.id.wowo_about_idea_feedback:
                it = new Intent(AboutUsActivity.this, FeedbackActivity.class);
                startActivity(it);
                break;
            // If cached info already reports level 1 or more, the dialog is shown at once with no
            // network call. Otherwise a fresh check starts, or, with no network, the error toast
            // for code 2 is shown.
            case R.id.wowo_about_check_update: {
                Upgrade upgrade = application.getUpgradeInfo();
                boolean isUpgrade = upgrade != null && upgrade.getUpgradeLevel() >= 1;
                if (isUpgrade) {
                    handler.sendEmptyMessage(3);
                } else {
                    if (NetUtils.isNetworkAvailable(AboutUsActivity.this)) {
                        if (upgradeTask != null) {
                            // Any earlier check is cancelled first, so only the newest task is
                            // kept in upgradeTask and can be cancelled later.
                            upgradeTask.cancel(true);
                        }
                        upgradeTask = new UpgradeCheckTask(AboutUsActivity.this, handler);
                        upgradeTask.execute();
                    } else {
                        handler.sendEmptyMessage(2);
                    }

                }
            }
            break;

            case R.id.wowo_give_well_received: {
                // Opens this app's own store page through the market scheme. If no installed app
                // handles that scheme, the exception is logged and nothing else happens.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            break;

        }
    }

    /**
     * Looks up the platform's title divider by resource name at runtime. If the platform has no
     * such view, no divider is found and nothing changes.
     */
    public void setTitleDividerColor(Dialog dialog, int color) {
        Context context = dialog.getContext();
        int divierId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(divierId);
        if (divider != null) {
            divider.setBackgroundColor(color);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a check still in flight when the screen is left, and leaves upgradeTask in place
        // for the next click to replace.
        if (upgradeTask != null) {
            upgradeTask.cancel(true);
        }
    }

}
