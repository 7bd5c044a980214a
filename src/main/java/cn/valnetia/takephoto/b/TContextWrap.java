/*
 * Wraps the Activity that permission checks and requests run against; instances come only from
 * of(), which stores the Activity as given.
 */
package cn.valnetia.takephoto.b;

import android.app.Activity;

/**
 * 检查和申请权限所用的 Activity。
 */
public class TContextWrap {
    private final Activity activity;

    private TContextWrap(Activity activity) {
        this.activity = activity;
    }

    public static TContextWrap of(Activity activity) {
        return new TContextWrap(activity);
    }

    public Activity getActivity() {
        return activity;
    }
}
