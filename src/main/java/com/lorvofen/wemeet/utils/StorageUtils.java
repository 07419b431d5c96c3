package com.lorvofen.wemeet.utils;

/**
 * The user's folder for temporary files of the event screens (the cache folder of FileUtils).
 */
public class StorageUtils {

    public static String getUserDir(long uid) {
        // This is the same folder PathUtils.getUserDir gives, and it is created when missing.
        return FileUtils.getCacheDir(uid);
    }

    public static String getUserDirectory(long uid) {
        return getUserDir(uid);
    }
}
