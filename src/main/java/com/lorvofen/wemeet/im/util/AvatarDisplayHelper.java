/*
 * Builds Universal Image Loader display options once, in the static initializer, and passes them
 * with a URI and an ImageView to the shared ImageLoader singleton. Each of the four display
 * methods picks one option set. Every set shows a placeholder drawable while loading, for an empty
 * URI and on failure, and caches results in memory and on disk. Most sets round the corners with
 * RoundedBitmapDisplayer at radius 10.
 */
package com.lorvofen.wemeet.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lorvofen.wemeet.R;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AvatarDisplayHelper {


    /**
     * Uses uuser_head as its placeholder and has rounded corners.
     */
    private static DisplayImageOptions roundedUserHeadOptions;
    private static DisplayImageOptions groupIconOptions;
    /**
     * Like the rounded set, but the view is cleared before loading so a reused ImageView does not
     * show its old image. It also decodes with IN_SAMPLE_POWER_OF_2, which downsamples by powers
     * of two toward the view size to save memory.
     */
    private static DisplayImageOptions sampledUserHeadOptions;
    /**
     * Built with the same settings as roundedUserHeadOptions, so displayUserHead and
     * displayRoundedUserHead render alike.
     */
    private static DisplayImageOptions userHeadOptions;
    /**
     * Same settings as sampledUserHeadOptions, but with the wemeet_org_icon placeholder.
     */
    private static DisplayImageOptions orgIconOptions;

    static {

        /**
         * 带圆角的大图
         */
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.uuser_head)
                .showImageForEmptyUri(R.drawable.uuser_head)
                .showImageOnFail(R.drawable.uuser_head)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(10));

        builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        // build() snapshots the builder, and the builder variable is then reassigned for the next
        // set, so each set must be built before that reassignment.
        roundedUserHeadOptions = builder.build();

        /**
         * 群组默认头像
         */
        builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_group_avatar)
                .showImageForEmptyUri(R.drawable.icon_group_avatar)
                .showImageOnFail(R.drawable.icon_group_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true);

        builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        groupIconOptions = builder.build();



        /**
         * 小图
         */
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


        /**
         * 大图
         */
        builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.uuser_head)
                .showImageForEmptyUri(R.drawable.uuser_head)
                .showImageOnFail(R.drawable.uuser_head)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(10));

        builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        userHeadOptions = builder.build();

        /**
         * Org Icon, 小图
         */
        builder = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.wemeet_org_icon)
                .showImageForEmptyUri(R.drawable.wemeet_org_icon)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnFail(R.drawable.wemeet_org_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(10));

        builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        orgIconOptions = builder.build();

    }

    public static void displaySampledUserHead(Context context, String uri, ImageView imageView) {
        // displayImage shows the placeholder at once and loads the image asynchronously.
        // ImageLoader must already be initialised with a configuration, or it throws. The context
        // argument is not used.
        ImageLoader.getInstance().displayImage(uri, imageView, sampledUserHeadOptions);
    }

    public static void displayOrgIcon(Context context, String uri, ImageView imageView) {
        // Uses the org icon placeholder with power-of-two downsampling.
        ImageLoader.getInstance().displayImage(uri, imageView, orgIconOptions);
    }

    public static void displayUserHead(Context context, String uri, ImageView imageView) {
        // Full-size decode, with no sampling option set.
        ImageLoader.getInstance().displayImage(uri, imageView, userHeadOptions);
    }

    public static void displayRoundedUserHead(Context context, String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView, roundedUserHeadOptions);
    }

}
