/*
 * Stand-in for the umeng social share SDK's UMShareAPI (com.umeng.socialize), which is not served:
 * tells whether a platform's app is installed (asking the package manager), and takes the activity
 * results that a real share would need (the stand-in starts no share, so it needs none).
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {

    private final Context context;

    private UMShareAPI(Context context) {
        this.context = context;
    }

    public static UMShareAPI get(Context context) {
        return new UMShareAPI(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        String appPackage;
        switch (platform) {
            case WEIXIN:
            case WEIXIN_CIRCLE:
                appPackage = "com.tencent.mm";
                break;
            case QQ:
            case QZONE:
                appPackage = "com.tencent.mobileqq";
                break;
            default:
                appPackage = "com.sina.weibo";
                break;
        }
        try {
            context.getPackageManager().getPackageInfo(appPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
