package com.lorvofen.wemeet.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorvofen.wemeet.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Bitmap chores: decode options and configs for the image loader, saving, thumbnails,
 * re-compression before upload or crop, QR cards and camera frames for the QR scanner.
 */
public class ImageUtils {

    /** Longest side of a photo that is re-compressed for upload or crop. */
    private static final int MAX_SIDE = 1280;

    /** Below this heap the loaders decode into RGB_565 whatever config they ask for. */
    private static final long LOW_HEAP = 64L * 1024 * 1024;

    /** The config to decode with: RGB_565 on a small heap, else the one asked for. */
    public static Bitmap.Config toSafeConfig(Bitmap.Config config) {
        // maxMemory is this app's heap limit; 64 MB is 67108864 bytes. RGB_565 takes 2 bytes per
        // pixel against 4 for ARGB_8888.
        if (Runtime.getRuntime().maxMemory() <= LOW_HEAP) {
            return Bitmap.Config.RGB_565;
        }
        return config;
    }

    public static Bitmap.Config getBitmapConfig(Bitmap.Config config) {
        return toSafeConfig(config);
    }

    /** Decode options in the (safe) config, purgeable so the system may drop the pixels. */
    public static BitmapFactory.Options createOptions(Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = toSafeConfig(config);
        // Both flags are honoured only on older Android versions and ignored from Lollipop on.
        options.inPurgeable = true;
        options.inInputShareable = true;
        return options;
    }

    public static BitmapFactory.Options createDecodeOptions(Bitmap.Config config) {
        return createOptions(config);
    }

    public static BitmapFactory.Options createDecodingOptions(Bitmap.Config config) {
        return createOptions(config);
    }

    /** Recycles the bitmap unless it is null or recycled already; returns null for the field. */
    public static Bitmap recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return null;
    }

    /** The image in the file, or null when it can't be decoded (or memory runs out). */
    public static Bitmap decodeBitmapFile(String path) {
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            Logger.logError("decode " + path + ": out of memory");
            return null;
        }
    }

    /** Saves the bitmap as JPEG (quality 90) under the name in the app's temp folder; returns its path. */
    public static String saveToSdcard(Bitmap bitmap, String fileName) throws IOException {
        File file = new File(FileUtils.getTmpDir(), fileName);
        writeBitmap(bitmap, file, Bitmap.CompressFormat.JPEG, 90);
        return file.getPath();
    }

    public static String saveBitmapToFile(Bitmap bitmap, String fileName) throws IOException {
        return saveToSdcard(bitmap, fileName);
    }

    /** Writes the bitmap as PNG; false when the file can't be written. */
    public static boolean saveAsPng(File file, Bitmap bitmap) {
        try {
            writeBitmap(bitmap, file, Bitmap.CompressFormat.PNG, 100);
            return true;
        } catch (IOException e) {
            Logger.logError("save png " + file + ": " + e.getMessage());
            return false;
        }
    }

    private static void writeBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality)
            throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is not checked; a folder that could not be made shows up as the
            // stream's FileNotFoundException.
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            // A false from compress becomes an IOException, so callers see a single failure path.
            if (!bitmap.compress(format, quality, out)) {
                throw new IOException("compress failed: " + file);
            }
        } finally {
            // Closed in finally so the file is released even when compress fails.
            out.close();
        }
    }

    /**
     * The image in the file scaled down so that it fits maxWidth x maxHeight (never up), turned
     * upright by its EXIF orientation; null when it can't be decoded.
     */
    private static Bitmap decodeScaled(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This pass reads only the header and allocates no pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // Sizes of 0 or less mean the file is no decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int degrees = exifDegrees(path);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        // The sides are swapped for 90 and 270 degrees so the box is measured against the upright
        // picture.
        if (degrees == 90 || degrees == 270) {
            width = bounds.outHeight;
            height = bounds.outWidth;
        }
        int sample = 1;
        // The sample doubles while halving still leaves both sides at least the box. For 4000x3000
        // into 1280x1280: 2000x1500 fits the test and 1000x750 does not, so the sample is 2.
        while (width / (sample * 2) >= maxWidth && height / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Logger.logError("decode " + path + ": out of memory");
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        // The bitmap is still in file orientation, so when turned its height is held against
        // maxWidth. Capping at 1 never enlarges. In the example, min(1280/2000, 1280/1500) = 0.64
        // gives 1280x960.
        float scale = Math.min(1f, Math.min((float) maxWidth / (degrees % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight()),
                (float) maxHeight / (degrees % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth())));
        // No new bitmap when neither scaling nor turning is needed.
        if (scale >= 1f && degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Scale, then rotate about the origin; createBitmap moves the transformed rectangle back
        // into view.
        matrix.postRotate(degrees);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can return the source itself, which must not be recycled then.
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    private static int exifDegrees(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Mirrored orientations and unreadable EXIF count as 0, so those images are not
            // turned.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Writes a JPEG of the image at most 1280 pixels on its longest side (upright) to dest;
     * false when the source can't be read or dest written.
     */
    public static boolean compressFile(String src, String dest) {
        Bitmap bitmap = decodeScaled(src, MAX_SIDE, MAX_SIDE);
        if (bitmap == null) {
            return false;
        }
        try {
            writeBitmap(bitmap, new File(dest), Bitmap.CompressFormat.JPEG, 80);
            return true;
        } catch (IOException e) {
            Logger.logError("compress " + src + ": " + e.getMessage());
            return false;
        } finally {
            // The scaled bitmap is recycled whether or not the write succeeds.
            bitmap.recycle();
        }
    }

    /**
     * Re-writes the image file in place, upright and at most 1280 pixels on its longest side,
     * before it is cropped or shown again. A "file://" uri is taken as its path; an image that is
     * upright and small enough already, or no readable local image, is left alone.
     */
    public static void recompressInPlace(String path) {
        if (path == null) {
            return;
        }
        if (path.startsWith("file://")) {
            // Only the scheme is stripped; percent escapes in the uri stay as they are.
            path = path.substring("file://".length());
        }
        if (!new File(path).isFile()) {
            return;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // an upright image within the size is left as it is
        if (bounds.outWidth <= MAX_SIDE && bounds.outHeight <= MAX_SIDE && exifDegrees(path) == 0) {
            return;
        }
        // Source and destination are the same file: the image is fully decoded before the file is
        // opened for writing.
        compressFile(path, path);
    }

    /**
     * A thumbnail of the image that fits width x height, as a JPEG beside it ("a/b.jpg" gives
     * "a/b_thumb.jpg"); its path, or null when the image can't be read or the thumbnail written.
     */
    public static String createThumbnail(String path, int width, int height, int quality) {
        if (path == null) {
            return null;
        }
        Bitmap bitmap = decodeScaled(path, width, height);
        if (bitmap == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        // A dot counts only after the last slash, so "a.b/c" gives "a.b/c_thumb.jpg".
        String base = dot > slash ? path.substring(0, dot) : path;
        String thumbPath = base + "_thumb.jpg";
        try {
            writeBitmap(bitmap, new File(thumbPath), Bitmap.CompressFormat.JPEG, quality);
            return thumbPath;
        } catch (IOException e) {
            Logger.logError("thumbnail " + path + ": " + e.getMessage());
            return null;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * A width x height QR code of the content (black on white) with the avatar image drawn in
     * its middle at a fifth of its size; hints are zxing's encode hints.
     */
    public static Bitmap createQrCode(String content, String avatarPath, int width, int height,
                                      Map<EncodeHintType, ?> hints) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // A set bit is a dark module.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap qr = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        qr.setPixels(pixels, 0, w, 0, 0, w, h);
        Bitmap avatar = avatarPath == null ? null : decodeBitmapFile(avatarPath);
        if (avatar != null) {
            // A fifth of the shorter side: 500x500 gives a 100-pixel square at 200,200. The
            // covered centre has to stay within what the error-correction level in hints can
            // recover.
            int size = Math.min(w, h) / 5;
            int left = (w - size) / 2;
            int top = (h - size) / 2;
            // A null source rect draws the whole avatar, stretched to the square.
            new Canvas(qr).drawBitmap(avatar, null, new Rect(left, top, left + size, top + size), null);
            avatar.recycle();
        }
        return qr;
    }

    /**
     * The bitmap as an NV21 frame (luminance plane, then interleaved V/U at half resolution), the
     * form the QR scanner reads camera frames in.
     */
    public static byte[] bitmapToNv21(int width, int height, Bitmap bitmap) {
        int[] argb = new int[width * height];
        // width and height must not exceed the bitmap's, or getPixels throws.
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // Luma w*h plus chroma w*h/2; 640x480 gives 460800 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        int yIndex = 0;
        int uvIndex = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                // Integer BT.601 form with luma in 16..235 and chroma centred on 128.
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                yuv[yIndex++] = (byte) clamp(y);
                // One V/U pair per 2x2 block, taken from its top-left pixel; V before U is the
                // NV21 order. The bound keeps odd sizes inside the array.
                if (j % 2 == 0 && i % 2 == 0 && uvIndex + 1 < yuv.length) {
                    yuv[uvIndex++] = (byte) clamp(v);
                    yuv[uvIndex++] = (byte) clamp(u);
                }
            }
        }
        return yuv;
    }

    private static int clamp(int value) {
        // Keeps the value within one byte before the cast; values 128..255 are then stored as
        // negative bytes, which is expected.
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    /** Shows the user's avatar (the round user head of AvatarDisplayHelper). */
    public static void displayAvatar(Context context, String uri, ImageView imageView) {
        AvatarDisplayHelper.displayUserHead(context, uri, imageView);
    }
}
