/*
 * Builds a white rounded card in code, with an icon area where IconView and the ProgressHelper
 * spinner overlap in one FrameLayout, three text lines, and a cancel/confirm button row. alertType
 * is shared state: changeAlertType stores it and picks the visible icon, IconView reads it on
 * every draw, and updateButtons combines it with the showConfirm and showCancel flags. Every
 * setter ends in updateButtons or setOrHide, so text, button and type calls can come in any order,
 * before or after show(). The setters return this so calls can be chained.
 */
package cn.valnetia.dialog.sweet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 提示弹窗。类型：0 普通，1 错误，2 成功，3 警告，5 加载中。
 * 同一个弹窗可以用 changeAlertType 在类型之间切换；加载中不显示按钮。
 * 确认按钮调用 OnSweetClickListener.onClick，取消按钮调用 onCancelClick；没有监听时点击只关闭弹窗。
 */
public class SweetAlertDialog extends Dialog {

    /**
     * Values outside these four, such as 0 or 4, get no icon frame and keep their buttons.
     */
    private static final int ERROR_TYPE = 1;
    private static final int SUCCESS_TYPE = 2;
    private static final int WARNING_TYPE = 3;
    private static final int PROGRESS_TYPE = 5;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);

        void onCancelClick(SweetAlertDialog sweetAlertDialog);
    }

    private int alertType;
    private final ProgressHelper progressHelper;
    private final IconView iconView;
    private final FrameLayout iconFrame;
    private final TextView titleView, contentView, descView;
    private final TextView confirmButton, cancelButton;
    /**
     * These flags hold what the caller asked for separately from actual visibility, so the loading
     * type can hide the buttons without losing these choices.
     */
    private boolean showConfirm = true, showCancel = false;
    private OnSweetClickListener listener;

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressHelper = new ProgressHelper(context);
        iconView = new IconView(context);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // dp() already works here, because the Dialog constructor has set the context that
        // getContext() returns.
        int pad = dp(20);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(8));
        root.setBackground(bg);
        root.setMinimumWidth(dp(280));

        iconFrame = new FrameLayout(context);
        iconFrame.addView(iconView, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));
        iconFrame.addView(progressHelper.getView(), new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));
        // A 64 dp frame around 56 dp children leaves a 4 dp margin on each side; both children are
        // centered on the same spot, and at most one is visible for a given type.
        root.addView(iconFrame, new LinearLayout.LayoutParams(dp(64), dp(64)));

        titleView = text(context, android.R.id.title, 19, Color.parseColor("#575757"));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        contentView = text(context, android.R.id.message, 15, Color.parseColor("#797979"));
        descView = text(context, View.NO_ID, 13, Color.parseColor("#999999"));
        root.addView(titleView);
        root.addView(contentView);
        root.addView(descView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, dp(16), 0, 0);
        cancelButton = button(context, android.R.id.button2, "取消", Color.parseColor("#A5A5A5"));
        confirmButton = button(context, android.R.id.button1, "确定", Color.parseColor("#326fae"));
        // Cancel is added first, so it sits to the left of confirm.
        buttons.addView(cancelButton);
        buttons.addView(confirmButton);
        root.addView(buttons);
        setContentView(root);

        confirmButton.setOnClickListener(v -> {
            // With a listener set, the dialog stays open unless the listener dismisses it; without
            // one, either button simply closes it.
            if (listener != null) {
                listener.onClick(SweetAlertDialog.this);
            } else {
                dismiss();
            }
        });
        cancelButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancelClick(SweetAlertDialog.this);
            } else {
                dismiss();
            }
        });
        // Hides all three empty text lines, then applies the type last, because changeAlertType
        // and updateButtons need every view already assigned.
        setTitleText(null);
        setContentText(null);
        setDescText(null);
        changeAlertType(alertType);
    }

    /**
     * Converts dp to whole pixels at the current display density, dropping any fraction.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }

    private TextView text(Context context, int id, int sp, int color) {
        TextView tv = new TextView(context);
        tv.setId(id);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        // The 6 dp top gap separates stacked lines; a hidden line is GONE, so its gap disappears
        // too.
        tv.setPadding(0, dp(6), 0, 0);
        return tv;
    }

    private TextView button(Context context, int id, String label, int color) {
        TextView button = new TextView(context);
        button.setId(id);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(16);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(20), dp(8), dp(20), dp(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(4));
        button.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 8 dp side margins keep the two wrap-content buttons 16 dp apart.
        lp.setMargins(dp(8), 0, dp(8), 0);
        button.setLayoutParams(lp);
        return button;
    }

    public ProgressHelper getProgressHelper() {
        return progressHelper;
    }

    public void changeAlertType(int alertType) {
        this.alertType = alertType;
        boolean progress = alertType == PROGRESS_TYPE;
        boolean icon = alertType == ERROR_TYPE || alertType == SUCCESS_TYPE || alertType == WARNING_TYPE;
        // The loading type shows the spinner, types 1 to 3 show IconView, and the frame hides when
        // neither applies; type 2 shows the green check, type 5 the spinner, and type 0 neither.
        progressHelper.getView().setVisibility(progress ? View.VISIBLE : View.GONE);
        iconView.setVisibility(icon ? View.VISIBLE : View.GONE);
        // IconView reads alertType only in onDraw, so switching between two icon types, such as 1
        // to 2, changes no visibility and needs this call to repaint.
        iconView.invalidate();
        iconFrame.setVisibility(progress || icon ? View.VISIBLE : View.GONE);
        updateButtons();
    }

    private void updateButtons() {
        boolean progress = alertType == PROGRESS_TYPE;
        // The loading type hides both buttons whatever the flags say, and switching back restores
        // them: setCancelText("x") then type 5 hides cancel, and type 2 shows it again.
        confirmButton.setVisibility(!progress && showConfirm ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(!progress && showCancel ? View.VISIBLE : View.GONE);
    }

    private static void setOrHide(TextView view, String text) {
        view.setText(text);
        // Both null and "" hide the line, so the constructor's null calls start with every text
        // line hidden.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public SweetAlertDialog setTitleText(String text) {
        setOrHide(titleView, text);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        setOrHide(contentView, text);
        return this;
    }

    public SweetAlertDialog setDescText(String text) {
        setOrHide(descView, text);
        return this;
    }

    /**
     * null 隐藏确认按钮。
     */
    public SweetAlertDialog setConfirmText(String text) {
        // null hides the button but keeps its previous label, which a later non-null text
        // replaces.
        showConfirm = text != null;
        if (text != null) {
            confirmButton.setText(text);
        }
        updateButtons();
        return this;
    }

    /**
     * 非 null 时显示取消按钮，null 时隐藏。
     */
    public SweetAlertDialog setCancelText(String text) {
        if (text != null) {
            cancelButton.setText(text);
        }
        // An empty string still shows the button with an empty label; showCancelButton(true) on
        // its own shows the default cancel label.
        return showCancelButton(text != null);
    }

    public SweetAlertDialog showCancelButton(boolean show) {
        showCancel = show;
        updateButtons();
        return this;
    }

    public SweetAlertDialog setOnClickListener(OnSweetClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * 错误、成功、警告三种类型的图标：红色叉、绿色勾、橙色感叹号。
     */
    private final class IconView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        IconView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The stroke is width/14 and the circle radius is half the width minus the stroke: at
            // 140 px that gives a 10 px stroke and a radius of 60, so the outer edge sits 5 px
            // inside the view.
            float w = getWidth(), h = getHeight(), stroke = w / 14f;
            paint.setStrokeWidth(stroke);
            // Any type other than 1 or 2 draws orange, though this view is visible only for types
            // 1 to 3.
            int color = alertType == ERROR_TYPE ? Color.parseColor("#F27474")
                    : alertType == SUCCESS_TYPE ? Color.parseColor("#A5DC86") : Color.parseColor("#F8BB86");
            paint.setColor(color);
            canvas.drawCircle(w / 2, h / 2, w / 2 - stroke, paint);
            // Reset on every draw so lines from the previous type don't pile up.
            path.reset();
            if (alertType == ERROR_TYPE) {
                path.moveTo(w * 0.33f, h * 0.33f);
                path.lineTo(w * 0.67f, h * 0.67f);
                path.moveTo(w * 0.67f, h * 0.33f);
                path.lineTo(w * 0.33f, h * 0.67f);
            } else if (alertType == SUCCESS_TYPE) {
                path.moveTo(w * 0.28f, h * 0.52f);
                path.lineTo(w * 0.44f, h * 0.68f);
                path.lineTo(w * 0.73f, h * 0.36f);
            } else {
                // The warning mark is a long vertical line, then a line only 2% of the height long
                // that the round cap turns into a dot.
                path.moveTo(w / 2, h * 0.25f);
                path.lineTo(w / 2, h * 0.58f);
                path.moveTo(w / 2, h * 0.72f);
                path.lineTo(w / 2, h * 0.74f);
            }
            canvas.drawPath(path, paint);
        }
    }
}
