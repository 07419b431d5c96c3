/*
 * Scales a width and height pair so the longer side becomes maxSize while the aspect ratio is
 * kept.
 */
package com.lorvofen.wemeet.im.util;

public class AspectRatioUtil {

    public static int[] computeScaledSize(int[] dim, int maxSize) {
        // Only a two-element array is accepted, and any other length returns null.
        if (dim.length != 2) {
            return null;
        }

        int origWidth = dim[0];
        int origHeight = dim[1];

        int newWidth;
        int newHeight;

        // compute scaling factor (but only once)
        if (origWidth > origHeight)   {
            newWidth = maxSize;
            newHeight = (int)(origHeight * ((double)maxSize / origWidth));
        } else {
            newHeight = maxSize;
            newWidth = (int)(origWidth * ((double)maxSize / origHeight));
        }

        return new int[] {newWidth, newHeight};
    }


}
