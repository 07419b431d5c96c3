/*
 * Stand-in for the umeng social share SDK's ShareAction (com.umeng.socialize), which is not served.
 * Sharing goes through the umeng cloud and the platforms' own apps, which cannot be had here, so
 * this plain stand-in collects what is to be shared and then reports the share as not done: each
 * listener's onError is called, with the chosen platform (for open(), the first one offered).
 */
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareAction {

    private static final String TAG = "ShareAction";

    private final Activity activity;
    private final List<UMShareListener> listeners = new ArrayList<UMShareListener>();
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private SHARE_MEDIA platform;
    private String text;
    private String title;
    private String targetUrl;
    private Object media;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... displayList) {
        this.displayList = displayList;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        listeners.add(listener);
        return this;
    }

    public ShareAction setListenerList(UMShareListener... listeners) {
        this.listeners.addAll(Arrays.asList(listeners));
        return this;
    }

    /** The contents per platform of the display list, in its order. */
    public ShareAction setContentList(ShareContent... contents) {
        if (contents.length > 0) {
            text = contents[0].mText;
            title = contents[0].mTitle;
            targetUrl = contents[0].mTargetUrl;
            media = contents[0].mMedia;
        }
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        media = image;
        return this;
    }

    public ShareAction withMedia(UMVideo video) {
        media = video;
        return this;
    }

    /** Would show the share board over the display list. */
    public void open() {
        reportNotDone(displayList.length > 0 ? displayList[0] : null);
    }

    /** Would share straight to the platform set. */
    public void share() {
        reportNotDone(platform);
    }

    private void reportNotDone(SHARE_MEDIA to) {
        Log.i(TAG, "share to " + to + " not done (no share service): " + title + " / " + text
                + " / " + targetUrl + " / " + media + " from "
                + activity.getClass().getSimpleName());
        Exception notDone = new UnsupportedOperationException("share service not available");
        for (UMShareListener listener : listeners) {
            listener.onError(to, notDone);
        }
    }
}
