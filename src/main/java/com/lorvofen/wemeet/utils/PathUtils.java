package com.lorvofen.wemeet.utils;

/**
 * The user's folder for temporary files (the cache folder of FileUtils).
 */
public class PathUtils {

    public static String getUserDir(long uid) {
        // This is the same folder StorageUtils.getUserDir gives, and it is created when missing.
        return FileUtils.getCacheDir(uid);
    }
}
