/*
 * Stand-in for the umeng social share SDK's UMImage (com.umeng.socialize.media): a picture, by
 * URL, to share.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final String url;
    private String thumb;

    public UMImage(Context context, String url) {
        this.url = url;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    @Override
    public String toString() {
        return "UMImage[" + url + ", thumb " + thumb + "]";
    }
}
