/*
 * Builds the Universal Image Loader display settings once and reuses them for every image shown in
 * the chat UI. A static initializer creates one DisplayImageOptions per look, and each static
 * display method hands a URI and an ImageView to the ImageLoader singleton together with one of
 * those preset options. The sets differ in four ways: the placeholder drawable (used alike for
 * loading, empty URI and failure), the corner radius, whether the decode is subsampled, and
 * whether the view is cleared first. ImageLoader must already hold a configuration from its init
 * call, or the library rejects displayImage. Loading is asynchronous: the methods return at once
 * and the library sets the bitmap on the view later.
 */
package com.lorvofen.wemeet.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lorvofen.wemeet.R;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Holds no instance state; every member is static, so callers use the class name directly.
 */
public class ImageDisplayHelper {

    /**
     * These fields are assigned exactly once, in the static initializer, when the class is first
     * loaded. Every caller then shares the same instances, which are not changed after build.
     */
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

        // Each block starts from a new Builder, so no setting from an earlier set carries over
        // into the next one. Radius 0 gives square corners, but the image is still drawn through
        // RoundedBitmapDisplayer rather than the library's default displayer.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.banner_loading)
                .showImageForEmptyUri(R.drawable.banner_loading)
                .showImageOnFail(R.drawable.banner_loading)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(0));

        // The ARGB_8888 request is passed through ImageUtils.toSafeConfig, and whatever that
        // returns becomes the decode config. Every set except rgbOptions repeats this step.
        builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        bannerLoadingOptions = builder.build();


        // Same pattern as the banner set, with the uuser_head placeholder and corners rounded by a
        // radius of 10.
        builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.uuser_head)
                .showImageForEmptyUri(R.drawable.uuser_head)
                .showImageOnFail(R.drawable.uuser_head)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(10));

        builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        userHeadOptions = builder.build();


        // Only the placeholder differs from userHeadOptions: base_camera_avatar replaces
        // uuser_head.
        builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.base_camera_avatar)
                .showImageForEmptyUri(R.drawable.base_camera_avatar)
                .showImageOnFail(R.drawable.base_camera_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(10));

        builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        cameraAvatarOptions = builder.build();


        builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.meet_groups_avatar)
                .showImageForEmptyUri(R.drawable.meet_groups_avatar)
                .showImageOnFail(R.drawable.meet_groups_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(10));

        builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        meetGroupsAvatarOptions = builder.build();


        // This set uses the uuser_head placeholder but makes no displayer call, so the library's
        // default displayer shows the bitmap with square corners. userHeadPlainOptions and
        // userHeadPlainAltOptions below are built with exactly these settings.
        builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.uuser_head)
                .showImageForEmptyUri(R.drawable.uuser_head)
                .showImageOnFail(R.drawable.uuser_head)
                .cacheInMemory(true)
                .cacheOnDisk(true);

        builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        userHeadNoRoundOptions = builder.build();


        // Uses the imgdefault placeholder, with no rounding and no subsampling.
        builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.imgdefault)
                .showImageForEmptyUri(R.drawable.imgdefault)
                .showImageOnFail(R.drawable.imgdefault)
                .cacheInMemory(true)
                .cacheOnDisk(true);

        builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        imgDefaultOptions = builder.build();


        builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.uuser_head)
                .showImageForEmptyUri(R.drawable.uuser_head)
                .showImageOnFail(R.drawable.uuser_head)
                .cacheInMemory(true)
                .cacheOnDisk(true);

        builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        userHeadPlainOptions = builder.build();


        builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.uuser_head)
                .showImageForEmptyUri(R.drawable.uuser_head)
                .showImageOnFail(R.drawable.uuser_head)
                .cacheInMemory(true)
                .cacheOnDisk(true);

        builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        userHeadPlainAltOptions = builder.build();



        // IN_SAMPLE_POWER_OF_2 halves the decode size while both halved dimensions still cover the
        // target view. For example, a 1024-px source going into a 200-px view stops at 256,
        // because 128 would be too small. This keeps list avatars from being decoded at full
        // resolution.
        builder = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.uuser_head)
                .showImageForEmptyUri(R.drawable.uuser_head)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnFail(R.drawable.uuser_head)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(10));

        builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        sampledUserHeadOptions = builder.build();


        // Same sampled, rounded recipe as the set above, with base_avatar_small as the
        // placeholder.
        builder = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.base_avatar_small)
                .showImageForEmptyUri(R.drawable.base_avatar_small)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnFail(R.drawable.base_avatar_small)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(10));

        builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        sampledSmallAvatarOptions = builder.build();


        // Same sampled, rounded recipe again, with base_mine_avatar as the placeholder.
        builder = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.base_mine_avatar)
                .showImageForEmptyUri(R.drawable.base_mine_avatar)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnFail(R.drawable.base_mine_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(10));

        builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        sampledMineAvatarOptions = builder.build();


        // Settings are identical to sampledUserHeadOptions, but this is a separate instance.
        builder = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.uuser_head)
                .showImageForEmptyUri(R.drawable.uuser_head)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnFail(R.drawable.uuser_head)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(10));

        builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        sampledUserHeadRoundOptions = builder.build();


        // Banner variant: subsampled, but with radius 0, so the corners stay square.
        builder = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.banner)
                .showImageForEmptyUri(R.drawable.banner)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnFail(R.drawable.banner)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(0));

        builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        sampledBannerOptions = builder.build();




        // A separately named builder that works the same way as reusing builder; it also starts
        // from defaults.
        DisplayImageOptions.Builder talkAtFriendBuilder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.juweimi_circle_talk_at_friend)
                .showImageForEmptyUri(R.drawable.juweimi_circle_talk_at_friend)
                .showImageOnFail(R.drawable.juweimi_circle_talk_at_friend)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(10));


        talkAtFriendBuilder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        talkAtFriendOptions = talkAtFriendBuilder.build();




        // No displayer is set here, so message pictures are shown unrounded and decoded without
        // subsampling.
        DisplayImageOptions.Builder messagePictureBuilder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.juweimi_circle_message_picture)
                .showImageForEmptyUri(R.drawable.juweimi_circle_message_picture)
                .showImageOnFail(R.drawable.juweimi_circle_message_picture)
                .cacheInMemory(true)
                .cacheOnDisk(true);


        messagePictureBuilder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        messagePictureOptions = messagePictureBuilder.build();



        // This is the only set decoded as RGB_565, which uses 2 bytes per pixel and no alpha,
        // against 4 for ARGB_8888. That halves bitmap memory. It sets no placeholder drawables, so
        // with resetViewBeforeLoading the view is cleared and stays blank on an empty URI or a
        // failed load.
        rgbOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565))
                .cacheOnDisk(true)
                .build();
    }

    /**
     * Shows juweimi_circle_message_picture while loading or on failure. The bitmap is displayed
     * unrounded.
     */
    public static void displayMessagePicture(Context context, String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView, messagePictureOptions);
    }

    /**
     * Uses the same options as displayUserHeadThumb, so both methods give identical results for
     * the same URI.
     */
    public static void displaySampledUserHead(Context context, String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView, sampledUserHeadOptions);
    }

    public static void displaySampledMineAvatar(Context context, String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView, sampledMineAvatarOptions);
    }

    public static void displaySampledSmallAvatar(Context context, String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView, sampledSmallAvatarOptions);
    }

    public static void displayUserHeadThumb(Context context, String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView, sampledUserHeadOptions);
    }

    /**
     * The full-size decode is shown with rounded corners.
     */
    public static void displayUserHead(Context context, String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView, userHeadOptions);
    }

    public static void displayCameraAvatar(Context context, String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView, cameraAvatarOptions);
    }
    /**
     * Shows the image without subsampling or rounding.
     */
    public static void displayUserHeadNoRound(Context context, String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView, userHeadNoRoundOptions);
    }

    public static void displayUserHeadPlain(Context context, String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView, userHeadPlainOptions);
    }


    /**
     * userHeadPlainAltOptions sets no imageScaleType or displayer. The bitmap is therefore decoded
     * without power-of-two sampling and shown with square corners.
     */
    public static void displaySampledUserHeadAlt(Context context, String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView, userHeadPlainAltOptions);
    }

    /**
     * Resets the view, subsamples the decode and rounds the corners, with the uuser_head
     * placeholder.
     */
    public static void displaySampledUserHeadRound(Context context, String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView, sampledUserHeadRoundOptions);
    }

    public static void displayLocalUserHead(String path, ImageView imageView) {
        ImageLoader.getInstance().displayImage("file://" + path, imageView, userHeadOptions);
    }

    /**
     * Local files go through rgbOptions, so they are subsampled, stored as RGB_565 and left blank
     * if they fail to load.
     */
    public static void displayLocalImage(String path, ImageView imageView) {
        ImageLoader.getInstance().displayImage("file://" + path, imageView, rgbOptions);
    }

}
