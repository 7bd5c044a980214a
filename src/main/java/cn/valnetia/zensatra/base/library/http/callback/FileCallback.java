/*
 * Writes the response body to destDir/fileName, creating the directory first, and returns the
 * written File as the converted result.
 */
package cn.valnetia.zensatra.base.library.http.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

/**
 * 响应体保存到 destDir/fileName，返回该文件
 */
public abstract class FileCallback extends Callback<File> {
    private final String destDir;
    private final String fileName;

    public FileCallback(String destDir, String fileName) {
        this.destDir = destDir;
        this.fileName = fileName;
    }

    @Override
    public Object convert(Response response, int id) throws Exception {
        File dir = new File(destDir);
        // If the directory is missing and mkdirs fails, an IOException is thrown, so the error
        // path is taken instead of writing nowhere.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new java.io.IOException("can not create " + destDir);
        }
        File file = new File(dir, fileName);
        // Copies the body in 8 KB chunks.
        byte[] buffer = new byte[8192];
        // Both streams close even when a read or write fails; FileOutputStream truncates, so an
        // existing file with that name is overwritten.
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        return file;
    }
}
