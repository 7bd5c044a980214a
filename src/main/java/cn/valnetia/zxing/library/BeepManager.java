package cn.valnetia.zxing.library;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

/**
 * 扫码成功的提示：一声短促的蜂鸣加一次短振动。
 */
public final class BeepManager {
    private BeepManager() {
    }

    public static void playBeepSoundAndVibrate(Context context) {
        try {
            final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            new Handler(Looper.getMainLooper()).postDelayed(tone::release, 300);
        } catch (RuntimeException e) {
            // No audio output available: the vibration alone signals the scan.
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            try {
                vibrator.vibrate(200);
            } catch (SecurityException e) {
                // VIBRATE is not granted: the beep alone signals the scan.
            }
        }
    }
}
