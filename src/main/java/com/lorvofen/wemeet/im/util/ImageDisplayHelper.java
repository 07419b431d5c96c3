package com.lorvofen.wemeet.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lorvofen.wemeet.R;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageDisplayHelper {

    private static DisplayImageOptions messagePictureOptions;
    private static DisplayImageOptions sampledSmallAvatarOptions;
    private static DisplayImageOptions sampledMineAvatarOptions;
    private static DisplayImageOptions sampledUserHeadOptions;
    private static DisplayImageOptions userHeadOptions;
    private static DisplayImageOptions cameraAvatarOptions;
    private static DisplayImageOptions meetGroupsAvatarOptions;
    private static DisplayImageOptions bannerLoadingOptions;
    private static DisplayImageOptions userHeadNoRoundOptions;
    private static DisplayImageOptions imgDefaultOptions;
    private static DisplayImageOptions userHeadPlainOptions;
    private static DisplayImageOptions userHeadPlainAltOptions;
    private static DisplayImageOptions sampledUserHeadRoundOptions;
    private static DisplayImageOptions sampledBannerOptions;
    private static DisplayImageOptions talkAtFriendOptions;
    private static DisplayImageOptions rgbOptions;

    static {

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .a(R.drawable.banner_loading)
                .b(R.drawable.banner_loading)
                .c(R.drawable.banner_loading)
                .b(true)
                .c(true)
                .a(new com.nostra13.universalimageloader.core.b.c(0));

        builder.a(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        bannerLoadingOptions = builder.a();


        builder = new DisplayImageOptions.Builder()
                .a(R.drawable.uuser_head)
                .b(R.drawable.uuser_head)
                .c(R.drawable.uuser_head)
                .b(true)
                .c(true)
                .a(new com.nostra13.universalimageloader.core.b.c(10));

        builder.a(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        userHeadOptions = builder.a();


        builder = new DisplayImageOptions.Builder()
                .a(R.drawable.base_camera_avatar)
                .b(R.drawable.base_camera_avatar)
                .c(R.drawable.base_camera_avatar)
                .b(true)
                .c(true)
                .a(new com.nostra13.universalimageloader.core.b.c(10));

        builder.a(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        cameraAvatarOptions = builder.a();


        builder = new DisplayImageOptions.Builder()
                .a(R.drawable.meet_groups_avatar)
                .b(R.drawable.meet_groups_avatar)
                .c(R.drawable.meet_groups_avatar)
                .b(true)
                .c(true)
                .a(new com.nostra13.universalimageloader.core.b.c(10));

        builder.a(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        meetGroupsAvatarOptions = builder.a();


        builder = new DisplayImageOptions.Builder()
                .a(R.drawable.uuser_head)
                .b(R.drawable.uuser_head)
                .c(R.drawable.uuser_head)
                .b(true)
                .c(true);

        builder.a(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        userHeadNoRoundOptions = builder.a();


        builder = new DisplayImageOptions.Builder()
                .a(R.drawable.imgdefault)
                .b(R.drawable.imgdefault)
                .c(R.drawable.imgdefault)
                .b(true)
                .c(true);

        builder.a(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        imgDefaultOptions = builder.a();


        builder = new DisplayImageOptions.Builder()
                .a(R.drawable.uuser_head)
                .b(R.drawable.uuser_head)
                .c(R.drawable.uuser_head)
                .b(true)
                .c(true);

        builder.a(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        userHeadPlainOptions = builder.a();


        builder = new DisplayImageOptions.Builder()
                .a(R.drawable.uuser_head)
                .b(R.drawable.uuser_head)
                .c(R.drawable.uuser_head)
                .b(true)
                .c(true);

        builder.a(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        userHeadPlainAltOptions = builder.a();



        builder = new DisplayImageOptions.Builder()
                .a(true)
                .a(R.drawable.uuser_head)
                .b(R.drawable.uuser_head)
                .a(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .c(R.drawable.uuser_head)
                .b(true)
                .c(true)
                .a(new com.nostra13.universalimageloader.core.b.c(10));

        builder.a(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        sampledUserHeadOptions = builder.a();


        builder = new DisplayImageOptions.Builder()
                .a(true)
                .a(R.drawable.base_avatar_small)
                .b(R.drawable.base_avatar_small)
                .a(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .c(R.drawable.base_avatar_small)
                .b(true)
                .c(true)
                .a(new com.nostra13.universalimageloader.core.b.c(10));

        builder.a(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        sampledSmallAvatarOptions = builder.a();


        builder = new DisplayImageOptions.Builder()
                .a(true)
                .a(R.drawable.base_mine_avatar)
                .b(R.drawable.base_mine_avatar)
                .a(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .c(R.drawable.base_mine_avatar)
                .b(true)
                .c(true)
                .a(new com.nostra13.universalimageloader.core.b.c(10));

        builder.a(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        sampledMineAvatarOptions = builder.a();


        builder = new DisplayImageOptions.Builder()
                .a(true)
                .a(R.drawable.uuser_head)
                .b(R.drawable.uuser_head)
                .a(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .c(R.drawable.uuser_head)
                .b(true)
                .c(true)
                .a(new com.nostra13.universalimageloader.core.b.c(10));

        builder.a(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        sampledUserHeadRoundOptions = builder.a();


        builder = new DisplayImageOptions.Builder()
                .a(true)
                .a(R.drawable.banner)
                .b(R.drawable.banner)
                .a(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .c(R.drawable.banner)
                .b(true)
                .c(true)
                .a(new com.nostra13.universalimageloader.core.b.c(0));

        builder.a(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        sampledBannerOptions = builder.a();




        DisplayImageOptions.Builder builder6 = new DisplayImageOptions.Builder()
                .a(R.drawable.juweimi_circle_talk_at_friend)
                .b(R.drawable.juweimi_circle_talk_at_friend)
                .c(R.drawable.juweimi_circle_talk_at_friend)
                .b(true)
                .c(true)
                .a(new com.nostra13.universalimageloader.core.b.c(10));


        builder6.a(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        talkAtFriendOptions = builder6.a();




        DisplayImageOptions.Builder builder7 = new DisplayImageOptions.Builder()
                .a(R.drawable.juweimi_circle_message_picture)
                .b(R.drawable.juweimi_circle_message_picture)
                .c(R.drawable.juweimi_circle_message_picture)
                .b(true)
                .c(true);


        builder7.a(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        messagePictureOptions = builder7.a();



        rgbOptions = new DisplayImageOptions.Builder()
                .a(true)
                .b(true)
                .a(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .a(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565))
                .c(true)
                .a();
    }

    public static void displayMessagePicture(Context context, String uri, ImageView imageView) {
        ImageLoader.a().a(uri, imageView, messagePictureOptions);
    }

    public static void displaySampledUserHead(Context context, String uri, ImageView imageView) {
        ImageLoader.a().a(uri, imageView, sampledUserHeadOptions);
    }

    public static void displaySampledMineAvatar(Context context, String uri, ImageView imageView) {
        ImageLoader.a().a(uri, imageView, sampledMineAvatarOptions);
    }

    public static void displaySampledSmallAvatar(Context context, String uri, ImageView imageView) {
        ImageLoader.a().a(uri, imageView, sampledSmallAvatarOptions);
    }

    public static void displayUserHeadThumb(Context context, String uri, ImageView imageView) {
        ImageLoader.a().a(uri, imageView, sampledUserHeadOptions);
    }

    public static void displayUserHead(Context context, String uri, ImageView imageView) {
        ImageLoader.a().a(uri, imageView, userHeadOptions);
    }

    public static void displayCameraAvatar(Context context, String uri, ImageView imageView) {
        ImageLoader.a().a(uri, imageView, cameraAvatarOptions);
    }
    public static void displayUserHeadNoRound(Context context, String uri, ImageView imageView) {
        ImageLoader.a().a(uri, imageView, userHeadNoRoundOptions);
    }

    public static void displayUserHeadPlain(Context context, String uri, ImageView imageView) {
        ImageLoader.a().a(uri, imageView, userHeadPlainOptions);
    }


    public static void displaySampledUserHeadRound(Context context, String uri, ImageView imageView) {
        ImageLoader.a().a(uri, imageView, sampledUserHeadRoundOptions);
    }

    public static void displayLocalUserHead(String path, ImageView imageView) {
        ImageLoader.a().a("file://" + path, imageView, userHeadOptions);
    }

    public static void displayLocalImage(String path, ImageView imageView) {
        ImageLoader.a().a("file://" + path, imageView, rgbOptions);
    }

}
