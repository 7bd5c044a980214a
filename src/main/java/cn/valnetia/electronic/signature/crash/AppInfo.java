/*
 * Singleton that reads the app's display label and version from the package manager through the
 * application instance, querying again on each call with no caching.
 */
package cn.valnetia.electronic.signature.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.valnetia.electronic.signature.EApplication;

/**
 * 应用信息：名称与版本，供崩溃日志与界面文字使用
 */
public final class AppInfo {

    private static final AppInfo INSTANCE = new AppInfo();

    private AppInfo() {
    }

    public static AppInfo getInstance() {
        return INSTANCE;
    }

    /** 应用名称；取不到时为 null */
    public String getAppName() {
        // Null when the application object is not available, so getAppName then returns null
        // without touching the package manager.
        Context context = EApplication.getInstance();
        if (context == null) {
            return null;
        }
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label == null ? null : label.toString();
    }

    /** 版本名与版本号，如 "2.1.0(21)"；取不到时为空串 */
    public String getVersion() {
        Context context = EApplication.getInstance();
        try {
            // Flags 0 requests only the basic package info; a null application instance surfaces
            // here as NullPointerException and is caught below along with a missing package.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + "(" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return "";
        }
    }
}
