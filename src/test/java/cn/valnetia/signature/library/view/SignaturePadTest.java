/*
 * Robolectric test, with native graphics so bitmaps hold real pixels, that drives a SignaturePad
 * through one touch stroke and a clear. Before the stroke, after it and after the clear, it checks
 * the pad's empty state, the ink in its fixed-size bitmap export and the listener events.
 */
package cn.valnetia.signature.library.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignaturePadTest {

    /**
     * Treats a bitmap as signed if any pixel has non-zero alpha, so a blank export must be fully
     * transparent. It scans every pixel, 200 × 150 = 30,000 of them here.
     */
    private static boolean hasInk(Bitmap bitmap) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void strokeMakesThePadNonEmptyAndClearEmptiesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SignaturePad pad = new SignaturePad(activity);
        // Gives the unparented pad a 400 × 300 frame so the touch points below fall inside it.
        pad.layout(0, 0, 400, 300);
        final List<String> events = new ArrayList<>();
        pad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                events.add("start");
            }

            @Override
            public void onSigned() {
                events.add("signed");
            }

            @Override
            public void onClear() {
                events.add("clear");
            }
        });
        assertTrue(pad.isEmpty());
        assertFalse(hasInk(pad.getFixedSizeSignatureBitmap(200, 150)));

        long t = SystemClock.uptimeMillis();
        // All three events share the down time t, so they form one gesture from (50,50) to
        // (250,200) over 60 ms.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 150, 120, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 250, 200, 0));
        assertFalse(pad.isEmpty());
        Bitmap signature = pad.getFixedSizeSignatureBitmap(200, 150);
        assertEquals(200, signature.getWidth());
        assertTrue(hasInk(signature));

        pad.clear();
        assertTrue(pad.isEmpty());
        assertFalse(hasInk(pad.getFixedSizeSignatureBitmap(200, 150)));
        // The whole stroke must produce exactly one start and one signed, followed by one clear,
        // in that order.
        assertEquals(List.of("start", "signed", "clear"), events);
    }
}
