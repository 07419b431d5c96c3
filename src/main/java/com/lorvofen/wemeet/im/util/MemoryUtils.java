/*
 * Reports device memory in bytes: free memory from ActivityManager's MemoryInfo.availMem, and
 * total memory parsed from the MemTotal line of /proc/meminfo. The two methods are independent and
 * share no state.
 */
package com.lorvofen.wemeet.im.util;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Memory figures of the device, in bytes, for the low-memory report.
 */
public class MemoryUtils {

    public static long getAvailableMemory(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info.availMem;
    }

    /** The device's total memory from /proc/meminfo; 0 when it can't be read. */
    public static long getTotalMemory() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // A line such as "MemTotal:  3887620 kB" loses its label and unit, leaving
                    // "3887620", which times 1024 gives 3980922880 bytes.
                    String kb = line.substring("MemTotal:".length()).replace("kB", "").trim();
                    return Long.parseLong(kb) * 1024;
                }
            }
        } catch (IOException e) {
            Logger.logError("meminfo: " + e.getMessage());
        } catch (NumberFormatException e) {
            // A value that is not a whole number stops the search and falls through to 0, the same
            // as a missing line.
            Logger.logError("meminfo: " + e.getMessage());
        } finally {
            // Also runs when the value is returned from inside the loop, so the reader is closed
            // on every path.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // closing a read-only file
                }
            }
        }
        return 0;
    }
}
