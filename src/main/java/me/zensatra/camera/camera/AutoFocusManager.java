/*
 * Repeats autofocus on the main looper: the constructor posts the first run at once, and each run
 * reschedules itself two seconds later until stop removes the pending run.
 */
package me.zensatra.camera.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

/**
 * 每隔两秒让相机自动对焦一次，直到 stop()。
 */
public class AutoFocusManager {

    private static final long INTERVAL = 2000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Camera camera;
    private final Runnable focus = new Runnable() {
        @Override
        public void run() {
            try {
                camera.autoFocus(null);
            } catch (RuntimeException e) {
                // The preview is not running; the next round tries again.
            }
            // Rescheduled even after a failure, so only stop ends the loop.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public AutoFocusManager(Camera camera) {
        this.camera = camera;
        handler.post(focus);
    }

    public void stop() {
        handler.removeCallbacks(focus);
    }
}
