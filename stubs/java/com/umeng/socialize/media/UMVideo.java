/*
 * Stand-in for the umeng social share SDK's UMVideo (com.umeng.socialize.media): a video page, by
 * URL, to share.
 */
package com.umeng.socialize.media;

public class UMVideo {

    private final String url;
    private String thumb;

    public UMVideo(String url) {
        this.url = url;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    @Override
    public String toString() {
        return "UMVideo[" + url + ", thumb " + thumb + "]";
    }
}
