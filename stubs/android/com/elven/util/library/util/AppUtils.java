// STAND-IN for the elven util library (com.elven.util.library; served by no registry).
package com.elven.util.library.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Stand-in for the elven util library's AppUtils (not served by any registry): hands an APK to the
 * system installer. A FileProvider with authority "&lt;package&gt;.fileprovider" is used when the
 * manifest declares one, else a file URI.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static void installApp(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        Context context = Utils.getApp();
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
