/*
 * Debounces clicks for the whole process: a call within one second of the last accepted click
 * returns true, and such rejected calls do not restart the interval.
 */
package me.zensatra.camera.utils;

public final class CommonUtils {
    private static final long MIN_CLICK_INTERVAL = 1000;
    private static long lastClickTime;

    private CommonUtils() {
    }

    /**
     * 距上次点击不到 1 秒时返回 true（本次点击应忽略）。
     */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < MIN_CLICK_INTERVAL;
        if (!fast) {
            lastClickTime = now;
        }
        return fast;
    }
}
