/*
 * Builds a dialog without a title bar that shows round color swatches in a grid and reports the
 * tapped color through OnColorChangedListener. The setters only store fields, which build() reads
 * when it creates a new Dialog. show() calls build() only when no dialog exists yet, so settings
 * changed after the first build take effect only after another build() call.
 */
package cn.valnetia.signature.library.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valnetia.signature.library.listener.OnColorChangedListener;

/**
 * 颜色选择框：颜色块按每行 lineCount 个排列，点选后回调 onColorChanged 并关闭。
 * 先用 setTitle、setLineCount、setOnColorChangedListener 设置，再 build() 生成。
 */
public class ColorPickerDialog {

    private final Context context;
    private final int[] colors;
    private String title;
    /**
     * Four columns by default; setLineCount clamps to at least 1 so the grid always has a column.
     */
    private int lineCount = 4;
    private OnColorChangedListener listener;
    private Dialog dialog;

    public ColorPickerDialog(Context context, int[] colors) {
        this.context = context;
        this.colors = colors;
    }

    public ColorPickerDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public ColorPickerDialog setLineCount(int lineCount) {
        this.lineCount = Math.max(1, lineCount);
        return this;
    }

    public ColorPickerDialog setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
        return this;
    }

    public ColorPickerDialog build() {
        // A 40 dp swatch in pixels; padding is half of it, the title gap a quarter and the margins
        // an eighth. At density 2 that is an 80 px swatch, 40 px padding and 10 px margins.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                context.getResources().getDisplayMetrics());
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(size / 2, size / 2, size / 2, size / 2);
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setPadding(0, 0, 0, size / 4);
            root.addView(titleView);
        }
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(lineCount);
        for (final int color : colors) {
            View swatch = new View(context);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            swatch.setBackground(circle);
            // The dialog is dismissed before the callback runs, and the lambda reads the dialog
            // field at tap time.
            swatch.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) {
                    listener.onColorChanged(color);
                }
            });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            lp.setMargins(size / 8, size / 8, size / 8, size / 8);
            grid.addView(swatch, lp);
        }
        root.addView(grid);
        dialog.setContentView(root);
        return this;
    }

    public void show() {
        // Builds lazily, so a caller may skip build() entirely.
        if (dialog == null) {
            build();
        }
        dialog.show();
    }

    public void cancel() {
        // Does nothing before the first build.
        if (dialog != null) {
            dialog.cancel();
        }
    }
}
