/*
 * Builds a header bar in code inside a RelativeLayout: a left action pinned to the start, a right
 * action pinned to the end, a title centred over the full width and a one-pixel divider along the
 * bottom. Setters change text, icons, colours and visibility; the colour setters take resource ids
 * and resolve them through ContextCompat. Clicks on either action go to one ActionBarListener and
 * are ignored while none is set.
 */
package cn.valnetia.electronic.signature.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * 页眉：左侧返回按钮（图标与文字）、居中标题、右侧按钮（图标或文字）与底部分割线。
 * 左右按钮的点击交给 ActionBarListener。
 */
public class CustomActionBar extends RelativeLayout implements View.OnClickListener {

    public interface ActionBarListener {
        void leftBtnClick();

        void rightBtnClick();
    }

    private final TextView leftAction;
    private final TextView titleView;
    private final TextView rightAction;
    private final View bottomDivider;
    private ActionBarListener listener;

    public CustomActionBar(Context context) {
        this(context, null);
    }

    public CustomActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12dp of horizontal padding for both actions, converted to pixels once.
        int padding = dp(12);

        leftAction = new TextView(context);
        leftAction.setGravity(Gravity.CENTER_VERTICAL);
        leftAction.setPadding(padding, 0, padding, 0);
        leftAction.setCompoundDrawablePadding(dp(4));
        LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        leftParams.addRule(ALIGN_PARENT_START);
        addView(leftAction, leftParams);

        rightAction = new TextView(context);
        rightAction.setGravity(Gravity.CENTER_VERTICAL);
        rightAction.setPadding(padding, 0, padding, 0);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        rightParams.addRule(ALIGN_PARENT_END);
        addView(rightAction, rightParams);

        // The title is added after the actions, so it draws above them where they overlap;
        // CENTER_IN_PARENT centres it on the whole bar, not in the gap between the actions.
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        titleParams.addRule(CENTER_IN_PARENT);
        addView(titleView, titleParams);

        bottomDivider = new View(context);
        bottomDivider.setBackgroundColor(Color.LTGRAY);
        // The height of 1 is in raw pixels, not dp.
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        dividerParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(bottomDivider, dividerParams);

        leftAction.setOnClickListener(this);
        rightAction.setOnClickListener(this);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: at density 2.625, dp(12) = 31.5 + 0.5 = 32.0, giving 32.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        // Identity comparison picks the button; clicks from any other view are ignored.
        if (v == leftAction) {
            listener.leftBtnClick();
        } else if (v == rightAction) {
            listener.rightBtnClick();
        }
    }

    public void setActionBarListener(ActionBarListener listener) {
        this.listener = listener;
    }

    public void setActionLeftTxt(String text) {
        leftAction.setText(text);
    }

    public void setDrawableLeft(int resId) {
        // The relative variant places the icon on the start side, so it follows layout direction;
        // the zeros clear the top, end and bottom drawables.
        leftAction.setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void setDrawableRight(int resId) {
        // Puts the icon on the end side and clears the other three, removing any icon set there
        // before.
        rightAction.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, resId, 0);
    }

    public void setActionLeftVisible(int visibility) {
        leftAction.setVisibility(visibility);
    }

    public void setActionRightVisible(int visibility) {
        rightAction.setVisibility(visibility);
    }

    public void setActionTextTitle(String title) {
        titleView.setText(title);
    }

    /** 标题字号，单位 sp */
    public void setTitleTextSize(int size) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTitleColor(int colorRes) {
        // colorRes must be a colour resource id; ContextCompat.getColor throws
        // Resources.NotFoundException for a raw ARGB value.
        titleView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    public void setActionRightText(String text) {
        rightAction.setText(text);
    }

    public void setRightActionTextColor(int colorRes) {
        rightAction.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    public void hideTitleBottomDiver() {
        // GONE also removes the divider from layout, unlike INVISIBLE.
        bottomDivider.setVisibility(GONE);
    }

    public void setBottomDividerColor(int colorRes) {
        bottomDivider.setBackgroundColor(ContextCompat.getColor(getContext(), colorRes));
    }
}
