/*
 * Records finger strokes into an off-screen ARGB bitmap the size of the view, and onDraw copies
 * that bitmap to the screen. A touch-down draws a dot and starts a stroke; each later sample is
 * joined to the previous point by strokeTo, which thins the line as the finger speeds up and
 * blends the width between samples. The bitmap is created only once the view has a size, and
 * getFixedSizeSignatureBitmap scales that same bitmap for export.
 */
package cn.valnetia.signature.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 手写签名板。笔画画在透明底的位图上，写得越快笔画越细（在最大宽度的三分之一到最大宽度之间）。
 * OnSignedListener：落笔时 onStartSigning，抬笔时 onSigned，清空时 onClear。
 */
public class SignaturePad extends View {

    public interface OnSignedListener {
        void onStartSigning();

        void onSigned();

        void onClear();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap signatureBitmap;
    private Canvas signatureCanvas;
    /**
     * Stored in pixels; setMaxWidth sets both, with minWidth always a third of maxWidth.
     */
    private float minWidth, maxWidth;
    /**
     * End point, width and event time of the last drawn segment; strokeTo reads and updates all of
     * them.
     */
    private float lastX, lastY, lastWidth;
    private long lastTime;
    /**
     * Becomes false on the first touch-down; only clear() sets it back to true.
     */
    private boolean empty = true;
    private OnSignedListener listener;

    public SignaturePad(Context context) {
        this(context, null);
    }

    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // 7 dp by default; at density 2 that gives a 14 px maximum and a minimum of about 4.67 px.
        setMaxWidth(7f);
    }

    /**
     * @param maxWidth 最大笔宽，单位 dp
     */
    public void setMaxWidth(float maxWidth) {
        this.maxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxWidth,
                getResources().getDisplayMetrics());
        this.minWidth = this.maxWidth / 3;
    }

    public void setPenColor(int color) {
        paint.setColor(color);
    }

    public void setOnSignedListener(OnSignedListener listener) {
        this.listener = listener;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void clear() {
        if (signatureBitmap != null) {
            // The bitmap is erased and reused rather than recreated, and the listener is told
            // afterwards.
            signatureBitmap.eraseColor(Color.TRANSPARENT);
        }
        empty = true;
        invalidate();
        if (listener != null) {
            listener.onClear();
        }
    }

    /**
     * 把签名缩放到 width x height 的透明底位图；可在后台线程调用。
     */
    public Bitmap getFixedSizeSignatureBitmap(int width, int height) {
        Bitmap source = signatureBitmap;
        if (source == null) {
            // Before layout there is no bitmap, so a blank, transparent bitmap of the requested
            // size is returned.
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // Scaled with filtering to exactly width by height, so the result is stretched when that
        // ratio differs from the view's.
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    private boolean ensureBitmap() {
        // Both dimensions must be positive; before layout this returns false and touches are
        // ignored.
        if (signatureBitmap == null && getWidth() > 0 && getHeight() > 0) {
            signatureBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            signatureCanvas = new Canvas(signatureBitmap);
        }
        return signatureBitmap != null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Bitmap old = signatureBitmap;
        // A bitmap is created at the new size and the old content is copied to its top-left corner
        // without scaling, so a smaller view crops it.
        signatureBitmap = null;
        if (ensureBitmap() && old != null) {
            signatureCanvas.drawBitmap(old, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled or unsized lets the touch go to other views.
        if (!isEnabled() || !ensureBitmap()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a parent such as a scrolling container from taking the gesture in the
                // middle of a stroke.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartSigning();
                }
                lastX = event.getX();
                lastY = event.getY();
                lastTime = event.getEventTime();
                // A stroke starts at mid width, so its first segments taper toward the width that
                // matches the speed.
                lastWidth = (minWidth + maxWidth) / 2;
                paint.setStrokeWidth(lastWidth);
                signatureCanvas.drawPoint(lastX, lastY, paint);
                empty = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Batched samples are replayed in time order before the current point, so fast
                // strokes keep their shape and their measured speed.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    strokeTo(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalEventTime(i));
                }
                strokeTo(event.getX(), event.getY(), event.getEventTime());
                break;
            case MotionEvent.ACTION_UP:
                // The final point is drawn before onSigned, so the listener sees the whole stroke.
                strokeTo(event.getX(), event.getY(), event.getEventTime());
                if (listener != null) {
                    listener.onSigned();
                }
                break;
            default:
                // Other actions are not handled and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }

    private void strokeTo(float x, float y, long time) {
        float distance = (float) Math.hypot(x - lastX, y - lastY);
        // A zero-length step is skipped without updating lastTime, so the next step's speed is
        // measured across the pause.
        if (distance == 0) {
            return;
        }
        // Speed in px per ms; from 3 px/ms upwards the pen is at its thinnest. The width moves
        // only part of the way towards that target each step, so strokes taper smoothly.
        float velocity = distance / Math.max(1, time - lastTime);
        // The divisor above counts samples with equal times as 1 ms apart. Example at 14 px max
        // and 4.67 px min: 1.5 px/ms gives target 14 − 9.33 × 0.5 = 9.33, while 6 px/ms caps at
        // 4.67, and from a last width of 9.33 the new width is 9.33 × 0.7 + 4.67 × 0.3 ≈ 7.93.
        float target = maxWidth - (maxWidth - minWidth) * Math.min(1f, velocity / 3f);
        float width = lastWidth * 0.7f + target * 0.3f;
        paint.setStrokeWidth(width);
        signatureCanvas.drawLine(lastX, lastY, x, y, paint);
        lastX = x;
        lastY = y;
        lastTime = time;
        lastWidth = width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until the bitmap exists.
        if (signatureBitmap != null) {
            canvas.drawBitmap(signatureBitmap, 0, 0, null);
        }
    }
}
