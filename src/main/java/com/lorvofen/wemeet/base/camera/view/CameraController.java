/*
 * Applies android.hardware.Camera settings on behalf of the camera view: releasing a camera,
 * switching the flash between off and torch, picking 4:3 preview and picture sizes with JPEG
 * output, and reading or setting zoom. It holds no camera state of its own, so every method takes
 * the Camera to act on. The methods that change settings read the camera's Parameters, modify them
 * and write them back with setParameters. Preview and picture sizes are both chosen by the private
 * findBestSize, each with its own target height.
 */
package com.lorvofen.wemeet.base.camera.view;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class CameraController {
    /**
     * Log tag for the size choice; setFlashMode logs under the same literal string.
     */
    private final String tag = "CameraFunction";

    /*****
     * 释放对象
     */
    public void release(Camera camera) {
        // A null camera is a no-op, and any exception from stopping or releasing is swallowed, so
        // this method never throws to its caller.
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
            } catch (Exception e) {

            }
        }
    }

    /*****
     * 设置闪光灯
     */
    public void setFlashMode(Camera camera, CameraView.FlashMode flashMode) {
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        List<String> supportedFlashModes = params.getSupportedFlashModes();
        if (supportedFlashModes == null) {
            return;
        }
        // Only TORCH has its own case: ON and AUTO fall into default and switch the flash off.
        switch (flashMode) {
            case OFF:
            default:
                if (supportedFlashModes.contains("off") && !params.getFlashMode().equals("off")) {
                    params.setFlashMode("off");
                }
                break;
            case TORCH:
                if (supportedFlashModes.contains("torch") && !params.getFlashMode().equals("torch")) {
                    params.setFlashMode("torch");
                }
                break;
        }
        // Parameters are written back even when the flash mode was already the requested one.
        camera.setParameters(params);
        Log.i("CameraFunction", "The camera flash is : " + params.getFlashMode());
    }

    /***
     * 根据预览时，Camera的高度, 宽度，来适配最合适的预览尺寸和最终保存尺寸
     */
    public void setPreviewAndPictureSize(Camera pCamera, int width, int height) {
        Camera.Parameters parameters = pCamera.getParameters();
        try {
            Camera.Size previewSize;
            List<Camera.Size> previewList = parameters.getSupportedPreviewSizes();
            // The width argument is used as the wanted height; CameraView passes 720 here. If the
            // list is empty or null, the exception is caught and the camera's current preview size
            // stays.
            previewSize = findBestSize(previewList, width);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        } catch (Exception e) {
        }
        // 预览格式
        parameters.setPreviewFormat(ImageFormat.NV21);
        try {
            Camera.Size bestSize;
            List<Camera.Size> pictureSizeList = parameters.getSupportedPictureSizes();
            // The height argument is the target here (480 from CameraView); a failure leaves the
            // current picture size.
            bestSize = findBestSize(pictureSizeList, height);
            parameters.setPictureSize(bestSize.width, bestSize.height);// 保存尺寸
        } catch (Exception e) {
        }
        // 保存质量
        parameters.setPictureFormat(ImageFormat.JPEG);// 图片格式
        // 100 is the top of the JPEG quality range, for the picture and its thumbnail alike.
        parameters.setJpegQuality(100);
        parameters.setJpegThumbnailQuality(100);
        try {
            // If the camera rejects the combined parameters, the error is only printed and none of
            // the settings above take effect.
            pCamera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only 4:3 sizes (height/width == 0.75) are considered. An exact height match wins at once;
     * otherwise the smallest height above the target is kept, or the largest one if all lie below. A null list
     * returns null, and an empty list throws; both are caught by the caller.
     */
    private Camera.Size findBestSize(List<Camera.Size> pPreviewSizeList, int width) {
        if (pPreviewSizeList == null) {
            return null;
        }
        // Starts from the first entry; an empty list throws IndexOutOfBoundsException here.
        Camera.Size size = pPreviewSizeList.get(0);/*先默认放一个值*/
        for (Camera.Size iSize : pPreviewSizeList) {/*只考虑高宽比为0.75的尺寸*/
            // Needs an exact 0.75 ratio: 640x480 and 1280x960 pass, while 1280x720 gives 0.5625
            // and is skipped.
            double ratio = (double) iSize.height / iSize.width;
            double intervalDiff = Math.abs(ratio - 0.75);
            if (intervalDiff == 0) {
                //如果第一个不合适
                if (size.height != size.width * 0.75) {
                    size = iSize;
                    continue;
                }
                //找到目标高度，退出
                if (iSize.height == width) {
                    size = iSize;
                    Log.i(tag,"optimizeWidth: " + size.width);
                    Log.i(tag,"optimizeHeight: " + size.height);
                    return size;
                }
                //当前size的高度小于目标值且iSize更大时，选用iSize
                if (size.height < width && iSize.height > size.height) {
                    size = iSize;
                    continue;
                }
                //当前size的高度大于目标值且iSize仍高于目标但更小时，选用iSize
                if (size.height > width && iSize.height > width && iSize.height < size.height) {
                    size = iSize;
                    continue;
                }
            }
        }
        Log.i(tag,"optimizeWidth: " + size.width);
        Log.i(tag,"optimizeHeight: " + size.height);
        return size;
    }

    /**
     * 设置相机缩放大小
     *
     * @param zoom 相机缩放值
     */
    public boolean setZoomLevel(Camera camera, int zoom) {
        boolean isChange = false;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // No range check is done here; CameraView clamps the level against getMaxZoom before
            // calling.
            if (parameters.isZoomSupported()) {
                parameters.setZoom(zoom);
                camera.setParameters(parameters);
                isChange = true;
            }
        }
        return isChange;
    }

    /**
     * 获取相机最大缩放值
     */
    public int getMaxZoom(Camera camera) {
        if (camera == null) {
            return -1;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) {
            return -1;
        }
        // The result is capped at 40; -1 means no camera or no zoom support.
        if (parameters.getMaxZoom() > 40)
            return 40;
        return parameters.getMaxZoom();
    }
}
