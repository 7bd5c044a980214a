/*
 * Scans QR codes with the camera, or decodes one picked from the gallery, and passes the decoded
 * text to the presenter. ZXingView calls back into this activity: onScanQRCodeSuccess with
 * results, a camera error callback that closes the page, and brightness changes that edit the tip
 * text. The camera starts in onResume and restartPreviewAfterDelay and stops in onStop; onDestroy
 * releases the view and clears the keep-screen-on flag. The header's right action opens a
 * single-image picker whose result comes back through onActivityResult, which gives the file path
 * to the same view for decoding.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import cn.valnetia.baselibrary.utils.FastClickUtil;
import cn.valnetia.dialog.LoadingDialog;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.glide.GlideEngine;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.presenter.scan.ScanCodePresenter;
import cn.valnetia.electronic.signature.presenter.scan.ScanCodeView;
import cn.valnetia.electronic.signature.view.base.BaseActivity;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zxing.library.BeepManager;
import cn.valnetia.zxing.library.QrCodeView;
import cn.valnetia.zxing.library.ZXingView;

import com.elven.util.library.util.ActivityUtils;
import com.elven.util.library.util.UriUtils;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.util.List;

/**
 * 二维码扫描解析
 */
public class ScanCodeActivity extends BaseActivity<ScanCodePresenter> implements ScanCodeView, QrCodeView.Delegate {

    private ZXingView mZXingView;
    /**
     * Links the picker request in rightBtnClick to the check in onActivityResult.
     */
    private static final int REQUEST_CODE_CHOOSE = 4114;
    private boolean isFirst = true;

    /**
     * Created only when a gallery image is being decoded and reused after that. It is separate
     * from mLayerHelper's progress dialog, and hideLoading closes both.
     */
    private LoadingDialog loadingDialog;

    @Override
    public void initViews(Context context, View v) {
        //防止屏幕灭屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mZXingView = findViewById(R.id.zxingview);
        mZXingView.setDelegate(this);
        // The scan box starts hidden; startSpotAndShowRect in onResume makes it visible.
        mZXingView.hiddenScanRect();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Errors from starting the camera are logged and not rethrown, so the page stays open
        // without a preview.
        try {
            mZXingView.startCamera();
            mZXingView.startSpotAndShowRect();
        } catch (Exception e) {
            Logger.e("TAG -- " + e.getMessage());
        }
    }

    private void showResolveLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        // show is called before setLoadingMsg, so a reused dialog is made visible and then its
        // text is updated.
        loadingDialog.show();
        loadingDialog.setLoadingMsg(message);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initData() {
        mHeader.setDrawableLeft(R.drawable.white_arrow_normal_left);
        mHeader.setTitleTextSize(18);
        mHeader.setTitleColor(R.color.white);
        mHeader.hideTitleBottomDiver();
        mHeader.setActionTextTitle(getName());
        mHeader.setActionRightVisible(View.VISIBLE);
        mHeader.setActionRightText(getString(R.string.string_album));
        mHeader.setRightActionTextColor(R.color.white);
        presenter = new ScanCodePresenter(this);
        presenter.attachView(this);
    }


    @Override
    public void rightBtnClick() {
        // Repeated fast taps are dropped, so the picker does not open twice.
        if (FastClickUtil.isFastClick()) {
            return;
        }
        // Allows only images and at most one selection, and returns through onActivityResult with
        // REQUEST_CODE_CHOOSE.
        Matisse.from(ScanCodeActivity.this).choose(MimeType.ofImage(),false).countable(true)
                .theme(R.style.Matisse_Dracula).maxSelectable(1)
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.space_120))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED).thumbnailScale(0.75f)
                .imageEngine(new GlideEngine())
                .forResult(REQUEST_CODE_CHOOSE);

    }

    @Override
    public String getName() {
        return getString(R.string.string_qr_code);
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // Closing both dialogs first ends the "resolving" state of a gallery decode. The beep
        // plays even when nothing was decoded.
        hideLoading();
        BeepManager.playBeepSoundAndVibrate(this);
        // A null result means no code was found; the presenter is not called in that case.
        if (result == null) {
            ToastUtil.showBottomToast(this, "未识别到二维码");
            return;
        }
        presenter.handleScanResult(result);
    }


    @Override
    public void onScanQRCodeOpenCameraError() {
        ToastUtil.showBottomToast(this, getString(R.string.string_camera_can_not_use));
        finish();
    }

    @Override
    public void onScanQRCodeOpenCameraSuccess() {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void restartPreviewAfterDelay() {
        try {
            mZXingView.startCamera();
            mZXingView.startSpotAndShowRect();
        } catch (Exception e) {
            Logger.e("TAG -- " + e.getMessage());
        }
    }

    @Override
    public void showLoading(String content) {
        try {
            // Any exception while showing the progress dialog is ignored, so the scan goes on
            // without it.
            mLayerHelper.showProgressDialog(content);
        } catch (Exception e) {

        }
    }

    @Override
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
        mLayerHelper.hideProgressDialog();

    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void skipToLogin() {
        startActivity(LoginActivity.class, null);
        ActivityUtils.finishAllActivities(true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_scan;
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scanning starts again on every result, including a cancelled picker, because the picker
        // covered the preview.
        mZXingView.startSpotAndShowRect();
        // Only a successful result for this request is used, and of the returned images only the
        // first one.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
            List<Uri> images = Matisse.obtainResult(data);
            if (images != null && !images.isEmpty()) {
                try {
                    showResolveLoading(getString(R.string.string_resolving));
                    // The Uri is turned into a file path before decoding. A failure in either step
                    // shows the resolve error toast and closes the loading dialogs.
                    mZXingView.decodeQRCode(UriUtils.getRealPathFromURI(getApplicationContext(), images.get(0)));
                } catch (Exception e) {
                    ToastUtil.showBottomToast(this, R.string.string_resolve_error);
                    hideLoading();
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
        String tip = mZXingView.getScanBoxView().getTipText();
        String ambientBrightnessTip = "\n环境过暗，请打开闪光灯";
        if (isDark) {
            if (!tip.contains(ambientBrightnessTip)) {
                mZXingView.getScanBoxView().setTipText(tip + ambientBrightnessTip);
            }
        } else {
            if (tip.contains(ambientBrightnessTip)) {
                tip = tip.substring(0, tip.indexOf(ambientBrightnessTip));
                mZXingView.getScanBoxView().setTipText(tip);
            }
        }
    }

    @Override
    protected void onStop() {
        // The camera is stopped before the base onStop runs.
        stopScan();
        super.onStop();
    }

    private void stopScan() {
        mZXingView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        // Errors during teardown are ignored so that super.onDestroy always runs.
        try {
            mZXingView.onDestroy();
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {

        }
        super.onDestroy();
    }
}
