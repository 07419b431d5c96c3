package com.lorvofen.wemeet.base.camera.gpuimage.tools;

/**
 * Determines what rotation, if any, should be used to display or capture the
 * image.
 */
public enum Rotation {
    /**
     * Values name the rotation in 90-degree steps, from none up to 270.
     */
    NORMAL,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270,
}
