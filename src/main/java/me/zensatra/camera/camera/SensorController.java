/*
 * Watches the accelerometer and calls the focus listener once each time the phone has moved and
 * then held still. A jump above MOVE_THRESHOLD on any axis between two readings marks a move, and
 * the first quiet reading more than STILL_TIME ms after the latest jump fires onFocus. One shared
 * instance serves all callers, and readings arrive only between onStart and onStop.
 */
package me.zensatra.camera.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 用加速度传感器判断手机“移动后又停稳”，此时通知重新对焦。
 */
public class SensorController implements SensorEventListener {

    public interface CameraFocusListener {
        void onFocus();
    }

    /**
     * Change in acceleration (m/s^2 on any axis) that counts as moving the phone.
     */
    private static final float MOVE_THRESHOLD = 1.4f;
    /**
     * Time the phone must be still after moving before a focus is asked for.
     */
    private static final long STILL_TIME = 500;

    private static SensorController instance;

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private CameraFocusListener listener;
    /**
     * The previous reading, valid only while hasLast is true; moved stays set from a jump until
     * focus fires, and stillSince holds the time of the latest jump.
     */
    private float lastX, lastY, lastZ;
    private boolean hasLast, moved;
    private long stillSince;

    private SensorController(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // With no sensor service or no accelerometer, onStart registers nothing and focus is never
        // asked for.
        accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public static synchronized SensorController getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the shared instance is not tied to the Activity
            // that first asked for it.
            instance = new SensorController(context.getApplicationContext());
        }
        return instance;
    }

    public void setCameraFocusListener(CameraFocusListener listener) {
        this.listener = listener;
    }

    public void onStart() {
        // Cleared so the first reading after a restart is not compared with one from before the
        // stop, and no old move fires focus.
        hasLast = false;
        moved = false;
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void onStop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        long now = System.currentTimeMillis();
        if (hasLast && (Math.abs(x - lastX) > MOVE_THRESHOLD || Math.abs(y - lastY) > MOVE_THRESHOLD
                || Math.abs(z - lastZ) > MOVE_THRESHOLD)) {
            moved = true;
            stillSince = now;
        } else if (moved && now - stillSince > STILL_TIME) {
            moved = false;
            if (listener != null) {
                listener.onFocus();
            }
        }
        lastX = x;
        lastY = y;
        lastZ = z;
        hasLast = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
