/*
 * Holds the Activity that permission requests are made from; create() is the only way to build
 * one, and it stores the Activity as given.
 */
package cn.valnetia.takephoto.model;

import android.app.Activity;

/**
 * 检查和申请权限所用的 Activity。
 */
public class PermissionChecker {
    private final Activity activity;

    private PermissionChecker(Activity activity) {
        this.activity = activity;
    }

    public static PermissionChecker create(Activity activity) {
        return new PermissionChecker(activity);
    }

    public Activity getActivity() {
        return activity;
    }
}
