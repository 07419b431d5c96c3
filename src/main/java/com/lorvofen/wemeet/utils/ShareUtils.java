/*
 * Opens share panels, or shares straight to one platform, through the Umeng social SDK after
 * switching off its logging and toast tips. shareWithImage and shareMultiContent show a panel of
 * WEIXIN, WEIXIN_CIRCLE, QQ and QZONE. shareToPlatform maps a platform string to one SHARE_MEDIA
 * and shares a link to the logged-in user's page under WeMeetApplication.shareVideoHost. Result,
 * error and cancel callbacks are all received and ignored.
 */
package com.lorvofen.wemeet.utils;

import android.app.Activity;

import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.utils.Log;

public class ShareUtils {
    /**
     * Shares one text, title, link and image, loaded from imageUrl, to whichever panel entry the
     * user picks.
     */
    public static void shareWithImage(Activity activity, String title, String text, String targetUrl, String imageUrl) {
        Logger.logInfo("-->title:"+title+",content:"+text+"-->imageUrl:"+imageUrl+"-->url:"+targetUrl);
        // These are static SDK switches, so setting them affects the whole SDK, not just this
        // share.
        Log.LOG = false;
        Config.IsToastTip = false;
        SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]{
                SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE
        };

        UMImage image = new UMImage(activity, imageUrl);

        ShareAction shareAction = new ShareAction(activity).setDisplayList(displaylist)
                .withText(text)
                .withTitle(title)
                .withTargetUrl(targetUrl)
                .withMedia(image)
                .setListenerList(new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA share_media) {

            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {

            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {

            }
        });

        shareAction.open();
    }

    public static void shareMultiContent(Activity activity,String titlewx,String textwx,String targeturlwx,String textnowx,String titlenowx,String imageurlnowx){
        Log.LOG = false;
        Config.IsToastTip = false;
        SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]{
                SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE
        };
        ShareContent wxfaveContent = new ShareContent();
        wxfaveContent.mText = textwx;
        wxfaveContent.mTitle = titlewx;
        wxfaveContent.mTargetUrl = targeturlwx;

        ShareContent nofaveContent = new ShareContent();
        nofaveContent.mText = textnowx;
        nofaveContent.mTitle = titlenowx;
        nofaveContent.mMedia = new UMImage(activity,imageurlnowx);
        nofaveContent.mTargetUrl = targeturlwx;

        // setContentList pairs contents with displaylist by position. WEIXIN and WEIXIN_CIRCLE get
        // wxfaveContent (text, title and link only), while QQ and QZONE get nofaveContent with the
        // image. Both use targeturlwx as the link.
        new ShareAction(activity).setDisplayList(displaylist)
                .setContentList(wxfaveContent,wxfaveContent,nofaveContent,nofaveContent)
                .setListenerList(new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA share_media) {

            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {

            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {

            }
        }).open();
    }

    /**
     * The first switch maps platform to an index and the second maps the index to a SHARE_MEDIA,
     * e.g. "share2qzone" goes to 1 and then to QZONE. Strings are matched exactly as written,
     * including "share2cirlce". Any other string leaves platformStat null, which takes the image
     * branch below.
     */
    public static void shareToPlatform(Activity activity,final String title,String content,String platform){
        Log.LOG = false;
        Config.IsToastTip = false;
        int selection = -1;
        switch (platform){
            case "share2weibo":
                selection = 4;
                break;
            case "share2qq":
                selection = 0;
                break;
            case "share2qzone":
                selection = 1;
                break;
            case "share2weixin":
                selection = 2;
                break;
            case "share2cirlce":
                selection = 3;
                break;
        }
        SHARE_MEDIA platformStat = null;
        switch (selection){
            case 0:
                platformStat = SHARE_MEDIA.QQ;
                break;
            case 1:
                platformStat = SHARE_MEDIA.QZONE;
                break;
            case 2:
                platformStat = SHARE_MEDIA.WEIXIN;
                break;
            case 3:
                platformStat = SHARE_MEDIA.WEIXIN_CIRCLE;
                break;
            case 4:
                platformStat = SHARE_MEDIA.SINA;
                break;
        }
        // One timestamp feeds both the page's stamp parameter in milliseconds and the icon's ts
        // parameter in seconds (reqTimestamp/1000), so all URLs in one share agree.
        long reqTimestamp = System.currentTimeMillis();
        // QQ, WEIXIN and WEIXIN_CIRCLE get the page as a video with a thumbnail; every other
        // value, including SINA, QZONE and null, gets it as an image.
        if(platformStat == SHARE_MEDIA.QQ || platformStat == SHARE_MEDIA.WEIXIN || platformStat == SHARE_MEDIA.WEIXIN_CIRCLE ){
            // getLoginUser() is dereferenced directly, so a logged-in user is required.
            UMVideo video = new UMVideo(WeMeetApplication.shareVideoHost+"/index.html?uid="+WeMeetApplication.from(activity).getLoginUser().getUid()+"&stamp="+reqTimestamp);
            video.setThumb("http://s1.cdncache.moment.hostone.example:8080/share_icon?ts="+reqTimestamp/1000);

            ShareAction shareAction = new ShareAction(activity).setPlatform(platformStat)
                    .setCallback(new UMShareListener() {
                @Override
                public void onResult(SHARE_MEDIA share_media) {

                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {

                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {

                }
            })
            .withTargetUrl(WeMeetApplication.shareVideoHost+"/index.html?uid="+WeMeetApplication.from(activity).getLoginUser().getUid()+"&stamp="+reqTimestamp)
            .withMedia(video);
            // WEIXIN_CIRCLE gets only the title; QQ and WEIXIN also get content as the text.
            if(platformStat == SHARE_MEDIA.WEIXIN_CIRCLE){
                shareAction.withTitle(title);
            }else{
                shareAction.withText(content).withTitle(title);
            }
            // share() posts straight to platformStat without opening a panel.
            shareAction.share();
        }else{
            UMImage image = new UMImage(activity,"http://s1.cdncache.moment.hostone.example:8080/share_icon?ts="+reqTimestamp/1000);
            image.setThumb("http://s1.cdncache.moment.hostone.example:8080/share_icon?ts="+reqTimestamp/1000);

            ShareAction shareAction = new ShareAction(activity).setPlatform(platformStat)
                    .setCallback(new UMShareListener() {
                @Override
                public void onResult(SHARE_MEDIA share_media) {

                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {

                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {

                }
            })
            .withTargetUrl(WeMeetApplication.shareVideoHost+"/index.html?uid="+WeMeetApplication.from(activity).getLoginUser().getUid()+"&stamp="+reqTimestamp)
            .withMedia(image);
            // QZONE gets both title and content. For the remaining cases, title is sent as the
            // text and content is dropped.
            if(platformStat == SHARE_MEDIA.QZONE){
                shareAction.withTitle(title).withText(content);
            }else{
                shareAction.withText(title);
            }
            shareAction.share();
        }
    }

}
