/*
 * Reads the app's version name from the package manager, returning an empty string when the
 * package lookup throws NameNotFoundException.
 */
package cn.valnetia.electronic.signature.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppVersionUtil {

    public static String getVersionName(Context ctx) {
        String versionName = "";
        try {
            versionName = ctx.getApplicationContext().getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            Log.d("TAG", "本软件的版本号。。" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
