/*
 * Reads the display width in pixels from the context's display metrics.
 */
package me.zensatra.camera.utils;

import android.content.Context;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
