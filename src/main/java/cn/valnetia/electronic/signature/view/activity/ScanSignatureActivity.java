/*
 * Shows the details of a file about to be signed after a scan, and lets the user sign or cancel.
 * initData reads the bill id, page range and note from the intent extras and passes them to the
 * presenter's loadCertificates. The presenter reports back through the view callbacks: showInfo
 * fills three labelled lines, and showLoading, hideLoading and showErrorAlert drive the layer
 * helper's dialogs. The sign button calls the presenter's retry and the cancel button finishes the
 * activity. The activity is also its own dialog listener, so an alert's cancel button closes the
 * screen as well.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.PrecomputedTextCompat;

import cn.valnetia.baselibrary.utils.FastClickUtil;
import cn.valnetia.dialog.sweet.SweetAlertDialog;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.scan.mvp.ScanSignaturePresenter;
import cn.valnetia.electronic.signature.scan.mvp.ScanSignatureView;
import cn.valnetia.electronic.signature.network.response.SignatureFileResponse;
import cn.valnetia.electronic.signature.view.base.BaseActivity;

import com.elven.util.library.util.ActivityUtils;

/**
 * 扫描电子签名
 */
public class ScanSignatureActivity extends BaseActivity<ScanSignaturePresenter> implements View.OnClickListener, SweetAlertDialog.OnSweetClickListener, ScanSignatureView {

    private Button commitBtn;
    private Button cancelBtn;
    private TextView contentTV;
    private AppCompatTextView fileNameTV;
    private AppCompatTextView signatureTV;
    private AppCompatTextView templateTV;
    /**
     * Read from the intent extras in initData and passed unchanged to loadCertificates; any of
     * them is null if its extra is absent.
     */
    private String fileId, start, end,note;

    @Override
    public void initViews(Context mContext, View view) {
        commitBtn = findViewById(R.id.signature_btn);
        cancelBtn = findViewById(R.id.btn_cancel);
        contentTV = findViewById(R.id.content);
        fileNameTV = findViewById(R.id.file_name);
        signatureTV = findViewById(R.id.signature);
        templateTV = findViewById(R.id.template);
    }

    @Override
    public void initListeners() {
        commitBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        //设置弹窗按钮的监听
        setDialogListener(this);
    }

    @Override
    public void initData() {
        //设置标题
        mHeader.setDrawableLeft(R.drawable.icon_white_close);
        mHeader.setTitleTextSize(18);
        mHeader.setTitleColor(R.color.white);
        mHeader.hideTitleBottomDiver();
        mHeader.setActionTextTitle(getName());
        mHeader.setActionRightVisible(View.INVISIBLE);
        // The presenter is created and attached before loadCertificates, so its callbacks can
        // reach this view.
        presenter = new ScanSignaturePresenter(this);
        presenter.attachView(this);
        fileId = getIntent().getStringExtra("bill_id");
        start = getIntent().getStringExtra("start_page");
        end = getIntent().getStringExtra("end_page");
        note = getIntent().getStringExtra("note");
        presenter.loadCertificates(fileId, start, end,note);
    }

    @Override
    public String getName() {
        return getString(R.string.string_qr_code_signature);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_scan_signature;
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }


    @Override
    public void onClick(View v) {
        // Taps that FastClickUtil reports as too quick are dropped, so one tap cannot start two
        // presenter calls or finish twice.
        if (FastClickUtil.isFastClick())
            return;
        int id = v.getId();
        //取消
        if (id == R.id.btn_cancel) {
            finish();
            //签署
        } else if (id == R.id.signature_btn) {
            presenter.retry();
        }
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
        mLayerHelper.showAlert(1, null, msg, getString(R.string.string_cancel), null);

    }

    /**
     * 设置监听
     *
     * @param listener 监听
     */
    @Override
    public void setDialogListener(SweetAlertDialog.OnSweetClickListener listener) {
        super.setDialogListener(listener);
    }

    /**
     * Each of the three sections falls back to "未知" when its object is null, and nothing changes
     * if the whole data object is null. A null name inside a present section leaves the old text,
     * because setText ignores null content. Any exception is only printed.
     */
    @Override
    public void showInfo(SignatureFileResponse response) {
        try {
            if (response.getData() != null) {

                if (response.getData().getFileInfo() != null) {
                    String fileName = response.getData().getFileInfo().getFileName();
                    setText(fileNameTV, "待签文件：", fileName);
                } else {
                    setText(fileNameTV, "待签文件：", "未知");
                }

                if (response.getData().getStampInfo() != null) {
                    String stampName = response.getData().getStampInfo().getStampName();
                    setText(signatureTV, "当前签章：", stampName);
                } else {
                    setText(signatureTV, "当前签章：", "未知");
                }

                if (response.getData().getTemplateInfo() != null) {
                    String name = response.getData().getTemplateInfo().getName();
                    setText(templateTV, "签章模板：", name);
                } else {
                    setText(templateTV, "签章模板：", "未知");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void skipToLogin() {
        startActivity(LoginActivity.class, null);
        ActivityUtils.finishAllActivities(true);
    }

    /**
     * Only the content part is coloured. With the title "待签文件：" (5 chars) and the content "a.pdf",
     * the span covers indices 5 to 10, and the title keeps the view's default colour. A null view
     * or null content returns without touching the text.
     */
    private void setText(AppCompatTextView tv, String title, String content) {
        if (tv == null || content == null)
            return;
        String all = title + content;
        SpannableStringBuilder style = new SpannableStringBuilder(all);
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.scan_text_color)), title.length(), all.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(style);
        // The styled text is also handed to PrecomputedTextCompat, which measures it with the
        // view's text metrics in the background and applies the result when it is ready.
        tv.setTextFuture(PrecomputedTextCompat.getTextFuture(style, tv.getTextMetricsParamsCompat(), null));
    }

    @Override
    public void onClick(SweetAlertDialog dialog) {
        // The confirm button only closes the dialog; exceptions from cancel are ignored.
        try {
            dialog.cancel();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCancelClick(SweetAlertDialog dialog) {
        // The cancel button closes the dialog and ends this activity as well.
        try {
            dialog.cancel();
            finish();
        } catch (Exception e) {
        }
    }
}
