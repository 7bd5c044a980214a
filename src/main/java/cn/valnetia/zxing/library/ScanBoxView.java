/*
 * Overlay for the camera preview, with a square box two thirds of the shorter side. The box is
 * centred horizontally and placed a third of the way down the free vertical space. onDraw shades
 * four strips around the box and draws corner marks, a scan line and wrapped tip text. It then
 * advances the line and schedules the next frame, so the view animates as long as it is drawn.
 */
package cn.valnetia.zxing.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

/**
 * 扫描框：框外半透明遮罩、四角标记、上下移动的扫描线，框下方是提示文字。
 */
public class ScanBoxView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect box = new Rect();
    private String tipText = "将二维码放入框内，即可自动扫描";
    private float lineY;

    public ScanBoxView(Context context) {
        super(context);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
    }

    public String getTipText() {
        return tipText;
    }

    public void setTipText(String tipText) {
        // Null becomes an empty string so StaticLayout in onDraw always gets text.
        this.tipText = tipText == null ? "" : tipText;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int side = Math.min(w, h) * 2 / 3;
        // For a 1080x1920 view, side = 720, left = 180 and top = (1920-720)/3 = 400, so the box
        // spans 180..900 by 400..1120.
        int left = (w - side) / 2, top = (h - side) / 3;
        box.set(left, top, left + side, top + side);
        // Resizing restarts the scan line at the top edge.
        lineY = box.top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);
        // Four strips instead of one full fill leave the box itself unshaded.
        canvas.drawRect(0, 0, w, box.top, paint);
        canvas.drawRect(0, box.top, box.left, box.bottom, paint);
        canvas.drawRect(box.right, box.top, w, box.bottom, paint);
        canvas.drawRect(0, box.bottom, w, h, paint);

        // Corner arms are a tenth of the side and a fifth of that thick: a 720 px box gives 72 px
        // arms, 14.4 px thick.
        float corner = box.width() / 10f, stroke = corner / 5f;
        paint.setColor(0xFF326FAE);
        canvas.drawRect(box.left, box.top, box.left + corner, box.top + stroke, paint);
        canvas.drawRect(box.left, box.top, box.left + stroke, box.top + corner, paint);
        canvas.drawRect(box.right - corner, box.top, box.right, box.top + stroke, paint);
        canvas.drawRect(box.right - stroke, box.top, box.right, box.top + corner, paint);
        canvas.drawRect(box.left, box.bottom - stroke, box.left + corner, box.bottom, paint);
        canvas.drawRect(box.left, box.bottom - corner, box.left + stroke, box.bottom, paint);
        canvas.drawRect(box.right - corner, box.bottom - stroke, box.right, box.bottom, paint);
        canvas.drawRect(box.right - stroke, box.bottom - corner, box.right, box.bottom, paint);
        canvas.drawRect(box.left + stroke, lineY, box.right - stroke, lineY + stroke / 2, paint);

        // Rebuilt on every draw; the width is clamped to 1 so a zero-size box before the first
        // layout still gives a valid layout.
        StaticLayout tip = new StaticLayout(tipText, textPaint, Math.max(1, box.width()),
                Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        canvas.save();
        // Text starts one corner length below the box.
        canvas.translate(box.left, box.bottom + corner);
        tip.draw(canvas);
        canvas.restore();

        if (box.height() > 0) {
            // Each frame moves the line down by a ninetieth of the box height (8 px for 720); once
            // it would pass bottom minus stroke, it jumps back to top.
            lineY = lineY + box.height() / 90f > box.bottom - stroke ? box.top : lineY + box.height() / 90f;
            // With a zero-height box no next frame is scheduled, so the loop stays idle until
            // something else invalidates.
            postInvalidateOnAnimation();
        }
    }
}
