/*
 * Builds the app's folder paths under external storage and the public Pictures and Movies folders,
 * creating each folder when it is asked for. New chat media files are named by kind and current
 * time. Chat folders are named by chat type and participant ids, and removeDataDir parses those
 * names back to delete one user's one-to-one chats. The remaining methods copy streams to files,
 * unpack zips into a folder and resolve a content or file uri to a filesystem path through the
 * media provider.
 */
package com.lorvofen.wemeet.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Where the app keeps its files on external storage, and the file chores around them.
 * <pre>
 * WeMeet/tmp                       temporary files (avatar crops)
 * WeMeet/effect/                   downloaded special effects, unzipped in place
 * WeMeet/msg/2_A_B/                media of the one-to-one chat of users A &lt; B
 * WeMeet/msg/1_G/                  media of group G
 * WeMeet/&lt;uid&gt;/cache, story/photos, story/videos   per user
 * Pictures/WeMeet, Movies/WeMeet   photos and videos saved for the gallery
 * </pre>
 * Every directory getter creates its directory.
 */
public class FileUtils {

    private static final String APP_DIR = "WeMeet";

    /**
     * Creates the folder and any missing parents when it is absent, then returns the same File so
     * the getters can chain.
     */
    private static File dir(File file) {
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    private static File getRootDir() {
        return dir(new File(Environment.getExternalStorageDirectory(), APP_DIR));
    }

    private static File getUserDir(long uid) {
        return dir(new File(getRootDir(), String.valueOf(uid)));
    }

    public static File getPublicImagesDir() {
        return dir(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), APP_DIR));
    }

    public static File getVideosDir() {
        return dir(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), APP_DIR));
    }

    /** The gallery folder for saved images, with a trailing separator. */
    public static String getImageSaveDir() {
        // getSaveDirectory and getMsgDir return this same path.
        return getPublicImagesDir().getPath() + File.separator;
    }

    public static String getSaveDirectory() {
        return getImageSaveDir();
    }

    public static String getMsgDir() {
        return getImageSaveDir();
    }

    public static String getTmpDir() {
        return dir(new File(getRootDir(), "tmp")).getPath();
    }

    public static String getCacheDir(long uid) {
        return dir(new File(getUserDir(uid), "cache")).getPath();
    }

    /** The user's story folder, with a trailing separator. */
    public static String getStoryDir(long uid) {
        // Because this string ends with a separator, the photos and videos getters below can use
        // it as a parent path.
        return dir(new File(getUserDir(uid), "story")).getPath() + File.separator;
    }

    public static String getStoryPhotosDir(long uid) {
        return dir(new File(getStoryDir(uid), "photos")).getPath();
    }

    public static String getStoryVideosDir(long uid) {
        return dir(new File(getStoryDir(uid), "videos")).getPath();
    }

    /** The special effects folder, with a trailing separator. */
    public static String getEffectDir() {
        return dir(new File(getRootDir(), "effect")).getPath() + File.separator;
    }

    /**
     * Media folder of a chat: type 2 is a one-to-one chat between the two users (either order),
     * type 1 a group chat, whose group id is the last argument.
     */
    private static File getChatDir(int type, long from, long to) {
        String name;
        // For type 2 the smaller id goes first, so both users get the same folder: from 9 and to
        // 4, or from 4 and to 9, both give "2_4_9". Any other type uses only to, so type 1 with to
        // 7 gives "1_7" and from is ignored.
        if (type == 2) {
            name = type + "_" + Math.min(from, to) + "_" + Math.max(from, to);
        } else {
            name = type + "_" + to;
        }
        return dir(new File(new File(getRootDir(), "msg"), name));
    }

    /**
     * Creates the chat folder but not the file itself.
     */
    public static String getFilePath(int type, long from, long to, String fileName) {
        return new File(getChatDir(type, from, to), fileName).getPath();
    }

    /** A new voice file of the chat (Ogg Speex, as the recorder writes it). */
    public static String getFilePath(int type, long from, long to) {
        return getFilePath(type, from, to, "VOICE_" + System.currentTimeMillis() + ".spx");
    }

    public static String newAudioPath(int type, long uid, long target) {
        return getFilePath(type, uid, target);
    }

    public static String getVoiceFilePath(int type, long uid, long target) {
        return newAudioPath(type, uid, target);
    }

    /** A new photo file of the chat, for the camera to write. */
    public static String newImagePath(int type, long uid, long target) {
        return getFilePath(type, uid, target, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    public static String getCameraFilePath(int type, long uid, long target) {
        return newImagePath(type, uid, target);
    }

    /** Deletes the media of the user's one-to-one chats. */
    public static void removeDataDir(long uid) {
        // If the msg folder is missing or cannot be listed, listFiles returns null and nothing is
        // deleted.
        File[] chats = new File(getRootDir(), "msg").listFiles();
        if (chats == null) {
            return;
        }
        for (File chat : chats) {
            String[] parts = chat.getName().split("_");
            // Only three-part names starting with "2" match, so group folders such as "1_7" stay.
            // The uid is compared in either slot: uid 4 matches both "2_4_9" and "2_1_4".
            if (parts.length == 3 && parts[0].equals("2")
                    && (parts[1].equals(String.valueOf(uid)) || parts[2].equals(String.valueOf(uid)))) {
                delete(chat);
            }
        }
    }

    /**
     * Works depth first, deleting children before their folder, because File.delete cannot remove
     * a folder that is not empty. A plain file lists nothing and is deleted directly.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void copyFile(File src, File dest) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            copy(in, dest);
        } finally {
            // The source stream is closed even when the copy throws.
            in.close();
        }
    }

    /**
     * Leaves the input stream open, which lets unzip keep reading the same ZipInputStream after
     * each entry. The output file is created or truncated, and is closed even on error.
     */
    private static void copy(InputStream in, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, and only the n bytes actually read are written.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /** Unpacks the zip into the folder, keeping the entries' folders. */
    public static void unzip(File zipFile, String destDir) throws IOException {
        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                // An entry whose canonical path is not below destDir, such as "../x", is skipped.
                // The added separator keeps a sibling such as "/a/fx2/y" from passing as a child
                // of "/a/fx".
                if (!target.getCanonicalPath().startsWith(new File(destDir).getCanonicalPath() + File.separator)) {
                    zip.closeEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // copy makes a file entry's parent folders, so zips without folder entries
                    // still unpack.
                    copy(zip, target);
                }
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
    }

    /**
     * The file path behind a content or file uri (documents of the media provider included), or
     * null when it has none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file uri needs no lookup: its path is the answer.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Media provider document ids look like "image:42". The part before the colon picks the
        // media table and the part after is the _id queried there; anything other than video or
        // audio is looked up as an image.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            Uri contentUri;
            if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            return queryData(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
        }
        // Any other uri is asked directly for its DATA column.
        return queryData(context, uri, null, null);
    }

    private static String queryData(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, selection, args, null);
        // A null cursor or an empty result gives null; once a cursor exists it is closed on every
        // path.
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
