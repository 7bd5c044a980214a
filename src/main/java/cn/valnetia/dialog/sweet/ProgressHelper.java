/*
 * Owns a private SpinnerView and gives it to the package through getView; setBarColor changes that
 * view's Paint color and asks for a redraw. Each onDraw paints a 270° arc, then moves its start
 * angle forward and schedules the next frame.
 */
package cn.valnetia.dialog.sweet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 加载类型弹窗的圆形进度条：一段不停旋转的圆弧，颜色由 setBarColor 决定。
 */
public class ProgressHelper {

    private final SpinnerView spinner;

    /**
     * The constructor and getView are package-private, so only classes in this package create the
     * helper or reach its view.
     */
    ProgressHelper(Context context) {
        spinner = new SpinnerView(context);
    }

    View getView() {
        return spinner;
    }

    public void setBarColor(int color) {
        spinner.paint.setColor(color);
        spinner.invalidate();
    }

    private static final class SpinnerView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private float angle;

        SpinnerView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(Color.parseColor("#97D5E0"));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The stroke and the inset scale with the width: a view 120 px square gets a 10 px
            // stroke and an oval from 10 to 110.
            float stroke = getWidth() / 12f;
            paint.setStrokeWidth(stroke);
            oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
            canvas.drawArc(oval, angle, 270, false, paint);
            // Keeps turning only while it is on screen.
            if (isShown()) {
                // The arc moves 8° per frame, and % 360 keeps angle within [0, 360).
                angle = (angle + 8) % 360;
                postInvalidateOnAnimation();
            }
        }
    }
}
