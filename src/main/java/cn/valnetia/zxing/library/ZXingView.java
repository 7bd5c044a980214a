/*
 * QrCodeView subclass that decodes with zxing's MultiFormatReader, configured once for QR codes
 * only, extra effort and UTF-8 text. Preview frames are wrapped as full-frame luminance sources
 * straight from the camera bytes, and album bitmaps as ARGB pixel arrays. Both go through one
 * synchronized decode.
 */
package cn.valnetia.zxing.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Binarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 用 zxing 识别二维码的扫描视图。
 */
public class ZXingView extends QrCodeView {

    /**
     * One reader serves both paths; decode is synchronized because the reader keeps hint and
     * decoder state between decodeWithState and reset.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    public ZXingView(Context context) {
        this(context, null);
    }

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        reader.setHints(hints);
    }

    @Override
    protected String processData(byte[] data, int width, int height) {
        // No crop: the whole frame is searched in sensor orientation, and false means no
        // horizontal flip.
        return decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
    }

    @Override
    protected String processBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // One int per pixel: a 2000x1500 bitmap needs 3,000,000 ints, about 12 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return decode(new RGBLuminanceSource(width, height, pixels));
    }

    /**
     * Tries the local-threshold binarizer first and the global one, which copes better with
     * evenly lit codes, second.
     */
    private synchronized String decode(LuminanceSource source) {
        Binarizer[] binarizers = {new HybridBinarizer(source), new GlobalHistogramBinarizer(source)};
        for (Binarizer binarizer : binarizers) {
            try {
                // Returns on the first binarizer that finds a code; if both throw ReaderException,
                // the method returns null.
                return reader.decodeWithState(new BinaryBitmap(binarizer)).getText();
            } catch (ReaderException e) {
                // Try the next binarizer.
            } finally {
                // reset runs after every attempt, found or not, before the next binarizer or
                // decode.
                reader.reset();
            }
        }
        return null;
    }
}
