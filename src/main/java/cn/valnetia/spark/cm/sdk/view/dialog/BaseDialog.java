/*
 * Base for the SDK's themed dialogs. It stores a title, optional content and one listener for
 * subclasses to use, and it looks up the input method service at construction. The listener
 * interface bundles cancel, one-value confirm, two-value confirm and certificate selection, so a
 * subclass uses only the callbacks it needs.
 */
package cn.valnetia.spark.cm.sdk.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import cn.valnetia.spark.cm.sdk.R;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;

/**
 * SDK 对话框基类：标题、内容、回调与软键盘
 */
public class BaseDialog extends Dialog {

    protected String title;

    protected String content;

    protected AlertDialogListener listener;

    protected InputMethodManager inputMethodManager;

    public BaseDialog(Context context, String title) {
        // Content defaults to null for dialogs that show only a title.
        this(context, title, null);
    }

    public BaseDialog(Context context, String title, String content) {
        super(context, R.style.DialogTheme);
        this.title = title;
        this.content = content;
        // The cast result may be null; hideSoftInput checks for that before using it.
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void setListener(AlertDialogListener listener) {
        this.listener = listener;
    }

    protected void hideSoftInput() {
        // Hiding needs a focused view attached to a window; otherwise there is no token to hide
        // from and the call is skipped.
        if (inputMethodManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public interface AlertDialogListener {
        void clickCancel();

        void clickOk(String data);

        void clickOk(String oldData, String newData);

        void onItemSelected(Certificate certificate);
    }
}
