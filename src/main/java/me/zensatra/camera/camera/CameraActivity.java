/*
 * Runs a full-screen capture screen. Once the storage and camera permissions are granted, init
 * opens the camera chosen by the launching intent, sizes the preview and wires the clicks. A
 * shutter tap grabs one preview frame, stops the preview and hands the bytes to TakePhotoTask,
 * which rotates them into a bitmap and, unless cropping was requested, saves it as a JPEG. The
 * result layout then shows the bitmap; confirming either returns the saved path at once, or crops
 * it through CropImageView and PhotoCropTask, which saves the crop before returning. imagePath is
 * the state shared by the tasks and the click handlers, and cancel resets it and restarts the
 * preview.
 */
package me.zensatra.camera.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import me.zensatra.camera.R;
import me.zensatra.camera.cropper.CropImageView;
import me.zensatra.camera.utils.CommonUtils;
import me.zensatra.camera.utils.FileUtils;
import me.zensatra.camera.utils.ImageUtils;
import me.zensatra.camera.utils.PermissionUtils;
import me.zensatra.camera.utils.ScreenUtils;

public class CameraActivity extends Activity implements View.OnClickListener, CropImageView.OnCropImageCompleteListener {
    private ImageView mIvCameraImage, mIvCameraSwitch, mIvCameraFlash;
    private CameraPreview mCameraPreview;
    private View mLlCameraOption, mLlCameraResult;
    private TextView mTvCameraTip;
    private Handler mHandler;
    /**
     * Path of the saved JPEG. It starts empty, is set by either task, and is nulled when a save
     * fails or the user cancels, so the confirm button returns a result only while a path is
     * present.
     */
    private String imagePath = "";
    /**
     * isToast limits the permission toast to one per permission callback; needCrop and frontCamera
     * are read from the launching intent in initView.
     */
    private boolean isToast = true, needCrop = false,
            frontCamera = false;
    /**
     * The task fields are kept so that onDestroy can cancel any task still running.
     */
    private PhotoCropTask cropTask;
    private TakePhotoTask photoTask;
    private CropImageView cropImageView;

    /**
     * Turns a raw preview frame into an upright bitmap off the UI thread; the activity is held
     * through a weak reference so a running task does not keep a finished screen reachable.
     */
    private static class TakePhotoTask extends AsyncTask<byte[], Void, Bitmap> {
        private Camera.Size size;
        private WeakReference<CameraActivity> weakReference;
        public TakePhotoTask(Camera.Size size, CameraActivity cameraActivity) {
            this.weakReference = new WeakReference<CameraActivity>(cameraActivity);
            this.size = size;
        }
        @Override
        protected Bitmap doInBackground(byte[]... params) {
            Bitmap bitmap;
            // Width and height are the camera's preview size read at capture time, which is what
            // the bytes were produced at; back-camera frames get a 90-degree rotation and
            // front-camera frames 270.
            int resultWidth = size.width, resultHeight = size.height;
            if (CameraUtils.getInstance().getCameraPosition() == Camera.CameraInfo.CAMERA_FACING_BACK) {
                bitmap = ImageUtils.getBitmapFromByte(params[0], resultWidth, resultHeight, 90);
            } else {
                bitmap = ImageUtils.getBitmapFromByte(params[0], resultWidth, resultHeight, 270);
            }
            // In crop mode nothing is saved here; PhotoCropTask saves the cropped image later.
            if (weakReference.get().needCrop) {
                return bitmap;
            }
            // Every uncropped shot is written under the same file name in the directory given by
            // FileUtils, so imagePath always names the latest shot.
            weakReference.get().imagePath = new StringBuffer()
                    .append(FileUtils.getFileDir(weakReference.get().getApplicationContext()))
                    .append("unitid_image.jpg").toString();
            // A failed save clears imagePath and returns null, which onPostExecute reports with a
            // toast instead of showing the result layout.
            if (!ImageUtils.save(bitmap, weakReference.get().imagePath, Bitmap.CompressFormat.JPEG)) {
                weakReference.get().imagePath = null;
                return null;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Any exception thrown here is swallowed, so the result layout is simply not shown.
            try {
                if (bitmap == null) {
                    Toast.makeText(weakReference.get(), "failed", Toast.LENGTH_SHORT).show();
                    return;
                }
                weakReference.get().showImageView(bitmap);
            } catch (Exception e) {

            }
        }
    }


    @Override
    protected void onCreate(Bundle bundle) {
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置全屏显示需要写在super前：
        super.onCreate(bundle);
        // The handler must exist before init, because initView posts the delayed preview reveal on
        // it and onDestroy clears it.
        mHandler = new Handler();
        // When checkPermissionFirst returns false, init is left to onRequestPermissionsResult,
        // which calls it only if every permission was granted.
        if (PermissionUtils.checkPermissionFirst(this, CameraHelper.PERMISSION_CODE_FIRST,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA})) {
            init();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission finishes the activity. For a denial where the system will no
        // longer show a rationale, meaning the user chose not to be asked again, one toast asks
        // for manual enabling; isToast keeps this to a single toast even when several permissions
        // are in that state, and it is reset afterwards for the next callback.
        boolean isAllGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                isAllGranted = false;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    if (isToast) {
                        Toast.makeText(this, "请手动打开该应用需要的权限", Toast.LENGTH_SHORT).show();
                        isToast = false;
                    }
                }
            }
        }
        isToast = true;
        if (isAllGranted) {
            init();
        } else {
            finish();
        }
    }

    private void init() {
        // The layout is inflated only here, so every view field stays null when permissions are
        // refused; initView must run before initListener because the listeners are set on the
        // fields it binds.
        setContentView(R.layout.activity_camera);
        initView();
        initListener();
    }

    private void initView() {
        Intent intent = getIntent();
        // The front or back choice is written into the CameraUtils singleton before openCamera, so
        // the camera that opens is the one the caller asked for.
        frontCamera = intent.getBooleanExtra(CameraHelper.OPEN_FRONT_CAMERA, false);
        if (frontCamera) {
            CameraUtils.getInstance().setCameraPosition(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            CameraUtils.getInstance().setCameraPosition(Camera.CameraInfo.CAMERA_FACING_BACK);
        }

        Camera camera = CameraUtils.getInstance().openCamera();
        // A failed open only shows a toast; setup continues without a camera.
        if (camera == null) {
            Toast.makeText(this, "摄像头打开失败", Toast.LENGTH_SHORT).show();
        }
        needCrop = intent.getBooleanExtra(CameraHelper.PICTURE_CROP, false);

        mCameraPreview = (CameraPreview) findViewById(R.id.camera_preview);
        mIvCameraImage = (ImageView) findViewById(R.id.iv_camera_image);
        mIvCameraSwitch = (ImageView) findViewById(R.id.iv_camera_switch);
        mIvCameraFlash = (ImageView) findViewById(R.id.iv_camera_flash);
        mLlCameraOption = findViewById(R.id.ll_camera_option);
        mLlCameraResult = findViewById(R.id.ll_camera_result);
        mTvCameraTip = (TextView) findViewById(R.id.view_camera_tip);

        cropImageView = (CropImageView) findViewById(R.id.crop_image);
        cropImageView.setOnCropImageCompleteListener(this);
        // An aspect ratio of 10:10 combined with the fixed flag locks the crop window to a 1:1
        // ratio.
        cropImageView.setAspectRatio(10, 10);
        cropImageView.setFixedAspectRatio(true);
        // 定义裁剪图片的形状
        cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
        cropImageView.setScaleType(CropImageView.ScaleType.FIT_CENTER);
        cropImageView.setAutoZoomEnabled(true);
        cropImageView.setShowProgressBar(true);

        // The initial crop rectangle is 800 by 500 pixels, because 800 * 0.625 = 500.
        cropImageView.setCropRect(new Rect(0, 0, 800, (int) (800 * 0.625)));

        ViewGroup.LayoutParams layoutParams = mCameraPreview.getLayoutParams();
        // Camera preview sizes are landscape while the screen is portrait, so the height is the
        // screen width times the size's width over its height. For example, a 1080-pixel-wide
        // screen with a 1440x1080 preview gets a 1440-pixel-tall view; the multiplication runs
        // before the integer division.
        final Camera.Size size = mCameraPreview.getCameraPreviewSize();
        layoutParams.height = ScreenUtils.getScreenWidth(getApplicationContext()) * size.width
                / size.height;
        mCameraPreview.setLayoutParams(layoutParams);

        // The preview is revealed 500 ms later; if the activity closes first, onDestroy removes
        // this runnable.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCameraPreview.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    private void initListener() {
        mCameraPreview.setOnClickListener(this);
        mIvCameraFlash.setOnClickListener(this);
        findViewById(R.id.iv_camera_close).setOnClickListener(this);
        findViewById(R.id.iv_camera_take).setOnClickListener(this);
        findViewById(R.id.iv_camera_result_ok).setOnClickListener(this);
        findViewById(R.id.iv_camera_result_cancel).setOnClickListener(this);
        mIvCameraSwitch.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.camera_preview) {
            mCameraPreview.focus();
        } else if (id == R.id.iv_camera_close) {
            finish();
        } else if (id == R.id.iv_camera_take) {
            // A shutter tap that CommonUtils.isFastClick flags is ignored, so quick repeated taps
            // start only one capture.
            if (!CommonUtils.isFastClick()) {
                takePhoto();
            }
        } else if (id == R.id.iv_camera_flash) {
            // The icon follows the value switchFlashLight returns, so a camera that reports no
            // flash mode keeps the off icon.
            if (CameraUtils.hasFlash(this)) {
                boolean isOn = mCameraPreview.switchFlashLight();
                mIvCameraFlash.setImageResource(isOn ? R.mipmap.camera_flash_on : R.mipmap.camera_flash_off);
            } else {
                Toast.makeText(this, R.string.no_flash, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.iv_camera_result_ok) {
            // In crop mode the cropped bitmap arrives asynchronously in onCropImageComplete.
            // Otherwise the path is returned only if TakePhotoTask stored one, because a failed
            // save or a cancel leaves it null.
            if (needCrop) {
                cropImageView.getCroppedImageAsync();
            } else {
                if (!TextUtils.isEmpty(imagePath)) {
                    finishActivityForResult();
                }
            }
        } else if (id == R.id.iv_camera_result_cancel) {
            // Cancel undoes the capture state. It re-enables the preview view that takePhoto
            // disabled, registers the surface callback again because surfaceDestroyed removes it,
            // and restarts the preview that onPreviewFrame stopped.
            imagePath = null;
            mCameraPreview.setEnabled(true);
            mCameraPreview.addCallback();
            mCameraPreview.startPreview();
            mIvCameraImage.setImageBitmap(null);
            mIvCameraFlash.setImageResource(R.mipmap.camera_flash_off);
            setTakePhotoLayout();
        } else if (R.id.iv_camera_switch == id) {
            // Switching changes only the CameraUtils position; frontCamera is read once, at start.
            mCameraPreview.switchCamera();
        }
    }

    @Override
    protected void onDestroy() {
        // Running tasks are cancelled and dropped; a cancelled AsyncTask calls onCancelled instead
        // of onPostExecute, and cancel(true) also interrupts its background thread.
        if (photoTask != null && !photoTask.isCancelled()) {
            photoTask.cancel(true);
        }
        photoTask = null;
        if (cropTask != null && !cropTask.isCancelled()) {
            cropTask.cancel(true);
        }
        cropTask = null;
        mHandler.removeCallbacksAndMessages(null);
        // The preview is bound only by init, which a denied permission skips.
        if (mCameraPreview != null) {
            mCameraPreview.release();
        }
        super.onDestroy();
    }

    private void takePhoto() {
        // Disabling the preview view blocks its focus taps until cancel re-enables it.
        mCameraPreview.setEnabled(false);
        if (mCameraPreview.getCamera() == null) {
            return;
        }
        // A one-shot preview callback captures the next preview frame instead of calling
        // takePicture, so the image has the preview size.
        mCameraPreview.getCamera().setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                // The preview stays stopped from here until cancel restarts it.
                camera.stopPreview();
                photoTask = new TakePhotoTask(size, CameraActivity.this);
                photoTask.execute(data);
            }
        });
    }

    private void showImageView(Bitmap bitmap) {
        // The layout switches to the result state first; the bitmap then goes into the cropper or
        // the plain image view, depending on crop mode.
        setCropLayout();
        if (needCrop) {
            cropImageView.setImageBitmap(bitmap);
        } else {
            mIvCameraImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Result state: shows either the cropper or the plain image and hides the preview and the
     * shutter controls. The switch button is made INVISIBLE rather than GONE, so it keeps its
     * space.
     */
    private void setCropLayout() {
        if (needCrop) {
            cropImageView.setVisibility(View.VISIBLE);
            mIvCameraImage.setVisibility(View.GONE);
        } else {
            mIvCameraImage.setVisibility(View.VISIBLE);
            cropImageView.setVisibility(View.GONE);
        }
        mCameraPreview.setVisibility(View.GONE);
        mLlCameraOption.setVisibility(View.GONE);
        mLlCameraResult.setVisibility(View.VISIBLE);
        mIvCameraSwitch.setVisibility(View.INVISIBLE);
        mTvCameraTip.setText("");
    }

    /**
     * Capture state, the inverse of setCropLayout; it ends with a focus request for the restarted
     * preview.
     */
    private void setTakePhotoLayout() {
        cropImageView.setVisibility(View.GONE);
        mIvCameraImage.setVisibility(View.GONE);
        mCameraPreview.setVisibility(View.VISIBLE);
        mLlCameraOption.setVisibility(View.VISIBLE);
        mLlCameraResult.setVisibility(View.GONE);
        mIvCameraSwitch.setVisibility(View.VISIBLE);
        mTvCameraTip.setText(getString(R.string.touch_to_focus));
        mCameraPreview.focus();
    }


   @Override
    protected void onStop() {
        super.onStop();
        // onStop only stops the preview's sensor controller.
        if (mCameraPreview != null) {
            mCameraPreview.onStop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On resume the preview re-registers its surface callback and restarts the sensor
        // controller, whose listener triggers refocusing.
        if (mCameraPreview != null) {
            mCameraPreview.onStart();
        }
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        // The bitmap comes from getCroppedImageAsync; when it is null, the error message from the
        // crop result is shown and nothing is saved.
        Bitmap bitmap = result.getBitmap();
        if (bitmap != null) {
            cropTask = new PhotoCropTask(this);
            cropTask.execute(bitmap);
        } else {
            Toast.makeText(this, result.getError().getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the path under IMAGE_PATH with RESULT_CODE (17); callers read it back with
     * CameraHelper.getImagePath.
     */
    private void finishActivityForResult() {
        Intent intent = new Intent();
        intent.putExtra(CameraHelper.IMAGE_PATH, imagePath);
        setResult(CameraHelper.RESULT_CODE, intent);
        finish();
    }

    /**
     * Saves the cropped bitmap off the UI thread under a fixed file name in the crop directory. On
     * success it returns the path through finishActivityForResult; on failure it shows a toast.
     */
    private static class PhotoCropTask extends AsyncTask<Bitmap, Void, Boolean> {
        private WeakReference<CameraActivity> weakReference;
        public PhotoCropTask(CameraActivity cameraActivity) {
            this.weakReference = new WeakReference<CameraActivity>(cameraActivity);
        }
        @Override
        protected Boolean doInBackground(Bitmap... params) {
            // imagePath is set before the save, so it names the crop file even when the save
            // fails; in that case the activity stays open after the toast.
            weakReference.get().imagePath = new StringBuffer()
                    .append(FileUtils.getCropImageDir(weakReference.get().getApplicationContext()))
                    .append("unitid_crop_image.jpg")
                    .toString();
            return ImageUtils.save(params[0],
                    weakReference.get().imagePath, Bitmap.CompressFormat.JPEG);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                weakReference.get().finishActivityForResult();
            } else {
                Toast.makeText(weakReference.get(), "image crop failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
