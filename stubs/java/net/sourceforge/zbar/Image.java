/*
 * Stand-in for zbar's Image (net.sourceforge.zbar): a frame to scan, as 8-bit luminance rows
 * ("Y800"; the Y plane of an NV21 camera frame is the same), with an optional crop.
 */
package net.sourceforge.zbar;

public class Image {

    private final int width;
    private final int height;
    private byte[] data;
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;

    /** format names the pixel layout; callers give "Y800", the only one read here. */
    public Image(int width, int height, String format) {
        // This stub drops the format and always reads the data as 8-bit luminance, while zbar's
        // Image keeps the format.
        this.width = width;
        this.height = height;
        this.cropWidth = width;
        this.cropHeight = height;
    }

    /** Limits the scan to the given area; parts of it outside the frame are left out. */
    public void setCrop(int x, int y, int width, int height) {
        cropX = Math.max(0, Math.min(x, this.width));
        cropY = Math.max(0, Math.min(y, this.height));
        cropWidth = Math.max(0, Math.min(width, this.width - cropX));
        cropHeight = Math.max(0, Math.min(height, this.height - cropY));
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    byte[] getData() {
        return data;
    }

    int getCropX() {
        return cropX;
    }

    int getCropY() {
        return cropY;
    }

    int getCropWidth() {
        return cropWidth;
    }

    int getCropHeight() {
        return cropHeight;
    }
}
