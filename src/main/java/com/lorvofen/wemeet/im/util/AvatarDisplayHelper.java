package com.lorvofen.wemeet.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lorvofen.wemeet.R;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AvatarDisplayHelper {


    private static DisplayImageOptions roundedUserHeadOptions;
    private static DisplayImageOptions groupIconOptions;
    private static DisplayImageOptions sampledUserHeadOptions;
    private static DisplayImageOptions userHeadOptions;
    private static DisplayImageOptions orgIconOptions;

    static {

        /**
         * 带圆角的大图
         */
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .a(R.drawable.uuser_head)
                .b(R.drawable.uuser_head)
                .c(R.drawable.uuser_head)
                .b(true)
                .c(true)
                .a(new com.nostra13.universalimageloader.core.b.c(10));

        builder.a(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        roundedUserHeadOptions = builder.a();

        /**
         * 群组默认头像
         */
        builder = new DisplayImageOptions.Builder()
                .a(R.drawable.icon_group_avatar)
                .b(R.drawable.icon_group_avatar)
                .c(R.drawable.icon_group_avatar)
                .b(true)
                .c(true);

        builder.a(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        groupIconOptions = builder.a();



        /**
         * 小图
         */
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


        /**
         * 大图
         */
        builder = new DisplayImageOptions.Builder()
                .a(R.drawable.uuser_head)
                .b(R.drawable.uuser_head)
                .c(R.drawable.uuser_head)
                .b(true)
                .c(true)
                .a(new com.nostra13.universalimageloader.core.b.c(10));

        builder.a(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        userHeadOptions = builder.a();

        /**
         * Org Icon, 小图
         */
        builder = new DisplayImageOptions.Builder()
                .a(true)
                .a(R.drawable.wemeet_org_icon)
                .b(R.drawable.wemeet_org_icon)
                .a(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .c(R.drawable.wemeet_org_icon)
                .b(true)
                .c(true)
                .a(new com.nostra13.universalimageloader.core.b.c(10));

        builder.a(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        orgIconOptions = builder.a();

    }

    public static void displaySampledUserHead(Context context, String uri, ImageView imageView) {
        ImageLoader.a().a(uri, imageView, sampledUserHeadOptions);
    }

    public static void displayOrgIcon(Context context, String uri, ImageView imageView) {
        ImageLoader.a().a(uri, imageView, orgIconOptions);
    }

    public static void displayUserHead(Context context, String uri, ImageView imageView) {
        ImageLoader.a().a(uri, imageView, userHeadOptions);
    }

    public static void displayRoundedUserHead(Context context, String uri, ImageView imageView) {
        ImageLoader.a().a(uri, imageView, roundedUserHeadOptions);
    }

}
