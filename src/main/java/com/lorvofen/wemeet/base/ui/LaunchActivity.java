/*
 * Splash screen that registers itself with the application, runs a version check that stores any
 * upgrade info, then picks the next screen. If the "isFirstIn" preference is unset it goes
 * straight to the welcome guide; otherwise, after a 1.5 second delay, it opens the main screen for
 * a logged-in user, the login screen when a stored account exists, or the first-install screen.
 * Each route finishes this activity, and the back key is swallowed while it waits.
 */
package com.lorvofen.wemeet.base.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.version.VersionChecker;
import com.lorvofen.wemeet.im.core.entity.net.Connect;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.entity.net.Upgrade;
import com.lorvofen.wemeet.im.ui.FirstInstallActivity;
import com.lorvofen.wemeet.im.ui.UserLoginActivity;
import com.lorvofen.wemeet.preference.WeMeetApplication;

/**
 * 启动页Activity
 */
public class LaunchActivity extends Activity {
    private WeMeetApplication app = null;
    private ConnectTask connectTask;
    /**
     * Static, so every instance posts its delayed routing runnables through the same handler.
     */
    private static Handler uiHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 内容设置
        super.setContentView(R.layout.meet_layout_launcher);

        // 获取Application
        app = (WeMeetApplication) getApplication();

        app.addActivity(this);

        //执行系统检测
        connectTask = new ConnectTask(this);
        // Starts the check with no requests; the constructor has already turned off the progress
        // dialog.
        connectTask.execute(new Request[0]);
    }

    /**
     * 打开首页
     */
    private void openMain() {
        Intent main = new Intent(LaunchActivity.this, MainActivity.class);
        startActivity(main);
        // Finishing removes the splash, so back from the next screen does not return here.
        finish();
    }

    /**
     * 打开登录
     */
    private void openLogin() {
        Intent login = new Intent(LaunchActivity.this, UserLoginActivity.class);
        startActivity(login);
        // 结束Activity&从堆栈中移除
        finish();
    }

    /**
     * 打开首次安装页
     */
    private void openFirstInstall() {
        Intent login = new Intent(LaunchActivity.this,
                FirstInstallActivity.class);
        startActivity(login);
        // 结束Activity&从堆栈中移除
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so the user cannot leave while the check and delay run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 联接服务器，同时请求更新信息
     */
    private class ConnectTask extends RequestDialogTask {

        @Override
        protected void onPostExecute(Object result) {
            // The task's result is cast to Response and passed to the routing logic below.
            onResponse((Response) result);
        }

        /**
         * 构造函数
         * 
         * @param context
         *            上下文环境
         */
        public ConnectTask(Context context) {
            super(context);
            // 关闭进度框
            super.setShowOnStart(false);
        }

        /**
         * Stores upgrade info only when the check returns code 0 with an upgrade attached, and
         * always returns an empty Response, so routing does not depend on the check's outcome.
         */
        @Override
        protected Response createEmptyResponse() {
            // 检查版本升级
            VersionChecker checker = new VersionChecker(LaunchActivity.this);
            Connect connect = checker.checkVersion();
            if (connect != null && connect.getCode() == 0) {
                // 升级信息
                Upgrade upgrade = connect.getUpgrade();
                if (upgrade != null) {
                    app.setUpgradeInfo(upgrade);
                }
            }
            return new Response.Builder().getResponse();
        }

        @Override
        protected void onResponse(Response response) {
            // 调用父方法
            super.onResponse(response);

            // 判断是否首次登录
            SharedPreferences sharedPreferences = getSharedPreferences("app_experience_2", MODE_PRIVATE);
            // A missing preference reads as false, so a fresh install is sent to the welcome
            // guide.
            boolean isFirstIn = sharedPreferences.getBoolean("isFirstIn", false);

            if (!isFirstIn) {
                // 使用Intent跳转到引导界面
                Intent intent = new Intent(LaunchActivity.this, WelcomeActivity.class);
                LaunchActivity.this.startActivity(intent);
                finish();
            } else {
                // 检测登录状态
                if (app.getLoginUser() == null || app.getLoginUser().getLoginStatus() == 0) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 检测登录信息
                            if (app.getCoreClient().getAccountDao().findLatestAccount() != null) {
                                openLogin();
                            } else {
                                openFirstInstall();
                            }
                        }
                    }, 1500); // 1.5秒边
                } else {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openMain();
                        }
                    }, 1500); // 1.5秒边
                }
            }
        }
    }
}
