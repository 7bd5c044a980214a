/*
 * Checks a set of runtime permissions and requests only those not yet granted, so the user is not
 * prompted again for one already given. An empty array counts as all granted.
 */
package me.zensatra.camera.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class PermissionUtils {
    private PermissionUtils() {
    }

    /**
     * 权限全部已授予时返回 true；否则以 requestCode 申请缺少的权限并返回 false，
     * 结果回到 Activity 的 onRequestPermissionsResult。
     */
    public static boolean checkPermissionFirst(Activity activity, int requestCode, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // Returns false at once, without waiting for the user's answer.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }
}
