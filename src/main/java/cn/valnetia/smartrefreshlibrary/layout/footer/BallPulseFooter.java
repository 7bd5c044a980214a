/*
 * Draws a footer of three dots that pulse while loading, and shows a text line instead once there
 * is no more data. The host layout drives it through the RefreshFooter callbacks: onMoving while
 * the user pulls, onLoadingStart and onLoadingFinish around a load, and setNoMoreData for the end
 * state. Each callback only updates the loading, noMoreData or startTime fields or the view scale,
 * then requests a redraw. onDraw reads those fields on every frame, and the noMoreData text takes
 * precedence over the dots.
 */
package cn.valnetia.smartrefreshlibrary.layout.footer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cn.valnetia.smartrefreshlibrary.layout.api.RefreshFooter;
import cn.valnetia.smartrefreshlibrary.layout.constant.SpinnerStyle;

/**
 * 三个小球的加载尾部：加载中依次跳动，没有更多数据时显示文字。
 */
public class BallPulseFooter extends View implements RefreshFooter {

    /**
     * One paint serves both the dots and the text, so setAnimatingColor recolours both.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Translate is the default, which keeps the footer at full size while it is pulled into view.
     */
    private SpinnerStyle spinnerStyle = SpinnerStyle.Translate;
    private boolean loading, noMoreData;
    /**
     * Start of the pulse animation; onDraw measures phases from it, and it is only read while
     * loading is true.
     */
    private long startTime;

    public BallPulseFooter(Context context) {
        this(context, null);
    }

    public BallPulseFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFEEEEEE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
    }

    public BallPulseFooter setSpinnerStyle(SpinnerStyle style) {
        spinnerStyle = style;
        return this;
    }

    public BallPulseFooter setAnimatingColor(int color) {
        paint.setColor(color);
        invalidate();
        return this;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onMoving(float percent) {
        // Only in Scale style is the pull fraction clamped to [0,1] and used as the scale, so 1.4
        // gives 1 and -0.2 gives 0. Translate sets 1, which also clears any scale left over from
        // an earlier Scale style.
        float scale = spinnerStyle == SpinnerStyle.Scale ? Math.min(1f, Math.max(0f, percent)) : 1f;
        setScaleX(scale);
        setScaleY(scale);
    }

    @Override
    public void onLoadingStart() {
        loading = true;
        // Resetting the clock makes every load start with ball 0 at full size.
        startTime = System.currentTimeMillis();
        invalidate();
    }

    @Override
    public void onLoadingFinish() {
        loading = false;
        invalidate();
    }

    @Override
    public void setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        if (noMoreData) {
            // Subtracting half of descent+ascent moves the baseline so the text's vertical extent
            // is centred on cy, because ascent is negative.
            canvas.drawText("没有更多数据了", cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
            return;
        }
        // The radius and spacing follow the view height, so a 120 px tall footer draws balls of
        // radius 10 centred at cx-30, cx and cx+30.
        float radius = getHeight() / 12f, gap = radius * 3;
        long elapsed = System.currentTimeMillis() - startTime;
        for (int i = 0; i < 3; i++) {
            float scale = 1f;
            if (loading) {
                // Each ball pulses on a 750 ms cycle, a third of a cycle after the one before it.
                double phase = ((elapsed + i * 250) % 750) / 750.0;
                // Scale runs from 1 at phase 0 down to 0.6 at phase 0.5 and back up to 1. At
                // elapsed 0, ball 0 has phase 0 and scale 1, while balls 1 and 2 have phases 1/3
                // and 2/3, and |cos| of both is 0.5, giving scale 0.8.
                scale = (float) (0.6 + 0.4 * Math.abs(Math.cos(Math.PI * phase)));
            }
            canvas.drawCircle(cx + (i - 1) * gap, cy, radius * scale, paint);
        }
        if (loading) {
            // Schedules the next frame only while loading, so once onLoadingFinish runs the loop
            // ends on the next draw and the dots stay at full size.
            postInvalidateOnAnimation();
        }
    }
}
