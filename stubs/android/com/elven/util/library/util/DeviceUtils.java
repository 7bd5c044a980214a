// STAND-IN for the elven util library (com.elven.util.library; served by no registry).
package com.elven.util.library.util;

import android.os.Build;

/**
 * Stand-in for the elven util library's DeviceUtils (not served by any registry).
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }
}
