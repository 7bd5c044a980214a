/*
 * Wraps the system fingerprint service: reports whether fingerprint hardware is present and tracks
 * a cancellation signal whose presence marks an active listen. stopListening cancels and clears
 * that signal; release also drops the callback, so a new callback must be set before the helper is
 * reused.
 */
package cn.valnetia.electronic.signature.util.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * 指纹识别：通过系统指纹服务判断设备是否支持指纹，并管理识别监听的取消与释放。
 * 识别结果通过 FingerprintCallback 回调。
 */
public class FingerprintHelper {

    public interface FingerprintCallback {
        void onAuthenticationSucceeded();

        void onAuthenticationFailed(int errorCode);

        void onAuthenticationError(int errorCode);

        void onStartListening(boolean success);
    }

    private final FingerprintManager fingerprintManager;
    private FingerprintCallback callback;
    private CancellationSignal cancellationSignal;

    public FingerprintHelper(Context context) {
        // getSystemService may return null when the device has no fingerprint service, which is
        // why isFingerprintSupported tests for null.
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public void setCallback(FingerprintCallback callback) {
        this.callback = callback;
    }

    /** 设备有指纹硬件时为 true；没有指纹服务或没有权限时为 false */
    public boolean isFingerprintSupported() {
        try {
            return fingerprintManager != null && fingerprintManager.isHardwareDetected();
        } catch (SecurityException e) {
            return false;
        }
    }

    public boolean isListening() {
        // True only while a signal is held and not yet cancelled; stopListening nulls the field,
        // so afterwards this is false.
        return cancellationSignal != null && !cancellationSignal.isCanceled();
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public void release() {
        stopListening();
        callback = null;
    }
}
