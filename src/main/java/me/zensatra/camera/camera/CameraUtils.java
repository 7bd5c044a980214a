/*
 * Process-wide holder of one android.hardware.Camera. openCamera opens the first camera whose
 * facing matches cameraPosition and caches it, and later calls reuse it until releaseCamera clears
 * it. A new position therefore only takes effect after a release; switchCamera does both steps.
 * The open, switch and release methods synchronize on the singleton, and getOptimalPreviewSize is
 * a stand-alone helper for choosing a preview size.
 */
package me.zensatra.camera.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import java.util.List;

/**
 * 共享的相机实例：按所选朝向（前置/后置）打开，切换时先释放。
 */
public class CameraUtils {

    private static final CameraUtils INSTANCE = new CameraUtils();

    private Camera camera;
    private int cameraPosition = Camera.CameraInfo.CAMERA_FACING_BACK;

    private CameraUtils() {
    }

    public static CameraUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 已打开时直接返回；打不开（没有该朝向的相机、被占用、无权限）时返回 null。
     */
    public synchronized Camera openCamera() {
        // Returns the cached camera even if setCameraPosition has since chosen the other facing.
        if (camera != null) {
            return camera;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Only the first matching id is tried; if it fails to open, the loop still stops and null
        // is returned.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == cameraPosition) {
                try {
                    camera = Camera.open(id);
                } catch (RuntimeException e) {
                    camera = null;
                }
                break;
            }
        }
        return camera;
    }

    public int getCameraPosition() {
        return cameraPosition;
    }

    /**
     * @param position Camera.CameraInfo.CAMERA_FACING_BACK 或 CAMERA_FACING_FRONT，下次 openCamera 生效
     */
    public void setCameraPosition(int position) {
        cameraPosition = position;
    }

    /**
     * 释放当前相机并换到另一朝向，下次 openCamera 打开新的相机。
     */
    public synchronized void switchCamera() {
        releaseCamera();
        cameraPosition = cameraPosition == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public synchronized void releaseCamera() {
        if (camera != null) {
            // The preview callback is cleared before stopping and releasing, so no frame reaches a
            // listener after release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * 在 sizes 中选宽高比最接近 w:h（不分横竖）的尺寸，比例相同时选高度最接近的。
     */
    public Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // Orientation-free ratio: 1080x1920 and 1920x1080 both give about 1.778; max(1, ...) keeps
        // a zero side from dividing by zero.
        double target = (double) Math.max(w, h) / Math.max(1, Math.min(w, h));
        int targetHeight = Math.min(w, h);
        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        int bestHeightDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) Math.max(size.width, size.height) / Math.max(1, Math.min(size.width, size.height));
            double ratioDiff = Math.abs(ratio - target);
            int heightDiff = Math.abs(Math.min(size.width, size.height) - targetHeight);
            // Ratios within 0.01 count as equal, and then the smaller height gap wins. For
            // example, with target 1.778 and height 1080, 1920x1080 (gap 0) beats 1280x720 (gap
            // 360); the first size is always accepted.
            if (ratioDiff < bestRatioDiff - 0.01
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && heightDiff < bestHeightDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestHeightDiff = heightDiff;
            }
        }
        // Null only for a null or empty list.
        return best;
    }

    /**
     * Reports the device feature only, not whether the currently selected camera has a flash.
     */
    public static boolean hasFlash(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
