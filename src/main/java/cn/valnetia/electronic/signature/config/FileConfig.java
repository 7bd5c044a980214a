/*
 * Maps each kind of app file to its own subdirectory under one base directory and returns the
 * absolute path, creating the folder on first use. The public getters differ only in the
 * subdirectory name they pass to dir.
 */
package cn.valnetia.electronic.signature.config;

import android.content.Context;

import java.io.File;

/**
 * 文件存放目录：应用外部文件目录（不可用时为内部文件目录）下的各子目录，取用时自动创建
 */
public final class FileConfig {

    private FileConfig() {
    }

    /** 裁剪后的头像 */
    public static String getCropImagePath(Context context) {
        return dir(context, "crop");
    }

    /** 压缩后的上传图片 */
    public static String getImagePath(Context context) {
        return dir(context, "image");
    }

    /** 下载的安装包 */
    public static String getAppSavePath(Context context) {
        return dir(context, "apk");
    }

    /** 下载的合同 PDF */
    public static String getPdfSavePath(Context context) {
        return dir(context, "pdf");
    }

    /**
     * Builds base/name, calls mkdirs only when the folder is missing, and returns its absolute
     * path, so the result for a given name stays the same across calls.
     */
    private static String dir(Context context, String name) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
