/*
 * Converts an NV21 preview frame into an ARGB bitmap, rotating it on request, and writes bitmaps
 * to files.
 */
package me.zensatra.camera.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageUtils {
    private ImageUtils() {
    }

    /**
     * 把一帧 NV21 预览数据转成位图，并顺时针旋转 rotation 度；数据不足一帧时返回 null。
     */
    public static Bitmap getBitmapFromByte(byte[] data, int width, int height, int rotation) {
        int frameSize = width * height;
        // A 640x480 frame needs 307200 luma bytes plus 153600 chroma bytes, 460800 in all.
        if (data == null || data.length < frameSize * 3 / 2) {
            return null;
        }
        // NV21: a full-size Y plane, then interleaved V/U samples for each 2x2 block. The
        // integer BT.601 conversion works in units of 1/1024.
        int[] argb = new int[frameSize];
        for (int row = 0; row < height; row++) {
            // Two image rows share one chroma row of width bytes, holding V then U for each column
            // pair.
            int uv = frameSize + (row >> 1) * width;
            int u = 0, v = 0;
            for (int col = 0; col < width; col++) {
                int y = Math.max(0, (data[row * width + col] & 0xFF) - 16);
                if ((col & 1) == 0) {
                    v = (data[uv++] & 0xFF) - 128;
                    u = (data[uv++] & 0xFF) - 128;
                }
                // Scaled values are clamped to 0..262143, which is 256*1024-1, so each channel
                // lands in 0..255 once the 10 fraction bits are dropped. The shifts in the packing
                // line drop those bits and move each byte into place in one step.
                int scaledY = 1192 * y;
                int r = clamp(scaledY + 1634 * v), g = clamp(scaledY - 833 * v - 400 * u), b = clamp(scaledY + 2066 * u);
                argb[row * width + col] = 0xFF000000 | ((r << 6) & 0xFF0000) | ((g >> 2) & 0xFF00) | ((b >> 10) & 0xFF);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        // Also true for 360 and -360.
        if (rotation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        // createBitmap may return the same object, which must then not be recycled.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(262143, value));
    }

    /**
     * 保存位图到 path（按需建目录），成功返回 true。
     */
    public static boolean save(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Any IOException, including a file that cannot be opened or a failed close, yields
            // false.
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
