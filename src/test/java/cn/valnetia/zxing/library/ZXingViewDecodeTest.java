/*
 * Checks that ZXingView decodes a QR code from an image file. The test renders a QR code into a
 * bitmap, saves it as a PNG, and passes the path to the view. decode then collects every string
 * the delegate reports. A blank white image must still produce exactly one callback, and its
 * result must be null.
 */
package cn.valnetia.zxing.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZXingViewDecodeTest {

    private static String writePng(Bitmap bitmap) throws Exception {
        File file = File.createTempFile("qrcode", ".png");
        // Each call makes a new temp file, which is deleted when the JVM exits, so repeated runs
        // leave nothing behind.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the pixels written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static List<String> decode(String path) throws Exception {
        // Each decode builds a fresh activity only to give the view a context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZXingView view = new ZXingView(activity);
        final List<String> results = new ArrayList<>();
        view.setDelegate(new QrCodeView.Delegate() {
            @Override
            public void onScanQRCodeSuccess(String result) {
                results.add(result);
            }

            @Override
            public void onCameraAmbientBrightnessChanged(boolean isDark) {
            }

            @Override
            public void onScanQRCodeOpenCameraError() {
            }

            @Override
            public void onScanQRCodeOpenCameraSuccess() {
            }
        });
        view.decodeQRCode(path);
        // Waits at most 100 × 50 ms, about 5 s, idling the main looper after each sleep. It stops
        // at the first result, so any later callback is not awaited, and no result at all returns
        // an empty list.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results;
    }

    @Test
    public void albumImageOfAQrCodeIsDecodedAndABlankOneGivesNull() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("https://example.com/sign?id=42", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap qr = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                // A set module in the matrix is painted black and every other pixel white, with no
                // quiet-zone change beyond what the writer put in.
                qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        assertEquals(List.of("https://example.com/sign?id=42"), decode(writePng(qr)));

        Bitmap blank = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        List<String> none = decode(writePng(blank));
        // Decoding nothing must still report once, with a null result, rather than stay silent.
        assertEquals(1, none.size());
        assertNull(none.get(0));
    }
}
