// STAND-IN for the elven util library (com.elven.util.library; served by no registry).
package com.elven.util.library.util;

/**
 * Stand-in for the elven util library's ScreenUtils (not served by any registry).
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Screen width in pixels. */
    public static int getScreenWidth() {
        return Utils.getApp().getResources().getDisplayMetrics().widthPixels;
    }
}
