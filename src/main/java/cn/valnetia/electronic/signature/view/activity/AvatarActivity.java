/*
 * Shows the user's avatar as a square image and lets them replace it with a new photo from the
 * camera or the gallery, which is then sent as Base64 through AvatarPresenter. The right header
 * button opens a two-item sheet. Camera shots come back through onActivityResult with request code
 * TAKE_PHOTO. Gallery picks go through the TakePhoto helper and arrive in takeSuccess, takeFail or
 * takeCancel. The helper is built in onCreate and must exist before any gallery pick. When it has
 * to ask for permissions, it stores the pending InvokeParam so that onRequestPermissionsResult can
 * resume the request. Glide's load callbacks close the loading dialog that setAvatar opens.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.valnetia.baselibrary.utils.BitmapUtil;
import cn.valnetia.baselibrary.utils.FastClickUtil;
import cn.valnetia.dialog.BottomSelectListDialog;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.config.FileConfig;
import cn.valnetia.electronic.signature.glide.GlideUtil;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.presenter.profile.AvatarPresenter;
import cn.valnetia.electronic.signature.presenter.profile.AvatarView;
import cn.valnetia.electronic.signature.view.base.BaseActivity;
import cn.valnetia.takephoto.compress.CompressConfig;
import cn.valnetia.takephoto.app.TakePhoto;
import cn.valnetia.takephoto.app.TakePhotoImpl;
import cn.valnetia.takephoto.model.CompressOptions;
import cn.valnetia.takephoto.model.InvokeParam;
import cn.valnetia.takephoto.model.PermissionChecker;
import cn.valnetia.takephoto.model.TakeOptions;
import cn.valnetia.takephoto.model.TakeResult;
import cn.valnetia.takephoto.permission.PermissionManager;
import cn.valnetia.takephoto.permission.TakeCallback;
import cn.valnetia.takephoto.permission.TakePhotoFactory;
import cn.valnetia.widget.ToastUtil;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elven.util.library.util.ActivityUtils;
import com.elven.util.library.util.ScreenUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.zensatra.camera.camera.CameraHelper;

public class AvatarActivity extends BaseActivity<AvatarPresenter> implements AvatarView, TakePhoto.InvokeListener
        , TakeCallback, RequestListener<Drawable> {

    /**
     * 头像
     */
    private ImageView mImageView;
    /**
     * 上传头像弹窗
     */
    private BottomSelectListDialog dialog;
    /**
     * 拍照
     */
    private static final int TAKE_PHOTO = 3;
    /**
     * Created lazily by getTakePhoto(). pickFromGallery reads this field directly, so it depends
     * on onCreate having built it first.
     */
    private TakePhoto takePhoto;

    /**
     * Kept only while a permission request is pending, so the original pick can be resumed once
     * the user answers.
     */
    private InvokeParam invokeParam;

    /**
     * 图片来源列表
     */
    private List<String> imageOrigins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the helper exists and restores its own state before the
        // base class drives the view setup.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void initViews(Context mContext, View parentView) {
        mImageView = findViewById(R.id.image_view);
        //设置头像view宽高
        int screenWidth = ScreenUtils.getScreenWidth();
        // Sizes the image to the screen width in both directions to keep it square. For example, a
        // 1080 px wide screen gives a 1080×1080 view.
        ViewGroup.LayoutParams layoutParams = mImageView.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = screenWidth;
        mImageView.setLayoutParams(layoutParams);
    }

    @Override
    public void initData() {
        mHeader.setDrawableLeft(R.drawable.icon_white_back);
        mHeader.setTitleTextSize(18);
        mHeader.setActionLeftVisible(View.VISIBLE);
        mHeader.hideTitleBottomDiver();
        mHeader.setTitleColor(R.color.white);
        mHeader.setActionTextTitle(getName());
        mHeader.hideTitleBottomDiver();
        mHeader.setActionRightVisible(View.VISIBLE);
        mHeader.setDrawableRight(R.drawable.icon_more_h);

        presenter = new AvatarPresenter();
        presenter.attachView(this);
        // The URL comes from the launching intent. If the extra is absent, setAvatar skips loading
        // and the view stays empty.
        setAvatar(getIntent().getStringExtra("avatar_url"));

        // The order here fixes the dialog positions: index 0 is the camera and index 1 is the
        // album, matching the switch in uploadAvatar.
        imageOrigins = new ArrayList<>(2);
        imageOrigins.add(getString(R.string.string_take_picture));
        imageOrigins.add(getString(R.string.string_album));
    }

    @Override
    public String getName() {
        return getString(R.string.string_personal_avatar);
    }

    @Override
    public void showLoading(String msg) {
        mLayerHelper.showProgressDialog(msg);
    }

    @Override
    public void showError(String msg) {
        mLayerHelper.showAlert(1, null, msg, getString(R.string.string_cancel), null);
    }

    @Override
    public void hideLoading() {
        mLayerHelper.hideProgressDialog();
    }

    @Override
    public void setAvatar(String filePath) {
        // A loading dialog is shown only when a load starts. This activity is passed as the Glide
        // RequestListener, so onResourceReady or onLoadFailed is what hides it again.
        if (filePath != null) {
            showLoading("Loading......");
            GlideUtil.loadCommonImage(mImageView.getContext(),this,filePath,-1,-1,mImageView);
        }
    }

    @Override
    public void skipToLogin() {
        // Opens the login screen and then closes every open activity, which drops this screen
        // along with the rest of the back stack.
        startActivity(LoginActivity.class,null);
        ActivityUtils.finishAllActivities(true);
    }

    @Override
    public void initListeners() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_avatar;
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }

    @Override
    public void rightBtnClick() {
        //暴力过滤
        if (FastClickUtil.isFastClick()) {
            return;
        }
        uploadAvatar();
    }

    /**
     * 上传头像
     */
    private void uploadAvatar() {
        // The dialog and its listener are built once and then reused on later clicks.
        if (dialog == null) {
            dialog = new BottomSelectListDialog(this, imageOrigins);
            dialog.show();
            dialog.setOnItemSelectedListener(new BottomSelectListDialog.OnItemSelectListener() {
                @Override
                public void onItemSelected(int position) {
                    switch (position) {
                        case 0:
                            takePhoto();
                            break;
                        case 1:
                            pickFromGallery();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        dialog.show();
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        // The result is returned to onActivityResult under TAKE_PHOTO (3), which reads the image
        // path from the returned intent.
        CameraHelper.takePhotoWithCrop(this, TAKE_PHOTO, true);
    }

    /**
     * 从第三建相册和文件管理器获取图片
     */
    private void pickFromGallery(){
        // Creates the crop folder if it is missing, then names the output after the current time
        // in milliseconds, so each pick writes a new file.
        String cropImagePath = FileConfig.getCropImagePath(this);
        File file = new File(cropImagePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        Uri imageUri = Uri.fromFile(new File(cropImagePath, fileName));

        // Forces a 1:1 crop so the result fits the square avatar view.
        TakeOptions options = new TakeOptions.Builder()
                .aspectX(1).aspectY(1)
                .crop(true)
                .build();

        // Compressed output goes to the same crop folder at quality 50, and enableOriginal(false)
        // turns the library's keep-original option off.
        CompressOptions compressOptions = new CompressOptions.Builder()
                .setSavePath(FileConfig.getCropImagePath(this))
                .setQuality(50)
                .build();
        CompressConfig compressConfig = CompressConfig.of(compressOptions);
        compressConfig.enableOriginal(false);

        takePhoto.setCompressConfig(compressConfig,true);

        takePhoto.onPickFromGallery(imageUri,options);
    }

    public TakePhoto getTakePhoto() {
        if (takePhoto==null) {
            takePhoto = (TakePhoto) TakePhotoFactory
                    .with(AvatarActivity.this)
                    .create(new TakePhotoImpl(AvatarActivity.this, this));
        }
        return  takePhoto;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to the helper first so that gallery and crop results reach it.
        // Only the camera request code is handled directly below.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case TAKE_PHOTO:
                //拍照上传
                String imagePath = CameraHelper.getImagePath(data);
                // A missing or empty path, such as after a cancelled capture, ends the handling
                // without uploading.
                if (TextUtils.isEmpty(imagePath)) {
                    return;
                }
                try {
                    Bitmap bitmap = null;
                    InputStream inputStream = null;
                    try {
                        // Decodes the file, encodes it as Base64 and hands it to the presenter.
                        // The finally block closes the stream and recycles the bitmap once the
                        // string exists.
                        inputStream = new FileInputStream(imagePath);
                        bitmap = BitmapFactory.decodeStream(inputStream);
                        String baseData = BitmapUtil.bitmapToBase64(bitmap);
                        presenter.uploadAvatar(baseData);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void takeSuccess(TakeResult result) {
        Logger.i("takeSuccess："+result.getImages().get(0).getPath());
        // Only the first image of the result is used. The upload steps are the same as for a
        // camera capture.
        String imagePath = result.getImages().get(0).getPath();
        //相册或者文件管理器上传
        try {
            Bitmap bitmap = null;
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(imagePath);
                bitmap = BitmapFactory.decodeStream(inputStream);
                String baseData = BitmapUtil.bitmapToBase64(bitmap);
                presenter.uploadAvatar(baseData);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void takeFail(TakeResult result, String msg) {
        Logger.i("takeFail:" + msg);

        // The library's message is only logged, and the user sees a generic failure toast instead.
        ToastUtil.showBottomToast(this,getString(R.string.string_option_failed));
    }

    @Override
    public void takeCancel() {
        Logger.i("takeCancel:" + getResources().getString(R.string.msg_operation_canceled));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Turns the raw grant results into a PermissionResult and passes it, together with the
        // stored invokeParam, back to the helper so it can continue or drop the pending pick.
        PermissionManager.handlePermissionResult(this, PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults), invokeParam, this);
    }

    @Override
    public PermissionManager.PermissionResult invoke(InvokeParam invokeParam) {
        // A WAIT result means the system permission prompt is showing, so the parameters are kept
        // for onRequestPermissionsResult. Other results are returned without being stored.
        PermissionManager.PermissionResult result = PermissionManager.checkPermission(PermissionChecker.create(this),invokeParam.getPermissions());
        if (PermissionManager.PermissionResult.WAIT.equals(result)){
            this.invokeParam = invokeParam;
        }
        return result;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // Returning false leaves Glide's own error handling for the target in place. Hiding the
        // dialog first keeps the screen from staying blocked after a failed load.
        hideLoading();
        ToastUtil.showBottomToast(this,"load failed");
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // Returning false lets Glide set the drawable into the image view as usual.
        hideLoading();
        return false;
    }
}
