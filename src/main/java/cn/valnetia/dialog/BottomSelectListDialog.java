/*
 * Builds a full-width list in code, anchored to the bottom of the screen, with one 50 dp text row
 * per string in items. Tapping a row closes the dialog first, then reports that row's index to the
 * listener if one is set. An empty list gives a dialog with no rows, and a null list fails at
 * items.size().
 */
package cn.valnetia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 从屏幕底部弹出的选项列表。点击一项后关闭弹窗，并把该项的位置交给 OnItemSelectListener。
 */
public class BottomSelectListDialog extends Dialog {

    public interface OnItemSelectListener {
        void onItemSelected(int position);
    }

    private OnItemSelectListener listener;

    public BottomSelectListDialog(Context context, List<String> items) {
        super(context);
        // This must come before setContentView, because the platform rejects window feature
        // requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                context.getResources().getDisplayMetrics());
        for (int i = 0; i < items.size(); i++) {
            // Copied into a final local so each click lambda keeps its own index instead of the
            // loop counter.
            final int position = i;
            TextView item = new TextView(context);
            item.setText(items.get(i));
            item.setTextSize(16);
            item.setTextColor(Color.parseColor("#333333"));
            item.setGravity(Gravity.CENTER);
            item.setOnClickListener(v -> {
                dismiss();
                // The field is read at click time, so a listener set after construction still
                // receives the selection.
                if (listener != null) {
                    listener.onItemSelected(position);
                }
            });
            root.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            // The transparent background lets only the white rows show; bottom gravity and
            // MATCH_PARENT width pin the list to the screen's bottom edge.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        setCanceledOnTouchOutside(true);
    }

    public void setOnItemSelectedListener(OnItemSelectListener listener) {
        this.listener = listener;
    }
}
