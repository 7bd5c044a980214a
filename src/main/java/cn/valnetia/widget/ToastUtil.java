/*
 * Shows short-duration toasts, either at the default position or centred; each int overload
 * resolves the string resource through the given Context and delegates to the String version.
 */
package cn.valnetia.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 底部或居中显示的 Toast
 */
public final class ToastUtil {
    private ToastUtil() {
    }

    public static void showBottomToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showBottomToast(Context context, int messageId) {
        showBottomToast(context, context.getString(messageId));
    }

    public static void showCenterToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // Zero offsets keep the toast exactly at the centre.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showCenterToast(Context context, int messageId) {
        showCenterToast(context, context.getString(messageId));
    }
}
