/*
 * Wraps a plain Dialog whose title, content, optional single-line input and two side-by-side
 * buttons are all built in code. The setters change these views directly, so they work before or
 * after showDialog. Both button handlers dismiss the dialog first, then read the listener field at
 * click time, so setAlertDialogListener also works after construction. Whether OK reports clickOk
 * or singleOk depends on the cancel button's visibility at the moment of the click, and
 * setCancelText controls that visibility.
 */
package cn.valnetia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 标题、内容和确认/取消按钮组成的对话框；HAS_TITLE_TWO_INPUT 主题在内容下多一个输入框。
 * 确认时把输入的文字（为空时为 null）交给 clickOk；取消文字设为 null 时只剩一个按钮，点击调用 singleOk。
 * 回调里的 int 是主题序号，没有主题时为 -1。
 */
public class CustomAlertDialog {

    public enum DIALOG_THEME {
        HAS_TITLE_TWO_INPUT
    }

    public interface AlertDialogListener {
        void clickOk(String text, int type);

        void clickCancel(int type);

        void singleOk(String text, int type);
    }

    private final Dialog dialog;
    private final int type;
    private final TextView titleView, contentView, okView, cancelView;
    private final EditText editText;
    private AlertDialogListener listener;

    public CustomAlertDialog(Activity activity) {
        this(activity, null, null);
    }

    public CustomAlertDialog(Activity activity, AlertDialogListener listener, DIALOG_THEME theme) {
        this.listener = listener;
        // HAS_TITLE_TWO_INPUT is the first constant, so it gives 0; a null theme gives -1.
        this.type = theme == null ? -1 : theme.ordinal();
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                activity.getResources().getDisplayMetrics());
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, pad);
        titleView = new TextView(activity);
        titleView.setTextSize(18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        contentView = new TextView(activity);
        contentView.setPadding(0, pad, 0, pad);
        editText = new EditText(activity);
        editText.setSingleLine(true);
        // The box is GONE for every other theme, but the OK handler still reads its text, so text
        // set through setEditText reaches the callback even while the box is hidden.
        editText.setVisibility(theme == DIALOG_THEME.HAS_TITLE_TWO_INPUT ? View.VISIBLE : View.GONE);
        root.addView(titleView);
        root.addView(contentView);
        root.addView(editText);
        LinearLayout buttons = new LinearLayout(activity);
        cancelView = button(activity, "取消", Color.parseColor("#999999"));
        okView = button(activity, "确定", Color.parseColor("#326fae"));
        // Cancel is added before OK, so it sits on the left; button() gives each a weight of 1, so
        // the two split the row width equally.
        buttons.addView(cancelView);
        buttons.addView(okView);
        root.addView(buttons);
        dialog.setContentView(root);

        okView.setOnClickListener(v -> {
            dialog.dismiss();
            if (this.listener == null) {
                return;
            }
            // The text is trimmed and an empty result becomes null, so "  ab " yields "ab" and a
            // value of only spaces yields null.
            String text = editText.getText().toString().trim();
            text = TextUtils.isEmpty(text) ? null : text;
            // Checked on every click, so calling setCancelText between shows switches between the
            // two-button and one-button modes without rebuilding anything.
            if (cancelView.getVisibility() == View.VISIBLE) {
                this.listener.clickOk(text, type);
            } else {
                this.listener.singleOk(text, type);
            }
        });
        cancelView.setOnClickListener(v -> {
            dialog.dismiss();
            if (this.listener != null) {
                this.listener.clickCancel(type);
            }
        });
    }

    /**
     * A width of 0 with weight 1 makes the LinearLayout share its width among the buttons; the 10
     * dp vertical padding gives them their height.
     */
    private static TextView button(Activity activity, String label, int color) {
        TextView button = new TextView(activity);
        button.setText(label);
        button.setTextSize(16);
        button.setTextColor(color);
        button.setGravity(Gravity.CENTER);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                activity.getResources().getDisplayMetrics());
        button.setPadding(0, pad, 0, pad);
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    public void showDialog() {
        dialog.show();
    }

    public void setAlertDialogListener(AlertDialogListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setContent(String content) {
        contentView.setText(content);
    }

    public void setOKText(String text) {
        okView.setText(text);
    }

    /**
     * null 时隐藏取消按钮，确认按钮改为调用 singleOk。
     */
    public void setCancelText(String text) {
        cancelView.setText(text);
        // An empty string keeps the button visible with no label; only null hides it.
        cancelView.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    public void setEditText(String text) {
        editText.setText(text);
    }
}
