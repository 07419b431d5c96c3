/*
 * Watches the external image store and, when the newest image is in a bucket named "Screenshots"
 * and was taken less than 3000 ms before the check, posts message code 272 to the handler. The
 * same handler delivers the onChange callbacks and receives that message.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

public class ScreenshotObserver extends ContentObserver {
    private Context context;
    private Handler handler;

    public ScreenshotObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The rows are sorted ascending by DATE_ADDED, so moveToLast lands on the most recently
        // added image.
        Cursor c = context.getContentResolver().query(uri, null, null, null, "DATE_ADDED");
        if (c != null && c.moveToLast()) {
            long currentTime = System.currentTimeMillis();
            String dirName = c.getString(c.getColumnIndex("bucket_display_name"));
            String dateTaken = c.getString(c.getColumnIndex("datetaken"));
            // Close the cursor before returning when the date is missing.
            if (dateTaken == null || dateTaken.equals("")) {
                c.close();
                return;
            }
            long dateTakenMillis = Long.parseLong(dateTaken);
            long between = currentTime - dateTakenMillis;
            c.close();
            // Example: an image taken 1000 ms before the check gives between = 1000, which is
            // under 3000, so the message is sent. At 5000 ms nothing is sent.
            if ("Screenshots".equals(dirName) && between < 3000) {
                handler.obtainMessage(272).sendToTarget();
            }

        } else if (c != null) {
            c.close();
        }
    }

}
