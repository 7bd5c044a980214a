// STAND-IN for the elven util library (com.elven.util.library; served by no registry).
package com.elven.util.library.util;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Stand-in for the elven util library's ActivityUtils (not served by any registry): works on the
 * activities that Utils has seen created or resumed and not yet destroyed.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    public static void finishAllActivities() {
        finishAllActivities(false);
    }

    public static void finishAllActivities(boolean isLoadAnim) {
        Utils.getApp();
        for (Activity activity : new ArrayList<>(Utils.ACTIVITIES)) {
            activity.finish();
            if (!isLoadAnim) {
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    public static boolean isActivityExistsInStack(Class<? extends Activity> clz) {
        Utils.getApp();
        for (Activity activity : Utils.ACTIVITIES) {
            if (activity.getClass().equals(clz) && !activity.isFinishing()) {
                return true;
            }
        }
        return false;
    }
}
