/*
 * Drives the camera screens under Robolectric with a shadow camera. The first test grants the
 * permissions, registers a camera, and launches a screen with extras. It then taps the shutter and
 * feeds one preview frame by hand. Finally it confirms the shot and reads the saved file path back
 * from the result intent. The other tests cover a denied camera permission, which must finish the
 * screen, and a flash tap on a front camera that lists no flash modes. settle is called after each
 * step so that work posted back to the main looper runs before anything is asserted.
 */
package me.zensatra.camera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import me.zensatra.camera.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraCaptureTest {

    /**
     * Sleeps 30 × 30 ms, about 0.9 s in all, and idles the main looper after each sleep so that
     * work posted from background threads gets done.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Shoots one preview frame, confirms it, and returns the saved image path.
     */
    private static String shoot(Activity activity) throws Exception {
        Thread.sleep(1100); // past CommonUtils' fast-click window
        activity.findViewById(R.id.iv_camera_take).performClick();
        Camera camera = CameraUtils.getInstance().openCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is all zero bytes in a YUV 4:2:0 layout, with width × height luma bytes plus
        // half as many chroma bytes. For example, a 640 × 480 preview gives 460800 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        settle();
        activity.findViewById(R.id.iv_camera_result_ok).performClick();
        settle();
        // The screen must have set CameraHelper.RESULT_CODE before the path is read from its
        // result intent.
        assertEquals(CameraHelper.RESULT_CODE, shadowOf(activity).getResultCode());
        return CameraHelper.getImagePath(shadowOf(activity).getResultIntent());
    }

    @Test
    public void croppedPhotoAndIdCardFrameAreSavedAndReturned() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registering camera id 0 as back-facing gives both screens a camera they can open.
        ShadowCamera.addCameraInfo(0, back);

        String cropped = shoot(Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra(CameraHelper.PICTURE_CROP, true)).setup().get());
        // The path is passed as the failure message. The check needs both the expected file name
        // and a non-empty file on disk.
        assertTrue(cropped, cropped.endsWith("unitid_crop_image.jpg") && new File(cropped).length() > 0);

        // A second screen is started in the same test, so the camera info registered above serves
        // both shots.
        String card = shoot(Robolectric.buildActivity(IDCameraActivity.class,
                new Intent().putExtra(CameraHelper.TAKE_TYPE, CameraHelper.TYPE_ID_CARD_BACK)).setup().get());
        assertTrue(card, card.endsWith("idcard_back.jpg") && new File(card).length() > 0);
    }

    @Test
    public void deniedPermissionFinishesAndCloses() {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        // Delivers a denial for the first permission request directly, as if the user had refused.
        controller.get().onRequestPermissionsResult(CameraHelper.PERMISSION_CODE_FIRST,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(controller.get().isFinishing());
        // Runs the rest of the lifecycle so that the activity is torn down after the check.
        controller.pause().stop().destroy();
    }

    @Test
    public void flashTapOnTheFrontCameraWithoutFlashLeavesItOff() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra(CameraHelper.OPEN_FRONT_CAMERA, true)).setup();
        Camera camera = CameraUtils.getInstance().openCamera();
        Camera.Parameters parameters = camera.getParameters();
        // Calling with no arguments leaves the camera with an empty list of supported flash modes.
        shadowOf(parameters).setSupportedFlashModes(); // a front camera with no flash
        camera.setParameters(parameters);
        controller.get().findViewById(R.id.iv_camera_flash).performClick();
        // After the tap the camera's flash mode must still be unset, which is null here.
        assertEquals(null, camera.getParameters().getFlashMode());
        controller.pause().stop().destroy();
    }
}
