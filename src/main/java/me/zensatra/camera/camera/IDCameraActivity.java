/*
 * Photographs an identity card with a back-camera preview built in code. Once the camera
 * permission is in place, init opens the camera through CameraUtils and sizes a preview box to the
 * screen width at the preview's aspect ratio. It then overlays a CardFrameView marking the card
 * area. Capture takes a single preview frame, crops it on a background thread to the card
 * rectangle scaled into frame pixels, and saves a JPEG. The crop then replaces the preview until
 * the user retakes or confirms, and showResult swaps the two pairs of views.
 */
package me.zensatra.camera.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import me.zensatra.camera.R;
import me.zensatra.camera.utils.CommonUtils;
import me.zensatra.camera.utils.FileUtils;
import me.zensatra.camera.utils.ImageUtils;
import me.zensatra.camera.utils.PermissionUtils;
import me.zensatra.camera.utils.ScreenUtils;

/**
 * 身份证拍摄：预览上画出身份证比例的取景框，拍下后只保留框内部分，确认后以
 * CameraHelper.RESULT_CODE 返回 image_path。take_type 决定提示人像面还是国徽面。
 */
public class IDCameraActivity extends Activity implements View.OnClickListener {

    /**
     * ID-1 card proportions, 85.6 mm x 54 mm.
     */
    private static final float CARD_RATIO = 54f / 85.6f;

    /**
     * Chooses the tip text and the file name; any value other than TYPE_ID_CARD_BACK is handled as
     * the portrait side.
     */
    private int takeType;
    private CameraPreview preview;
    private FrameLayout previewBox;
    private CardFrameView frameView;
    private ImageView resultImage;
    private View optionBar, resultBar;
    /**
     * Set only after a successful save and cleared on retake; confirm does nothing while it is
     * null.
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to come before any content is set, which happens later in init.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        takeType = getIntent().getIntExtra(CameraHelper.TAKE_TYPE, CameraHelper.TYPE_ID_CARD_FRONT);
        // If checkPermissionFirst returns false, init is left to onRequestPermissionsResult.
        if (PermissionUtils.checkPermissionFirst(this, CameraHelper.PERMISSION_CODE_FIRST,
                new String[]{Manifest.permission.CAMERA})) {
            init();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied entry toasts and finishes; an empty grantResults array passes the loop and
        // init runs.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "请手动打开该应用需要的权限", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        init();
    }

    private void init() {
        // Forces the back camera even if CameraUtils was last set to the front one.
        CameraUtils.getInstance().setCameraPosition(Camera.CameraInfo.CAMERA_FACING_BACK);
        // The opened camera stays cached in CameraUtils; if it cannot be opened, the screen closes
        // before any view is built.
        if (CameraUtils.getInstance().openCamera() == null) {
            Toast.makeText(this, "摄像头打开失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // The box keeps the preview's own aspect ratio, so its coordinates map linearly onto the
        // captured frame.
        previewBox = new FrameLayout(this);
        preview = new CameraPreview(this);
        preview.setId(R.id.camera_preview);
        frameView = new CardFrameView(this);
        resultImage = new ImageView(this);
        resultImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        resultImage.setVisibility(View.GONE);
        previewBox.addView(preview, match());
        previewBox.addView(frameView, match());
        Camera.Size size = preview.getCameraPreviewSize();
        int width = ScreenUtils.getScreenWidth(this);
        // The box is as tall as the preview turned upright: a 1080 px wide screen with a 1920x1080
        // preview size gives a 1080x1920 box.
        root.addView(previewBox, new FrameLayout.LayoutParams(width, width * size.width / size.height, Gravity.CENTER));
        root.addView(resultImage, match());

        TextView tip = new TextView(this);
        tip.setTextColor(Color.WHITE);
        tip.setText(takeType == CameraHelper.TYPE_ID_CARD_BACK ? "请将身份证国徽面放入框内" : "请将身份证人像面放入框内");
        FrameLayout.LayoutParams tipParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tipParams.topMargin = dp(48);
        root.addView(tip, tipParams);

        // Close and capture bar; resultBar sits in the same bottom slot and starts hidden.
        optionBar = bar(root, R.mipmap.camera_close, R.id.iv_camera_close, R.mipmap.camera_take, R.id.iv_camera_take);
        resultBar = bar(root, R.mipmap.camera_result_cancel, R.id.iv_camera_result_cancel,
                R.mipmap.camera_result_ok, R.id.iv_camera_result_ok);
        resultBar.setVisibility(View.GONE);
        setContentView(root);
        preview.setOnClickListener(this);
    }

    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private int dp(int value) {
        // For example, dp(48) on a density-3 screen is 144 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private View bar(FrameLayout root, int leftIcon, int leftId, int rightIcon, int rightId) {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // Each pair is an icon and the id onClick switches on; equal weights split the bar into
        // halves.
        for (int[] button : new int[][]{{leftIcon, leftId}, {rightIcon, rightId}}) {
            ImageView view = new ImageView(this);
            view.setImageResource(button[0]);
            view.setId(button[1]);
            view.setOnClickListener(this);
            bar.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120), Gravity.BOTTOM));
        return bar;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.camera_preview) {
            preview.focus();
        } else if (id == R.id.iv_camera_close) {
            finish();
        } else if (id == R.id.iv_camera_take) {
            if (!CommonUtils.isFastClick()) {
                takePhoto();
            }
        } else if (id == R.id.iv_camera_result_cancel) {
            // Retake drops the path and shown bitmap; the saved file stays on disk until the next
            // capture of that side overwrites it.
            imagePath = null;
            resultImage.setImageBitmap(null);
            showResult(false);
            preview.addCallback();
            preview.startPreview();
        } else if (id == R.id.iv_camera_result_ok) {
            if (imagePath != null) {
                Intent intent = new Intent();
                intent.putExtra(CameraHelper.IMAGE_PATH, imagePath);
                // The path goes back under CameraHelper.IMAGE_PATH with CameraHelper.RESULT_CODE,
                // not RESULT_OK.
                setResult(CameraHelper.RESULT_CODE, intent);
                finish();
            }
        }
    }

    private void showResult(boolean result) {
        // Result mode shows resultImage and resultBar; preview mode shows previewBox and
        // optionBar.
        resultImage.setVisibility(result ? View.VISIBLE : View.GONE);
        previewBox.setVisibility(result ? View.GONE : View.VISIBLE);
        resultBar.setVisibility(result ? View.VISIBLE : View.GONE);
        optionBar.setVisibility(result ? View.GONE : View.VISIBLE);
    }

    private void takePhoto() {
        Camera camera = preview.getCamera();
        if (camera == null) {
            return;
        }
        // Read on the main thread before capture, in previewBox coordinates; the worker only
        // scales these copies.
        final RectF card = frameView.card();
        final float boxWidth = previewBox.getWidth();
        final Handler main = new Handler(Looper.getMainLooper());
        // The photo is the next preview frame, not a full-resolution still.
        camera.setOneShotPreviewCallback((data, frameCamera) -> {
            final Camera.Size size = frameCamera.getParameters().getPreviewSize();
            // Freezing the preview stops further frames; it restarts only on retake or after a
            // failed crop or save.
            frameCamera.stopPreview();
            new Thread(() -> {
                Bitmap frame = ImageUtils.getBitmapFromByte(data, size.width, size.height, 90);
                Bitmap cropped = null;
                String path = null;
                if (frame != null && boxWidth > 0) {
                    // Box and frame share an aspect ratio, so one factor maps both axes: a 540 px
                    // wide frame against a 1080 px box gives 0.5, turning card.left 54 into 27.
                    float scale = frame.getWidth() / boxWidth;
                    // Coordinates are truncated and clamped at 0, and the width and height are
                    // clipped to what remains, so the crop stays inside the frame.
                    int left = Math.max(0, (int) (card.left * scale));
                    int top = Math.max(0, (int) (card.top * scale));
                    cropped = Bitmap.createBitmap(frame, left, top,
                            Math.min(frame.getWidth() - left, (int) (card.width() * scale)),
                            Math.min(frame.getHeight() - top, (int) (card.height() * scale)));
                    // One fixed file name per side, so each capture replaces the previous file for
                    // that side.
                    path = FileUtils.getFileDir(getApplicationContext())
                            + (takeType == CameraHelper.TYPE_ID_CARD_BACK ? "idcard_back.jpg" : "idcard_front.jpg");
                    // A failed save leaves path null, which the main thread reports as failure.
                    if (!ImageUtils.save(cropped, path, Bitmap.CompressFormat.JPEG)) {
                        path = null;
                    }
                }
                final Bitmap shown = cropped;
                final String saved = path;
                main.post(() -> {
                    // The activity may have finished during the background work; then nothing is
                    // shown.
                    if (isFinishing()) {
                        return;
                    }
                    // A null frame or a zero box width also land here, restarting the preview for
                    // another try.
                    if (saved == null) {
                        Toast.makeText(IDCameraActivity.this, "failed", Toast.LENGTH_SHORT).show();
                        preview.startPreview();
                        return;
                    }
                    imagePath = saved;
                    resultImage.setImageBitmap(shown);
                    showResult(true);
                });
            }).start();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (preview != null) {
            // preview is null when init never ran, as while the permission is pending or after a
            // failed camera open.
            preview.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (preview != null) {
            preview.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        if (preview != null) {
            // The null check covers activities that never reached init.
            preview.release();
        }
        super.onDestroy();
    }

    /**
     * Dims everything outside a centred card-shaped frame 90% of the view wide.
     */
    private static final class CardFrameView extends View {
        private final Paint mask = new Paint();
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);

        CardFrameView(Activity activity) {
            super(activity);
            // Alpha 0x99 is 153 of 255, about 60% black.
            mask.setColor(0x99000000);
            border.setColor(Color.WHITE);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(4);
        }

        RectF card() {
            // Recomputed from the current size on each call: a 1080x1920 view gives w = 972 and h
            // ≈ 613, so the card spans about 54..1026 by 653..1267.
            float w = getWidth() * 0.9f, h = w * CARD_RATIO;
            return new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            RectF card = card();
            // Four strips around the card leave it unshaded; the border is drawn last, on top.
            canvas.drawRect(0, 0, getWidth(), card.top, mask);
            canvas.drawRect(0, card.bottom, getWidth(), getHeight(), mask);
            canvas.drawRect(0, card.top, card.left, card.bottom, mask);
            canvas.drawRect(card.right, card.top, getWidth(), card.bottom, mask);
            canvas.drawRect(card, border);
        }
    }
}
