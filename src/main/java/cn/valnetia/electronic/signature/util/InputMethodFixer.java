/*
 * Sets the mLastSrvView and mCurRootView fields of the system InputMethodManager to null by
 * reflection. This runs only on Huawei devices on API 23 or 24, and only while the enabled flag is
 * true.
 */
package cn.valnetia.electronic.signature.util;

import android.content.Context;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;

import com.elven.util.library.util.DeviceUtils;

import java.lang.reflect.Field;

public class InputMethodFixer {
    private static boolean enabled = true;
    private static Field lastViewField = null;

    public static void fixInputMethodLeak(Context context) {
        if (!enabled) {//如果之前出现失败就不再执行
            return;
        }
        if (!"HUAWEI".equalsIgnoreCase(DeviceUtils.getManufacturer())) {//只处理华为设备
            return;
        }
        // Only API 24 (N) and API 23 (M) get past this check.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N && Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
            return;
        }
        InputMethodManager mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mInputMethodManager == null) {
            return;
        }
        // Each name is tried in turn; any reflection failure, such as a field missing on this
        // device's build, is swallowed, so the caller never sees an exception.
        for (String fieldName : new String[]{"mLastSrvView", "mCurRootView"}) {
            try {
                if (lastViewField == null) {
                    lastViewField = mInputMethodManager.getClass().getDeclaredField(fieldName);
                }
                if (lastViewField == null) {
                    enabled = false;
                }
                if (lastViewField != null) {
                    // setAccessible is needed because these fields are not public; the write
                    // clears the value on the manager obtained from the given context.
                    lastViewField.setAccessible(true);
                    lastViewField.set(mInputMethodManager, null);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
