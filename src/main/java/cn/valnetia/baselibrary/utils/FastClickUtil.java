/*
 * Reports whether a click came within 500 ms of the previous call, using one timestamp shared
 * across the whole process.
 */
package cn.valnetia.baselibrary.utils;

import android.os.SystemClock;

/**
 * 防止重复点击
 */
public final class FastClickUtil {
    private static final long MIN_INTERVAL = 500;
    /**
     * Starting at -500 means the first call never counts as fast, because now - (-500) is at least
     * 500.
     */
    private static long lastClickTime = -MIN_INTERVAL;

    private FastClickUtil() {
    }

    /** 距上次点击不足 500ms 时返回 true */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClickTime < MIN_INTERVAL;
        // This is updated even on a fast click, so clicks that keep coming less than 500 ms apart
        // keep being rejected.
        lastClickTime = now;
        return fast;
    }
}
