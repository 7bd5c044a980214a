/*
 * Collects an enterprise's company name, seller code and social credit number, plus two images (an
 * authorization image and a license image), and submits them through EnterprisePresenter. When
 * re-editing, existing values and image URLs arrive as intent extras and fill the form. New images
 * come from the camera via CameraHelper (request code 3) or from the gallery via TakePhoto. Both
 * routes end in compress, which shows the image and hands its path to the presenter. The presenter
 * holds the current path for each slot: delete clears it and preview reads it. The
 * isEnterpriseAuth flag, set by whichever upload button was pressed, decides which slot the next
 * image fills.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.cert.presenter.EnterprisePresenter;
import cn.valnetia.electronic.signature.cert.presenter.EnterpriseView;
import cn.valnetia.electronic.signature.util.PasswordVisibilityUtils;
import cn.valnetia.electronic.signature.glide.GlideUtil;
import cn.valnetia.electronic.signature.view.base.BaseActivity;
import cn.valnetia.takephoto.app.TakePhoto;
import cn.valnetia.takephoto.app.TakePhotoImpl;
import cn.valnetia.takephoto.b.InvokeParam;
import cn.valnetia.takephoto.b.TContextWrap;
import cn.valnetia.takephoto.b.TakeResult;
import cn.valnetia.takephoto.c.PermissionManager;
import cn.valnetia.takephoto.c.InvokeListener;
import cn.valnetia.takephoto.c.TakePhotoFactory;
import cn.valnetia.widget.ToastUtil;

import com.elven.util.library.util.ActivityUtils;

import java.util.ArrayList;

import me.zensatra.camera.camera.CameraHelper;

public class EnterpriseActivity extends BaseActivity<EnterprisePresenter> implements EnterpriseView, TakePhoto.TakeResultListener,
        InvokeListener {

    private EditText mSellerCodeET;
    private EditText mCompanyNameET;
    private EditText mSocialCreditNumberET;

    private ImageView mEnterpriseAuthImage;
    private ImageView mEnterpriseLicenseImage;

    private ImageView mEnterpriseAuthDelete;
    private ImageView mEnterpriseLicenseDelete;

    private AppCompatTextView mEnterpriseAuthUpload;
    private AppCompatTextView mEnterpriseLicenseUpload;

    private View mEnterpriseAuthLayout;

    private View mEnterpriseAuthUploadLayout;

    private View mEnterpriseLicenseLayout;

    private View mEnterpriseLicenseUploadLayout;

    private Button mCommitBtn;

    private TakePhoto takePhoto;
    private AlertDialog alertDialog;
    private String[] imageOrigins;
    private InvokeParam invokeParam;

    /**
     * Names the slot the next image goes to: true for authorization, false for license. onClick
     * sets it before the chooser opens, and compress reads it when the image arrives, so it must
     * not change in between.
     */
    private boolean isEnterpriseAuth = true;
    private String certId;
    /**
     * Read from the intent. When true, commit sends the stored certId with the flag true instead
     * of null and false.
     */
    private boolean isReEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getTakePhoto builds the helper on demand, so it exists and has its saved state before
        // super.onCreate runs.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void initViews(Context mContext, View mRootView) {
        mSellerCodeET = findViewById(R.id.seller_code);
        mCompanyNameET = findViewById(R.id.company_name);
        mSocialCreditNumberET = findViewById(R.id.social_credit_number);

        mEnterpriseAuthLayout = findViewById(R.id.enterprise_auth_layout);
        mEnterpriseAuthDelete = findViewById(R.id.enterprise_auth_delete);
        mEnterpriseAuthImage = findViewById(R.id.enterprise_auth_image);
        mEnterpriseAuthUploadLayout = findViewById(R.id.enterprise_auth_upload_layout);
        mEnterpriseAuthUpload = findViewById(R.id.enterprise_auth_upload);

        mEnterpriseLicenseLayout = findViewById(R.id.enterprise_license_layout);
        mEnterpriseLicenseUploadLayout = findViewById(R.id.enterprise_license_upload_layout);
        mEnterpriseLicenseImage = findViewById(R.id.enterprise_license_image);
        mEnterpriseLicenseDelete = findViewById(R.id.enterprise_license_delete);
        mEnterpriseLicenseUpload = findViewById(R.id.enterprise_license_upload);

        mCommitBtn = findViewById(R.id.btn_commit);
    }

    @Override
    public void initListeners() {
        mEnterpriseAuthImage.setOnClickListener(this);
        mEnterpriseLicenseImage.setOnClickListener(this);
        mEnterpriseAuthUpload.setOnClickListener(this);
        mEnterpriseAuthDelete.setOnClickListener(this);
        mEnterpriseLicenseDelete.setOnClickListener(this);
        mEnterpriseLicenseUpload.setOnClickListener(this);
        mCommitBtn.setOnClickListener(this);

        // The same emoji and special-character filter goes on all three text fields.
        setEtFilter(mCompanyNameET);
        setEtFilter(mSellerCodeET);
        setEtFilter(mSocialCreditNumberET);
    }

    /**
     * 设置输入框的过滤条件
     */
    private void setEtFilter(EditText et) {
        if(et == null) {
            return;
        }
        // Returning "" drops the whole inserted chunk, not just the bad characters. Pasting "ab"
        // followed by an emoji inserts nothing. Returning null keeps the input as typed.
        final InputFilter[] nameFilter = new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (PasswordVisibilityUtils.containsEmoji(source.toString())) {
                    return "";
                }
                if (PasswordVisibilityUtils.containsSpecialCharacter(source.toString())) {
                    return "";
                }
                return null;
            }
        }};
        // setFilters replaces any filters the field already had.
        et.setFilters(nameFilter);
    }

    @Override
    public void initData() {
        // 初始化返回
        mHeader.setDrawableLeft(R.drawable.icon_white_back);
        mHeader.setTitleTextSize(18);
        mHeader.setActionLeftVisible(View.VISIBLE);
        mHeader.hideTitleBottomDiver();
        mHeader.setTitleColor(R.color.white);
        mHeader.setActionTextTitle(getName());

        mHeader.hideTitleBottomDiver();
        mHeader.setActionRightVisible(View.INVISIBLE);

        // The presenter must be created and attached here, before the path setters below use it.
        presenter = new EnterprisePresenter();
        presenter.attachView(this);

        certId = getIntent().getStringExtra("cert_id");
        isReEdit = getIntent().getBooleanExtra("is_re_edit_cert", false);

        String companyName = getIntent().getStringExtra("company_name");
        String socialNum = getIntent().getStringExtra("social_num");
        String sellerCode = getIntent().getStringExtra("seller_code");
        String enterpriseAuthUrl = getIntent().getStringExtra("enterprise_auth_url");
        String enterpriseLicenseUrl = getIntent().getStringExtra("enterprise_license_url");

        // A non-null URL marks an existing image. The image layout is shown instead of the upload
        // layout, and the URL becomes the presenter's path, so preview and commit use it until it
        // is deleted or replaced.
        if (enterpriseAuthUrl != null) {
            mEnterpriseAuthUploadLayout.setVisibility(View.GONE);
            mEnterpriseAuthLayout.setVisibility(View.VISIBLE);
            GlideUtil.loadCommonImage(this, enterpriseAuthUrl, -1, -1, mEnterpriseAuthImage);
            presenter.setAuthorizationPath(enterpriseAuthUrl);
        }
        if (enterpriseLicenseUrl != null) {
            mEnterpriseLicenseLayout.setVisibility(View.VISIBLE);
            mEnterpriseLicenseUploadLayout.setVisibility(View.GONE);
            GlideUtil.loadCommonImage(this, enterpriseLicenseUrl, -1, -1, mEnterpriseLicenseImage);
            presenter.setLicensePath(enterpriseLicenseUrl);
        }

        if (companyName != null) {
            // Keeps only the text before the first "@": "Acme@42" becomes "Acme". A name without
            // "@" is kept whole.
            companyName = companyName.split("@")[0];
        }
        setText(mCompanyNameET, companyName);
        setText(mSellerCodeET, sellerCode);
        setText(mSocialCreditNumberET, socialNum);


    }

    /**
     * A null value is skipped, so the field keeps its current text.
     */
    private void setText(EditText et, String text) {
        if (et == null || text == null) {
            return;
        }
        et.setText(text);
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }

    /**
     * Built once on first call and reused by onCreate, onSaveInstanceState, onActivityResult and
     * pickFromGallery.
     */
    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoFactory.create(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes on the invokeParam that invoke stored when the permission check returned WAIT.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionResult(this, type, invokeParam, this);
    }

    @Override
    public String getName() {
        return getString(R.string.string_enterprise_info);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_enterprise;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_commit:
                // Only the trimmed name and credit number are read from the form. The image paths
                // are already held by the presenter.
                String companyName = mCompanyNameET.getText().toString().trim();
                String socialNumber = mSocialCreditNumberET.getText().toString().trim();
                if (isReEdit) {
                    presenter.commitEnterpriseInfo("examplecorp", companyName, socialNumber, certId, true);
                } else {
                    presenter.commitEnterpriseInfo("examplecorp", companyName, socialNumber, null, false);
                }
                break;

            // Tapping a shown image previews the presenter's current path for that slot.
            case R.id.enterprise_auth_image:
                startPreview(true);
                break;

            case R.id.enterprise_license_image:
                startPreview(false);
                break;

            case R.id.enterprise_auth_upload:
                isEnterpriseAuth = true;
                uploadFile();
                break;

            case R.id.enterprise_license_upload:
                isEnterpriseAuth = false;
                uploadFile();
                break;

            // Deleting returns the slot to its upload state and clears its path to null.
            case R.id.enterprise_auth_delete:
                mEnterpriseAuthLayout.setVisibility(View.GONE);
                mEnterpriseAuthUploadLayout.setVisibility(View.VISIBLE);
                presenter.setAuthorizationPath(null);
                break;

            case R.id.enterprise_license_delete:
                mEnterpriseLicenseLayout.setVisibility(View.GONE);
                mEnterpriseLicenseUploadLayout.setVisibility(View.VISIBLE);
                presenter.setLicensePath(null);
                break;
        }
    }

    /**
     * Builds a one-item list opened at position 0. The path is whatever the presenter last held
     * for that slot.
     */
    private void startPreview(boolean isAuth) {
        Intent intent = new Intent(this, ImagePreviewActivity.class);
        intent.putExtra("position", 0);

        ArrayList<String> pathList = new ArrayList<>(1);
        if (isAuth) {
            pathList.add(presenter.getAuthorizationPath());
        } else {
            pathList.add(presenter.getLicensePath());
        }
        intent.putStringArrayListExtra("image_list", pathList);
        startActivity(intent);
    }

    /**
     * 选择上传图片的方式
     */
    private void uploadFile() {
        // The labels and the dialog are built on first use and reused on later taps.
        if (imageOrigins == null) {
            imageOrigins = new String[]{getString(R.string.string_take_picture), getString(R.string.string_album)};
        }
        if (alertDialog == null) {
            alertDialog = new android.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(R.string.string_choose_type)
                    .setItems(imageOrigins, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Item indices follow the order of imageOrigins: 0 is the camera,
                                // 1 the album.
                                case 0:
                                    takePhoto();
                                    break;
                                case 1:
                                    pickFromGallery();
                                    break;
                            }
                        }
                    }).create();
        }
        alertDialog.show();
    }

    private void takePhoto() {
        // Request code 3 is matched in onActivityResult to pick up the camera image.
        CameraHelper.takePhoto(this, 3, false);
    }

    private void pickFromGallery() {
        // Uses the field directly. It is non-null because onCreate has already called
        // getTakePhoto.
        takePhoto.onPickFromGallery();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to TakePhoto first. Only request code 3 is then handled here.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 3:
                String path = CameraHelper.getImagePath(data);
                // If no path can be read from the result, nothing on screen changes.
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                compress(path);
                break;
        }
    }

    @Override
    public void takeSuccess(TakeResult result) {
        // Only the first returned image is used.
        Log.i(TAG, "takeSuccess：" + result.getImages().get(0).getSource());
        compress(result.getImages().get(0).getPath());
    }

    /**
     * Shows a loading message, then displays the local image in the slot chosen by
     * isEnterpriseAuth. The path goes to the presenter with true for authorization and false for
     * license.
     */
    private void compress(String path) {
        showLoading(getString(R.string.string_image_compressing));
        try {
            if (isEnterpriseAuth) {
                mEnterpriseAuthUploadLayout.setVisibility(View.GONE);
                mEnterpriseAuthLayout.setVisibility(View.VISIBLE);
                GlideUtil.loadCommonImage(this, path, -1, -1, mEnterpriseAuthImage);
                presenter.compressImage(path, true);
            } else {
                mEnterpriseLicenseLayout.setVisibility(View.VISIBLE);
                mEnterpriseLicenseUploadLayout.setVisibility(View.GONE);
                GlideUtil.loadCommonImage(this, path, -1, -1, mEnterpriseLicenseImage);
                presenter.compressImage(path, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void takeFail(TakeResult result, String msg) {
        Log.i(TAG, "takeFail:" + msg);
        ToastUtil.showBottomToast(this, getString(R.string.string_option_failed));
    }

    @Override
    public void takeCancel() {
        Log.i(TAG, getResources().getString(R.string.msg_operation_canceled));
    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // A WAIT result keeps the param so onRequestPermissionsResult can hand it back once the
        // user answers.
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    @Override
    protected void onDestroy() {
        // Cancels the chooser if it is still open, so it is not left on a closing window.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void showLoading(String msg) {
        mLayerHelper.showProgressDialog(msg);
    }

    @Override
    public void hideLoading() {
        mLayerHelper.hideProgressDialog();
    }

    @Override
    public void showErrorAlert(String msg) {
        // Shows the message with a single cancel label.
        mLayerHelper.showAlert(1, null,
                msg, getString(R.string.string_cancel),
                null);
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void skipToLogin() {
        // Opens login, then finishes every activity in the stack.
        startActivity(LoginActivity.class, null);
        ActivityUtils.finishAllActivities(true);
    }
}
