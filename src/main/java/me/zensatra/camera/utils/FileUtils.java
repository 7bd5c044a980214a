/*
 * Returns absolute paths to picture folders under the app's external files dir, or under its
 * internal files dir when getExternalFilesDir returns null; each folder is created if it is
 * missing.
 */
package me.zensatra.camera.utils;

import android.content.Context;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * 拍照图片目录，以 "/" 结尾。
     */
    public static String getFileDir(Context context) {
        return dir(context, "camera");
    }

    /**
     * 裁剪图片目录，以 "/" 结尾。
     */
    public static String getCropImageDir(Context context) {
        return dir(context, "camera/crop");
    }

    private static String dir(Context context, String name) {
        File base = context.getExternalFilesDir(null);
        File dir = new File(base != null ? base : context.getFilesDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
