/*
 * Compresses a Bitmap in memory into the bytes of an image format and returns them as a single
 * Base64 string; the one-argument overload always uses JPEG.
 */
package cn.valnetia.baselibrary.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 图片转换
 */
public final class BitmapUtil {

    private BitmapUtil() {
    }

    /** JPEG 压缩后转 base64 */
    public static String bitmapToBase64(Bitmap bitmap) {
        return bitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG);
    }

    public static String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 is the highest setting, and NO_WRAP keeps the result on one line with no
        // newline characters.
        bitmap.compress(format, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
