/*
 * Static helpers that show or hide the soft keyboard through the InputMethodManager. The hide
 * helpers use the window token of the activity's focused view or of the given view's window. The
 * show helpers first make the view focusable and request focus, so the input method has a target.
 * No helper keeps any state between calls.
 */
package cn.valnetia.electronic.signature.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtil {

    /**
     * 隐藏软键盘
     *
     * @param activity Activity
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each check guards against null: no manager, no focused view, or a focused view not
        // attached to a window makes the call a no-op.
        if (imm != null
                && activity.getCurrentFocus() != null
                && activity.getCurrentFocus().getWindowToken() != null) {
            // HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED; the second call,
            // with no flags, drops that restriction.
            imm.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            //隐藏键盘
            imm.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(),
                    0);
        }
    }


    /**
     * 强制弹出软键盘
     *
     * @param v 输入焦点
     */
    public static void showKeyboard(View v) {
        final InputMethodManager inputMethodManager = (InputMethodManager) v.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The no-argument isActive reports whether any view is currently active in the input
        // method; the forcing steps run only when none is.
        if (!inputMethodManager.isActive()) {
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.requestFocus();
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly; the toggle that
            // follows flips the keyboard's current visibility.
            inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
            //显示键盘
            //第一个参数是要显示键盘的Dialog或者PopupWindow窗口中能够获取焦点的View
            //设置了showSoftInput方法后，该View就能够主动获取焦点(setFocusable(true) )
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }


    /**
     * 判断软键盘状态，如果在显示则隐藏
     *
     * @param v 输入焦点
     */
    public static void hideSoftInput(final View v) {
        final Context context = v.getContext();
        final InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides only when the input method is active, using the application window token of the
        // given view to identify the window.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(),
                    0);
        }
    }


    /**
     * 强制弹出软键盘
     *
     * @param mContext 上下文
     */
    public static void showKeyboardFor(Activity mContext, EditText v) {
        // Focus is requested before the checks below, so the EditText gains focus even when the
        // keyboard is not shown.
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        final InputMethodManager inputMethodManager = (InputMethodManager) v.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown only when the activity has a focused view attached to a window;
        // this check is made on the activity, not on v.
        if (inputMethodManager != null
                && mContext.getCurrentFocus() != null
                && mContext.getCurrentFocus().getWindowToken() != null) {
            inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
            //显示键盘
            //第一个参数是要显示键盘的Dialog或者PopupWindow窗口中能够获取焦点的View
            //设置了showSoftInput方法后，该View就能够主动获取焦点(setFocusable(true) )
        }
    }
}
