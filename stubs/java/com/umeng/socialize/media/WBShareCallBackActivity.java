/*
 * Stand-in for the umeng social share SDK's WBShareCallBackActivity (com.umeng.socialize.media),
 * the screen Weibo returns to after a share. The stand-in never starts a Weibo share, so there is
 * no answer to take: the screen closes at once.
 */
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
