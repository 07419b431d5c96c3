/*
 * Stand-in for the umeng social share SDK's ShareContent (com.umeng.socialize): what one platform
 * of a share board shares.
 */
package com.umeng.socialize;

import com.umeng.socialize.media.UMImage;

public class ShareContent {

    public String mText;
    public String mTitle;
    public UMImage mMedia;
    public String mTargetUrl;
}
