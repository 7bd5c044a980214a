package cn.valnetia.electronic.signature.view.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

import cn.valnetia.electronic.signature.AppRun;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.util.FragmentSwitcher;
import me.zensatra.camera.camera.CameraUtils;

/** Test helpers for the real-name and enterprise application jobs: the app's screens as a user meets them. */
final class ApplyScreens implements Application.ActivityLifecycleCallbacks {
    private final List<Activity> created = new ArrayList<>();

    ApplyScreens() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(this);
        // a home screen left open by an earlier test class keeps its tabs in the shared switcher
        FragmentSwitcher.getInstance().clear();
        // what the camera screen asks for on its first start, granted by the user
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** Destroys the screens still alive, newest first, as leaving the app does. */
    void close() {
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(this);
        for (int i = created.size() - 1; i >= 0; i--) {
            try {
                if (!created.get(i).isDestroyed()) {
                    InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(created.get(i));
                }
            } catch (RuntimeException e) {
                System.out.println("not destroyed: " + created.get(i) + ": " + e);
            }
        }
    }

    /** Starts the app at its launcher and waits for the home tab with the stored profile. */
    static Activity home() throws Exception {
        AppRun.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity main = AppRun.follow();
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.verify_layout).isShown()));
        return main;
    }

    /** Opens the certificate screen from the home tab and waits for its list. */
    static CertActivity certificates(Activity main) throws Exception {
        main.findViewById(R.id.cert_layout).performClick();
        CertActivity certs = (CertActivity) AppRun.follow();
        assertTrue(AppRun.waitFor(() -> certs.presenter.getCertificates() != null));
        return certs;
    }

    static void clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Takes a photo on the opened camera screen, confirms it and hands the result to the caller. */
    static void shootInto(Activity caller, Activity camera) throws Exception {
        Thread.sleep(1100); // past the camera module's fast-click window
        camera.findViewById(me.zensatra.camera.R.id.iv_camera_take).performClick();
        Camera device = CameraUtils.getInstance().openCamera();
        Camera.Size size = device.getParameters().getPreviewSize();
        shadowOf(device).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertTrue(AppRun.waitFor(() -> camera.findViewById(me.zensatra.camera.R.id.iv_camera_result_ok).isShown()));
        camera.findViewById(me.zensatra.camera.R.id.iv_camera_result_ok).performClick();
        shadowOf(caller).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {
        created.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
