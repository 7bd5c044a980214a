/*
 * Drives gallery picking through activity results. A pick call stores the output target, crop flag
 * and aspect ratio, then launches the picker. onActivityResult then copies or crops the image into
 * a file, optionally compresses it on a background thread, and reports on the main thread. The
 * output URI, ratio and crop flag round-trip through onSaveInstanceState and onCreate. The picked
 * source, compression settings and receivers are not saved. Results go to whichever receiver the
 * constructor was given.
 */
package cn.valnetia.takephoto.app;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import cn.valnetia.takephoto.compress.CompressConfig;
import cn.valnetia.takephoto.model.TakeOptions;
import cn.valnetia.takephoto.model.TakeResult;
import cn.valnetia.takephoto.permission.TakeCallback;

/**
 * TakePhoto 的实现：用系统相册（ACTION_PICK，没有时 ACTION_GET_CONTENT）选图，
 * 需要裁剪时交给系统裁剪（com.android.camera.action.CROP，没有裁剪应用时按比例居中裁剪），
 * 再按压缩配置压缩，最后回调 TakeCallback 或 TakePhoto.TakeResultListener。
 */
public class TakePhotoImpl implements TakePhoto {

    /**
     * Request code used when asking for missing permissions; hosts match it in their permission
     * callback.
     */
    public static final int PERMISSION_REQUEST_CODE = 1000;
    public static final String NO_PERMISSION = "没有读取相册的权限";
    /**
     * onActivityResult acts only on these two codes, so a host may forward all of its results.
     */
    private static final int REQUEST_PICK = 1001;
    private static final int REQUEST_CROP = 1002;
    private static final String KEY_OUTPUT = "take_photo_output_uri";
    private static final String KEY_ASPECT_X = "take_photo_aspect_x";
    private static final String KEY_ASPECT_Y = "take_photo_aspect_y";
    private static final String KEY_CROP = "take_photo_crop";
    /**
     * Longer side of the bitmap the crop app is asked to return.
     */
    private static final int CROP_OUTPUT_SIZE = 600;

    private final Activity activity;
    /**
     * Each constructor sets exactly one of these two; success, fail and cancel skip the null one.
     */
    private TakeCallback callback;
    private TakePhoto.TakeResultListener listener;
    private CompressConfig compressConfig;
    private boolean showCompressProgress;
    /**
     * File target for cropped output; it is null for the uncropped pick, which copies into the
     * cache directory instead.
     */
    private Uri outputUri;
    /**
     * When crop is on, both values must be positive, because startCrop divides by them.
     */
    private int aspectX = 1, aspectY = 1;
    private boolean crop;
    /**
     * Set when a pick returns a URI and not reset between picks.
     */
    private String pickedSource;

    public TakePhotoImpl(Activity activity, TakeCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public TakePhotoImpl(Activity activity, TakePhoto.TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * 调用 method 前要检查的权限；不需要检查时返回 null。
     */
    public static String[] permissionsFor(Method method) {
        // Matches by name only, so both onPickFromGallery overloads need permissions and every
        // other method gets null.
        if (!"onPickFromGallery".equals(method.getName())) {
            return null;
        }
        // Below API 29 both storage permissions are listed, from 29 to 32 only read, and from 33
        // an empty array, which requestMissing treats as all granted.
        if (Build.VERSION.SDK_INT < 29) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        // From Android 13 the system picker needs no storage permission at all.
        return Build.VERSION.SDK_INT < 33 ? new String[]{Manifest.permission.READ_EXTERNAL_STORAGE} : new String[0];
    }

    /**
     * 全部已授予时返回 true；否则申请缺少的权限并返回 false。
     */
    public static boolean requestMissing(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // Asks only for the missing permissions; the answer arrives in the host's permission
        // result callback, not here.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        return false;
    }

    public static boolean allGranted(int[] grantResults) {
        // An empty array returns true.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Null on first creation, so the field defaults stay; missing keys give a 1:1 ratio and
        // crop false.
        if (savedInstanceState != null) {
            outputUri = savedInstanceState.getParcelable(KEY_OUTPUT);
            aspectX = savedInstanceState.getInt(KEY_ASPECT_X, 1);
            aspectY = savedInstanceState.getInt(KEY_ASPECT_Y, 1);
            crop = savedInstanceState.getBoolean(KEY_CROP);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that a crop result delivered after recreation still finds its output file and
        // ratio.
        outState.putParcelable(KEY_OUTPUT, outputUri);
        outState.putInt(KEY_ASPECT_X, aspectX);
        outState.putInt(KEY_ASPECT_Y, aspectY);
        outState.putBoolean(KEY_CROP, crop);
    }

    @Override
    public void setCompressConfig(CompressConfig config, boolean showProgress) {
        compressConfig = config;
        showCompressProgress = showProgress;
    }

    @Override
    public void onPickFromGallery(Uri outPutUri, TakeOptions options) {
        outputUri = outPutUri;
        // Null options mean no crop and a 1:1 ratio.
        crop = options != null && options.isCrop();
        aspectX = options == null ? 1 : options.getAspectX();
        aspectY = options == null ? 1 : options.getAspectY();
        pick();
    }

    @Override
    public void onPickFromGallery() {
        // Clears the output URI so one from an earlier cropping pick is not reused; the aspect
        // values stay but are only read when crop is on.
        outputUri = null;
        crop = false;
        pick();
    }

    private void pick() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        try {
            // If no app handles ACTION_PICK, fall back to GET_CONTENT for openable images; if that
            // also fails, report failure synchronously.
            activity.startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            Intent content = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            try {
                activity.startActivityForResult(content, REQUEST_PICK);
            } catch (ActivityNotFoundException notFound) {
                fail("没有可用的相册");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK && requestCode != REQUEST_CROP) {
            return;
        }
        // Any non-OK result, including a crop screen closed without saving, is reported as a
        // cancel.
        if (resultCode != Activity.RESULT_OK) {
            cancel();
            return;
        }
        if (requestCode == REQUEST_PICK) {
            Uri picked = data == null ? null : data.getData();
            if (picked == null) {
                fail("没有选到图片");
                return;
            }
            pickedSource = picked.toString();
            if (crop) {
                // Which branch runs depends on the crop flag from the pick call or from restored
                // state.
                startCrop(picked);
            } else {
                // The cache copy is named from the current milliseconds, as
                // take_photo_<millis>.jpg.
                File file = new File(activity.getCacheDir(), "take_photo_" + System.currentTimeMillis() + ".jpg");
                if (copy(picked, file)) {
                    compressAndDeliver(file.getPath());
                } else {
                    fail("读取图片失败");
                }
            }
        } else {
            // The crop app returns the bitmap in the data extra because return-data was requested;
            // a missing bitmap counts as a crop failure.
            Bitmap bitmap = data == null ? null : data.getParcelableExtra("data");
            if (bitmap == null) {
                fail("裁剪失败");
            } else {
                saveAndDeliver(bitmap);
            }
        }
    }

    private void startCrop(Uri picked) {
        // Scales so the longer side is 600; for 1:1 both outputs are 600, and for 3:4 they are 450
        // x 600.
        int max = Math.max(aspectX, aspectY);
        Intent intent = new Intent("com.android.camera.action.CROP")
                .setDataAndType(picked, "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra("crop", "true")
                .putExtra("aspectX", aspectX)
                .putExtra("aspectY", aspectY)
                .putExtra("outputX", CROP_OUTPUT_SIZE * aspectX / max)
                .putExtra("outputY", CROP_OUTPUT_SIZE * aspectY / max)
                .putExtra("scale", true)
                .putExtra("return-data", true);
        // When a crop activity resolves, the result returns through onActivityResult with
        // REQUEST_CROP.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, REQUEST_CROP);
            return;
        }
        // No crop app on this device: take the largest centred area of the requested ratio.
        Bitmap source = null;
        try (InputStream in = activity.getContentResolver().openInputStream(picked)) {
            // Decodes the full image on the calling thread; a decode or open failure leaves source
            // null.
            source = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            source = null;
        }
        if (source == null) {
            fail("读取图片失败");
            return;
        }
        // For a 1000 x 800 image at 1:1, height 1000 exceeds 800, so the crop is 800 x 800 at x
        // offset 100, y 0.
        int width = source.getWidth(), height = width * aspectY / aspectX;
        if (height > source.getHeight()) {
            height = source.getHeight();
            width = height * aspectX / aspectY;
        }
        saveAndDeliver(Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, width, height));
    }

    private void saveAndDeliver(Bitmap bitmap) {
        // outputUri is read as a file path, so it should be a file: URI; without one, a new cache
        // file is used.
        File file = outputUri != null && outputUri.getPath() != null ? new File(outputUri.getPath())
                : new File(activity.getCacheDir(), "take_photo_crop_" + System.currentTimeMillis() + ".jpg");
        if (file.getParentFile() != null) {
            // The mkdirs result is ignored; a missing directory surfaces as an IOException when
            // the file is opened, which reports failure.
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Saved at full quality; any size reduction is left to compress.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            fail("保存图片失败");
            return;
        }
        compressAndDeliver(file.getPath());
    }

    private boolean copy(Uri uri, File file) {
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                // A null stream yields false, the same as any exception, and the caller reports it
                // as a read failure.
                return false;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private void compressAndDeliver(final String path) {
        // Without a config the saved file is delivered directly and synchronously.
        if (compressConfig == null) {
            success(path);
            return;
        }
        // The dialog is created on the calling thread and dismissed in the posted task only if it
        // is still showing.
        final ProgressDialog progress = showCompressProgress ? ProgressDialog.show(activity, null, "压缩中...") : null;
        final Handler main = new Handler(Looper.getMainLooper());
        // Runs on a new plain thread; posting back to the main looper keeps the callbacks on the
        // UI thread.
        new Thread(() -> {
            final String compressed = compress(path);
            main.post(() -> {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                if (compressed == null) {
                    fail("压缩图片失败");
                } else {
                    success(compressed);
                }
            });
        }).start();
    }

    /**
     * Writes a JPEG copy at the configured quality and returns its path; the original is deleted
     * unless the config keeps it. Returns null when the image cannot be read or written.
     */
    private String compress(String path) {
        // Decodes at full size; null means the file is unreadable or not an image.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        File original = new File(path);
        String dir = compressConfig.getOptions().getSavePath();
        // With no save path, /cache/take_photo_1.jpg becomes /cache/compress_take_photo_1.jpg
        // beside the original.
        File target = new File(dir == null ? original.getParent() : dir, "compress_" + original.getName());
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, compressConfig.getOptions().getQuality(), out);
        } catch (IOException e) {
            return null;
        } finally {
            // Recycled in finally, so the bitmap is freed whether or not the write succeeded.
            bitmap.recycle();
        }
        if (!compressConfig.isKeepOriginal()) {
            // Reached only after a successful write; the delete result is ignored, and this may
            // remove the caller's outputUri file.
            original.delete();
        }
        return target.getPath();
    }

    private void success(String path) {
        // TakeCallback receives only the path; TakeResultListener also receives the picked source
        // text.
        if (callback != null) {
            callback.takeSuccess(new TakeResult(path));
        }
        if (listener != null) {
            listener.takeSuccess(new cn.valnetia.takephoto.b.TakeResult(path, pickedSource));
        }
    }

    private void fail(String msg) {
        if (callback != null) {
            // Failure results carry a null path.
            callback.takeFail(new TakeResult(null), msg);
        }
        if (listener != null) {
            listener.takeFail(new cn.valnetia.takephoto.b.TakeResult(null, pickedSource), msg);
        }
    }

    private void cancel() {
        if (callback != null) {
            callback.takeCancel();
        }
        if (listener != null) {
            listener.takeCancel();
        }
    }
}
