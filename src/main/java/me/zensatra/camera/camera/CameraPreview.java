/*
 * Shows the camera preview on a SurfaceView and drives the camera through the CameraUtils
 * singleton. When the surface is created it opens the camera, binds the surface, sets the portrait
 * or landscape rotation and the preview size from getCameraPreviewSize, then starts the preview
 * and focuses. Destroying the surface releases the camera, clears the cached size and removes this
 * view's surface callback, so the owner re-adds it through addCallback or onStart before the
 * surface returns. A SensorController started in onStart calls focus through its listener.
 */
package me.zensatra.camera.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import me.zensatra.camera.utils.ScreenUtils;

/**
 * 描述：Surface 管理类。
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static String TAG = CameraPreview.class.getName();

    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    private AutoFocusManager mAutoFocusManager;
    /**
     * Cached preview size; it is cleared in surfaceDestroyed so the next surface picks a size
     * again.
     */
    private Camera.Size size;
    private SensorController mSensorController;


    public CameraPreview(Context context) {
        super(context);
        init(context);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CameraPreview(Context context, AttributeSet attributeSet, int defStyleAttr,
                         int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setKeepScreenOn(true);
        // The push-buffer type was required for camera preview on old platform versions and is
        // ignored on newer ones.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSensorController = SensorController.getInstance(context.getApplicationContext());
    }

    /**
     * 切换前置/后置
     */
    public void switchCamera() {
        // After CameraUtils flips the camera, surfaceCreated is called directly on the existing
        // holder to open and configure the new camera, because the surface itself is not
        // recreated.
        CameraUtils.getInstance().switchCamera();
        surfaceCreated(getHolder());
        startPreview();
    }

    public Camera getCamera() {
        // The fallback opens the camera through CameraUtils without storing it in mCamera.
        return this.mCamera != null ? this.mCamera : CameraUtils.getInstance().openCamera();
    }

    public Camera.Size getCameraPreviewSize() {
        // Only the first call picks a size; later calls return the cache until surfaceDestroyed
        // clears it.
        if (size != null) {
            return size;
        }
        // Assigns mCamera as a side effect, so calling this from the activity also opens the
        // camera.
        mCamera = CameraUtils.getInstance().openCamera();
        Camera.Parameters parameter = mCamera.getParameters();
        List<Camera.Size> sizes = parameter.getSupportedPreviewSizes();
        Camera.Size previewSize = null;
        final List<Camera.Size> sizeList = new ArrayList<>(5);
        // Collects up to five 4:3 sizes, tested as width*3 == height*4 (1440x1080 gives 4320 on
        // both sides). The scan also stops at the first non-4:3 size shorter than 720 pixels.
        for (Camera.Size s : sizes) {
            if ((s.width * 3) == (s.height * 4)) {
                sizeList.add(s);
                if (sizeList.size() == 5) {
                    break;
                }
            } else if (s.height < 720) {
                break;
            }
        }
        if (sizeList.size() > 0) {
            // The last 4:3 size collected becomes the preview size, so with five matches the fifth
            // is used.
            previewSize = sizeList.get(sizeList.size() - 1);
        } else {
            for (Camera.Size s : sizes) {
                if ((s.width * 9) == (s.height * 16)) {
                    sizeList.add(s);
                    if (sizeList.size() == 5) {
                        break;
                    }
                } else if (s.height < 720) {
                    break;
                }
            }
        }
        if (previewSize == null) {
            // 按屏幕宽度和 4:3 比例选取最合适的预览尺寸
            int screenW = ScreenUtils.getScreenWidth(getContext());
            // Integer math: a screen width of 1080 gives a target height of 1080 * 4 / 3 = 1440.
            int screenH = screenW * 4 / 3;
            previewSize = CameraUtils.getInstance().getOptimalPreviewSize(sizes, screenW, screenH);
        }
        size = previewSize;
        return previewSize;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.mCamera = CameraUtils.getInstance().openCamera();
        if (this.mCamera == null) {
            return;
        }
        try {
            this.mCamera.setPreviewDisplay(holder);
            Camera.Parameters parameters = this.mCamera.getParameters();

            // Portrait rotates both the on-screen preview and the rotation recorded for captured
            // pictures by 90 degrees; landscape uses 0.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.mCamera.setDisplayOrientation(90);
                parameters.setRotation(90);
            } else {
                this.mCamera.setDisplayOrientation(0);
                parameters.setRotation(0);
            }
            Camera.Size size = getCameraPreviewSize();
            parameters.setPreviewSize(size.width, size.height);
            this.mCamera.setParameters(parameters);
            this.mCamera.startPreview();
            focus();
        } catch (Exception e) {
            Log.d(TAG,
                    "Error setting mCamera preview: " + e.getMessage());
            // The retry repeats the orientation setup and starts the preview without setting the
            // preview size or calling setPreviewDisplay again, so the camera keeps whatever size
            // it already had. A second failure leaves mCamera null with no preview.
            try {
                Camera.Parameters parameters = this.mCamera.getParameters();
                if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                    this.mCamera.setDisplayOrientation(0);
                    parameters.setRotation(0);
                } else {
                    this.mCamera.setDisplayOrientation(90);
                    parameters.setRotation(90);
                }
                this.mCamera.setParameters(parameters);
                this.mCamera.startPreview();
                focus();
            } catch (Exception ex) {
                e.printStackTrace();
                this.mCamera = null;
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Because the cached size is cleared and this callback removed before release, a returning
        // surface needs addCallback first and then picks its size again.
        size = null;
        holder.removeCallback(this);
        release();
    }

    public void release() {
        // CameraUtils releases the camera itself; this view only drops its own reference.
        CameraUtils.getInstance().releaseCamera();
        if (mAutoFocusManager != null) {
            mAutoFocusManager.stop();
            mAutoFocusManager = null;
        }
        this.mCamera = null;
    }

    public void focus() {
        if (this.mCamera != null) {
            try {
                // Autofocus runs without a callback; the camera throws when it cannot focus, for
                // example while no preview is running, and that exception is only logged.
                this.mCamera.autoFocus(null);
            } catch (Exception e) {
                Log.d(TAG, "takePhoto " + e);
            }
        }
    }

    /**
     * Toggles between OFF and TORCH and returns whether the torch is now on. A camera without a
     * flash (null flash mode) is left as it is and reports off.
     */
    public boolean switchFlashLight() {
        if (this.mCamera != null) {
            Camera.Parameters parameters = this.mCamera.getParameters();
            if (parameters.getFlashMode() == null) {
                return false;
            }
            if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                this.mCamera.setParameters(parameters);
                return true;
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                this.mCamera.setParameters(parameters);
                return false;
            }
        }
        return false;
    }

    public void takePhoto(Camera.PictureCallback pictureCallback) {
        if (this.mCamera != null) {
            try {
                // Only the JPEG callback is passed; the shutter and raw callbacks are null.
                this.mCamera.takePicture(null, null,
                        pictureCallback);
            } catch (Exception e) {
                Log.d(TAG, "takePhoto " + e);
            }
        }
    }

    public void startPreview() {
        if (this.mCamera != null) {
            this.mCamera.startPreview();
        }
    }

    public void onStart() {
        // Re-adding the callback lets the next surfaceCreated reopen the camera after
        // surfaceDestroyed removed it. Each call also installs a fresh focus listener, so the
        // sensor controller's onFocus refocuses this view.
        addCallback();
        if (mSensorController != null) {
            mSensorController.onStart();
            mSensorController.setCameraFocusListener(new SensorController.CameraFocusListener() {
                @Override
                public void onFocus() {
                    focus();
                }
            });
        }
    }

    public void onStop() {
        if (mSensorController != null) {
            mSensorController.onStop();
        }
    }

    public void addCallback() {
        if (this.mSurfaceHolder != null) {
            this.mSurfaceHolder.addCallback(this);
        }
    }

}
