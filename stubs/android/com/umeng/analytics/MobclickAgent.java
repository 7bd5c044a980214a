// STAND-IN for the Umeng push/analytics/share SDK (com.umeng; not on Maven Central).
package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng analytics (the Umeng SDK is not on Maven Central): nothing is counted or
 * sent.
 */
public final class MobclickAgent {

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
