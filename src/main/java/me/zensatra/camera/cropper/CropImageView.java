/*
 * Shows one bitmap scaled to fit and centred in the view, with a crop window over it that can be
 * dragged whole or resized by its corners, optionally locked to aspectX:aspectY. Every setter that
 * affects placement, and each size change, goes through resetWindow, which rebuilds imageRect and
 * window in view pixels; touch handling then edits window only. getCroppedImageAsync maps window
 * back to bitmap pixels, cuts that region on a worker thread and hands the CropResult to the
 * listener on the main thread.
 */
package me.zensatra.camera.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 图片裁剪视图：图片居中完整显示，上面是可拖动、可拖角缩放的裁剪框（可固定宽高比）。
 * getCroppedImageAsync 在后台裁出框内的原图像素，完成后回调 OnCropImageCompleteListener。
 */
public class CropImageView extends FrameLayout {

    public enum CropShape {
        RECTANGLE
    }

    public enum ScaleType {
        FIT_CENTER
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /**
     * Each result made here holds either a bitmap and no error, or no bitmap and the error.
     */
    public static class CropResult {
        private final Bitmap bitmap;
        private final Exception error;

        CropResult(Bitmap bitmap, Exception error) {
            this.bitmap = bitmap;
            this.error = error;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Exception getError() {
            return error;
        }
    }

    private final Paint maskPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Where the bitmap is drawn, in view pixels; it stays empty until both the bitmap and a
     * non-zero view size are known.
     */
    private final RectF imageRect = new RectF();
    private final RectF window = new RectF();
    private final ProgressBar progressBar;
    /**
     * 24 dp and 48 dp converted to pixels: the corner hit distance and the smallest window side
     * while resizing.
     */
    private final float touchRadius, minSize;
    private Bitmap bitmap;
    /**
     * Initial window in bitmap pixels, applied again every time resetWindow runs.
     */
    private Rect requestedRect;
    private int aspectX = 1, aspectY = 1;
    private boolean fixedAspectRatio, showProgressBar = true;
    private OnCropImageCompleteListener listener;
    /**
     * Which part of the window a drag holds: 0 none, 1-4 the corners (left-top, right-top,
     * right-bottom, left-bottom), 5 the whole window.
     */
    private int handle;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout skips onDraw unless this flag is cleared, and the image and window are
        // drawn there.
        setWillNotDraw(false);
        float density = context.getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minSize = 48 * density;
        maskPaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                context.getResources().getDisplayMetrics()));
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    public void setAspectRatio(int aspectX, int aspectY) {
        // Both are kept at least 1 so the ratio divisions in resetWindow and dragCorner never
        // divide by zero.
        this.aspectX = Math.max(1, aspectX);
        this.aspectY = Math.max(1, aspectY);
        resetWindow();
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        resetWindow();
    }

    /**
     * 只有矩形一种裁剪框。
     */
    public void setCropShape(CropShape shape) {
    }

    /**
     * 图片总是居中完整显示（FIT_CENTER）。
     */
    public void setScaleType(ScaleType scaleType) {
    }

    /**
     * 图片不缩放，裁剪框小时也不自动放大。
     */
    public void setAutoZoomEnabled(boolean enabled) {
    }

    /**
     * 裁剪进行中是否显示转圈。
     */
    public void setShowProgressBar(boolean show) {
        showProgressBar = show;
    }

    /**
     * 初始裁剪框，原图像素坐标；超出图片的部分截掉，固定比例时再按比例居中收缩。
     */
    public void setCropRect(Rect rect) {
        // Copied so later changes to the caller's Rect do not move the window.
        requestedRect = rect == null ? null : new Rect(rect);
        resetWindow();
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetWindow();
    }

    private void resetWindow() {
        // Before layout, or without an image, nothing can be placed; the next setter or
        // onSizeChanged runs this again.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            invalidate();
            return;
        }
        // Fit-centre scale: for a 1080x1920 view and a 4000x3000 bitmap, scale = min(0.27, 0.64) =
        // 0.27, which gives a 1080x810 image starting at top 555.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        RectF start = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (requestedRect != null) {
            RectF wanted = new RectF(requestedRect);
            // intersect trims wanted to the bitmap in place; with no overlap or an empty result,
            // the whole bitmap is used instead.
            if (wanted.intersect(start) && wanted.width() > 0 && wanted.height() > 0) {
                start = wanted;
            }
        }
        // Shrinks to the ratio around the same centre. In the example, 1:1 turns 4000x3000 into
        // 3000x3000 at left 500, so window becomes 135..945 by 555..1365.
        if (fixedAspectRatio) {
            float cx = start.centerX(), cy = start.centerY();
            float width = start.width(), height = width * aspectY / aspectX;
            if (height > start.height()) {
                height = start.height();
                width = height * aspectX / aspectY;
            }
            start.set(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);
        }
        window.set(imageRect.left + start.left * scale, imageRect.top + start.top * scale,
                imageRect.left + start.right * scale, imageRect.top + start.bottom * scale);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, null);
        // Four strips dim the image outside the window without covering it: full-width bands above
        // and below, then side bands at the window's height.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, window.top, maskPaint);
        canvas.drawRect(imageRect.left, window.bottom, imageRect.right, imageRect.bottom, maskPaint);
        canvas.drawRect(imageRect.left, window.top, window.left, window.bottom, maskPaint);
        canvas.drawRect(window.right, window.top, imageRect.right, window.bottom, maskPaint);
        canvas.drawRect(window, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Corners are tested before the interior, so a touch near a corner resizes rather
                // than moves.
                handle = pickHandle(x, y);
                lastX = x;
                lastY = y;
                // Returning false when nothing is hit means the framework sends the rest of this
                // gesture elsewhere.
                return handle != 0;
            case MotionEvent.ACTION_MOVE:
                if (handle == 5) {
                    // The bounds are the distances to each image edge, so a large drag stops the
                    // window flush against the image.
                    float dx = clamp(x - lastX, imageRect.left - window.left, imageRect.right - window.right);
                    float dy = clamp(y - lastY, imageRect.top - window.top, imageRect.bottom - window.bottom);
                    window.offset(dx, dy);
                } else if (handle != 0) {
                    dragCorner(x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            default:
                // Up, cancel and any other action end the drag.
                handle = 0;
                return true;
        }
    }

    private int pickHandle(float x, float y) {
        float[][] corners = {{window.left, window.top}, {window.right, window.top},
                {window.right, window.bottom}, {window.left, window.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.hypot(x - corners[i][0], y - corners[i][1]) <= touchRadius) {
                return i + 1;
            }
        }
        return window.contains(x, y) ? 5 : 0;
    }

    /**
     * Moves the held corner to (x, y) inside the image, keeping the opposite corner in place and,
     * when fixed, the aspect ratio.
     */
    private void dragCorner(float x, float y) {
        // The handle number decides which sides move; the opposite corner is the anchor, and maxW
        // and maxH are the room between it and the image edges.
        boolean left = handle == 1 || handle == 4, top = handle == 1 || handle == 2;
        float anchorX = left ? window.right : window.left, anchorY = top ? window.bottom : window.top;
        float maxW = left ? anchorX - imageRect.left : imageRect.right - anchorX;
        float maxH = top ? anchorY - imageRect.top : imageRect.bottom - anchorY;
        // Example: dragging the right-bottom corner of 135..945 by 555..1365 to (700, 1500) gives
        // w = 565 and h = min(945, 810) = 810; with 1:1, h becomes 565.
        float w = clamp(Math.abs(x - anchorX), minSize, maxW);
        float h = clamp(Math.abs(y - anchorY), minSize, maxH);
        if (fixedAspectRatio) {
            h = w * aspectY / aspectX;
            // If the ratio height does not fit, the height is capped and the width is derived
            // again from it.
            if (h > maxH) {
                h = maxH;
                w = h * aspectX / aspectY;
            }
        }
        window.set(left ? anchorX - w : anchorX, top ? anchorY - h : anchorY,
                left ? anchorX : anchorX + w, top ? anchorY : anchorY + h);
    }

    /**
     * When max is below min, min is returned.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public void getCroppedImageAsync() {
        // The bitmap and the rectangle are fixed before the thread starts, so later setImageBitmap
        // calls or drags do not change this crop.
        final Bitmap source = bitmap;
        if (source == null || imageRect.width() == 0) {
            // Reported straight away on the calling thread, with no progress bar shown.
            deliver(new CropResult(null, new IllegalStateException("no image to crop")));
            return;
        }
        // The inverse of the display scale: in the example, 4000 / 1080 ≈ 3.7, so window left 135
        // maps to pixel 500 and width 810 to 3000.
        float scale = source.getWidth() / imageRect.width();
        // Rounding can land a pixel outside the bitmap; the max and min calls pull the rectangle
        // back inside.
        final int left = Math.max(0, Math.round((window.left - imageRect.left) * scale));
        final int top = Math.max(0, Math.round((window.top - imageRect.top) * scale));
        final int width = Math.min(source.getWidth() - left, Math.round(window.width() * scale));
        final int height = Math.min(source.getHeight() - top, Math.round(window.height() * scale));
        if (showProgressBar) {
            progressBar.setVisibility(View.VISIBLE);
        }
        new Thread(() -> {
            CropResult result;
            try {
                result = new CropResult(Bitmap.createBitmap(source, left, top, width, height), null);
            } catch (RuntimeException e) {
                result = new CropResult(null, e);
            }
            final CropResult done = result;
            // Posted to the main looper so the listener and the progress bar are touched only on
            // the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> deliver(done));
        }).start();
    }

    private void deliver(CropResult result) {
        progressBar.setVisibility(View.GONE);
        if (listener != null) {
            listener.onCropImageComplete(this, result);
        }
    }
}
