// STAND-IN for the face-liveness SDK and its camera (cn.valnetia.liveness; served by no registry).
package cn.valnetia.liveness;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Stand-in for the face-liveness SDK's camera screen (the SDK is not served by any registry). It
 * does no face or liveness detection: it opens the front camera (else the first one), takes the
 * first preview frame as a JPEG and completes with it, Base64-encoded, as "bestImage0". A camera
 * that cannot be opened completes with Error_Timeout.
 */
public class FaceLivenessActivity extends Activity implements Camera.PreviewCallback {

    /** True once a frame has been captured. */
    protected boolean mIsCompletion;

    private Camera camera;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        startPreview();
    }

    @Override
    public void onStop() {
        stopPreview();
        super.onStop();
    }

    private void startPreview() {
        if (mIsCompletion || camera != null) {
            return;
        }
        try {
            camera = Camera.open(frontCameraId());
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.setOneShotPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            stopPreview();
            onLivenessCompletion(FaceStatusEnum.Error_Timeout, String.valueOf(e.getMessage()), new HashMap<>());
        }
    }

    private static int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        toBitmap(data, size.width, size.height).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        HashMap<String, String> images = new HashMap<>();
        images.put("bestImage0", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        mIsCompletion = true;
        onLivenessCompletion(FaceStatusEnum.OK, "", images);
    }

    /** NV21 preview frame to a bitmap (BT.601, fixed point in 1/1024). */
    private static Bitmap toBitmap(byte[] data, int width, int height) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int uv = width * height + (row >> 1) * width + (col & ~1);
                int y = Math.max(0, (data[row * width + col] & 0xFF) - 16) * 1192;
                int v = (data[uv] & 0xFF) - 128;
                int u = (data[uv + 1] & 0xFF) - 128;
                argb[row * width + col] = 0xFF000000 | channel(y + 1634 * v) << 16
                        | channel(y - 833 * v - 400 * u) << 8 | channel(y + 2066 * u);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int channel(int value) {
        return Math.max(0, Math.min(262143, value)) >> 10;
    }

    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
    }

    public void stopPreview() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
