// STAND-IN for the Umeng push/analytics/share SDK (com.umeng): the served com.umeng.sdk:push 4.2.0 and analytics clients work only with the vendor's push servers and load Android-only native libraries (libtnet, libcocklogic) that the JVM host cannot load.
package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng analytics: nothing is counted or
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
