/*
 * Previews a contract file. It first shows an info card with the signer's name, verification icon,
 * sender, file name and date, then shows the PDF once a verified user taps the sign button. The
 * fields fid, isSigned, isVerified and totalPage are shared state read by the click handler. Data
 * comes from the intent extras on first creation, or from the saved state on recreation;
 * onSaveInstanceState fills that state by copying the extras. The presenter loads the file and
 * calls showPdf. PDFView's load and error callbacks then close the progress dialog, and a
 * successful load reveals the page menu. The operation button either opens VerifySignatureActivity
 * for a signed file or asks the presenter to confirm signing.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.ResourceIds;
import cn.valnetia.electronic.signature.glide.GlideUtil;
import cn.valnetia.electronic.signature.mvp.pdfpreview.PdfPreviewPresenter;
import cn.valnetia.electronic.signature.mvp.pdfpreview.PdfPreviewView;
import cn.valnetia.electronic.signature.view.base.BaseActivity;
import cn.valnetia.widget.ToastUtil;

import com.elven.util.library.util.ActivityUtils;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.File;

/**
 * PDF预览
 **/
public class PdfPreviewActivity extends BaseActivity<PdfPreviewPresenter> implements PdfPreviewView, OnErrorListener, OnLoadCompleteListener, OnPageChangeListener, OnPageErrorListener {

    private Button signBtn;
    private PDFView pdfView;
    private ImageView avatarIV;
    private AppCompatTextView verifyLabelTV;
    private AppCompatTextView timeTV;
    private AppCompatTextView usernameTV;
    private AppCompatTextView tipTV;
    private AppCompatTextView fileNameTV;
    private View infoLayout;
    private ImageView signResultIV;
    /**
     * Starts from the "is_signed" extra and is updated through setMenu. It chooses the operation
     * button's label and action, and the sign button's text.
     */
    private boolean isSigned;
    /**
     * Read from "user_verified_result" in setData; only a verified user can open the PDF with the
     * sign button.
     */
    private boolean isVerified;
    /**
     * Stays 0 until loadComplete reports the page count; the end-page button does nothing while it
     * is 0.
     */
    private int totalPage = 0;

    private View menuView;
    private ImageView menuBtn;
    private Button operationBtn;
    private Button firstPageBtn;
    private Button endPageBtn;

    /**
     * File id from the "file_id" key, used for the preview URL, the sign confirmation and
     * VerifySignatureActivity.
     */
    private String fid;

    @Override
    public void initViews(Context context, View view) {
        pdfView = findViewById(ResourceIds.pdfView);
        // isSigned is read before setMenu below and before initData calls setData, which relies on
        // it for the result icon.
        isSigned = getIntent().getBooleanExtra("is_signed", false);
        avatarIV = findViewById(ResourceIds.account_information_avatar);
        verifyLabelTV = findViewById(ResourceIds.verify_label);
        timeTV = findViewById(ResourceIds.time_tv);
        usernameTV = findViewById(ResourceIds.user_name);
        tipTV = findViewById(ResourceIds.tip_tv);
        fileNameTV = findViewById(ResourceIds.file_name);
        infoLayout = findViewById(ResourceIds.tip_layout);
        signBtn = findViewById(ResourceIds.sign_btn);
        signResultIV = findViewById(ResourceIds.sign_result);
        menuView = findViewById(ResourceIds.menu_layout);
        // The page menu stays hidden until loadComplete, so its buttons cannot act on a PDF that
        // has not loaded.
        menuView.setVisibility(View.GONE);
        menuBtn = findViewById(ResourceIds.menu_btn);
        operationBtn = findViewById(ResourceIds.operation_btn);
        firstPageBtn = findViewById(ResourceIds.first_page_btn);
        endPageBtn = findViewById(ResourceIds.end_page_btn);
        setMenu(isSigned);
    }

    @Override
    public void initListeners() {
        signBtn.setOnClickListener(this);
        menuBtn.setOnClickListener(this);
        operationBtn.setOnClickListener(this);
        firstPageBtn.setOnClickListener(this);
        endPageBtn.setOnClickListener(this);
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
        mHeader.setActionRightVisible(View.INVISIBLE);
        presenter = new PdfPreviewPresenter(this);
        presenter.attachView(this);
        // First launch reads the intent extras; after recreation the saved bundle holds a copy of
        // those same extras. setData dereferences the bundle, so extras are expected to be
        // present.
        if (getSavedInstanceState() == null) {
            setData(getIntent().getExtras());
        } else {
            setData(getSavedInstanceState());
        }
    }

    private void setData(Bundle bundle) {
        fid = bundle.getString("file_id");
        isVerified = bundle.getBoolean("user_verified_result", false);
        String userName = bundle.getString("name_key");
        String fileName = bundle.getString("file_name");
        String fileDate = bundle.getString("file_date");
        String from = bundle.getString("sender");
        String imageURL = bundle.getString("avatar_url");

        if (isVerified) {//证件校验结果
            Drawable drawable = getResources().getDrawable(R.drawable.icon_verified);
            // setCompoundDrawables draws nothing without bounds, so each icon is first given its
            // minimum size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            verifyLabelTV.setCompoundDrawables(drawable, null, null, null);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_un_verified);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            verifyLabelTV.setCompoundDrawables(drawable, null, null, null);
        }

        // With no URL the avatar view keeps the image from the layout.
        if (imageURL != null) {
            GlideUtil.loadCircleImage(avatarIV.getContext(), imageURL, avatarIV, R.drawable.default_avatar, R.drawable.default_avatar, true);
        }

        // Only the signed case changes the sign button's text; the unsigned case keeps the text
        // from the layout.
        if (isSigned) {
            signResultIV.setImageResource(R.drawable.icon_finished);
            signBtn.setText("查看合同");
        } else {
            signResultIV.setImageResource(R.drawable.icon_pending);
        }

        usernameTV.setText(userName);
        // The span runs from index 4 to length-2. For a sender "ABC", the tip "该合同由 ABC 发起" has 11
        // chars, so 4..9 colours " ABC ". A null sender is inserted and coloured as "null".
        String tip = "该合同由 " + from + " 发起";
        SpannableStringBuilder ssb = new SpannableStringBuilder(tip);
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.file_text_color)),
                4, tip.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipTV.setText(ssb);
        fileNameTV.setText(fileName);
        timeTV.setText(fileDate);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // All extras are copied so that setData can rebuild the same card after the activity is
        // recreated.
        if (getIntent().getExtras() != null) outState.putAll(getIntent().getExtras());
    }

    @Override
    public String getName() {
        return getString(R.string.string_preview);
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

    @Override
    public void showPdf(File file, int pageNumber) {
        // Opens at the given page with 10 spacing and annotations rendered. This activity receives
        // the page-change, load, error and page-error callbacks.
        pdfView.fromFile(file)
                .defaultPage(pageNumber)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .onError(this)
                .onLoad(this)
                .spacing(10)
                .onPageError(this)
                .load();
    }

    @Override
    public void setMenu(boolean isSigned) {
        // Keeps the flag and the label in step; this runs from initViews and can also be called as
        // part of PdfPreviewView.
        this.isSigned = isSigned;
        if (isSigned) {
            operationBtn.setText(R.string.string_signature_verify);
        } else {
            operationBtn.setText(R.string.string_sign);
        }
    }

    @Override
    public void skipToLogin() {
        startActivity(LoginActivity.class, null);
        ActivityUtils.finishAllActivities(true);
    }

    @Override
    public void onPageChanged(int page, int pageCount) {

    }

    @Override
    public void loadComplete(int nbPages) {
        // The stored count enables the end-page button. The progress dialog is closed and the page
        // menu revealed only here, once the document has loaded.
        totalPage = nbPages;
        hideLoading();
        menuView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageError(int page, Throwable t) {
        // Page errors and whole-file errors are handled the same way: the progress dialog closes
        // and one load-failed alert appears.
        hideLoading();
        showErrorAlert(getString(R.string.string_file_load_failed));
    }

    @Override
    public void onError(Throwable t) {
        hideLoading();
        showErrorAlert(getString(R.string.string_file_load_failed));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case ResourceIds.menu_btn:
                showOrHideOperationMenu();
                break;
            case ResourceIds.operation_btn:
                // For a signed file the menu is collapsed before VerifySignatureActivity opens
                // with the same file id; otherwise the presenter handles signing for fid.
                if (isSigned) {
                    showOrHideOperationMenu();
                    Intent intent = new Intent(PdfPreviewActivity.this, VerifySignatureActivity.class);
                    intent.putExtra("file_id", fid);
                    startActivity(intent);
                } else {
                    presenter.showSignConfirm(fid);
                }
                break;
            case ResourceIds.sign_btn:
                // Unverified users only get a toast. Verified users see the info card swapped for
                // the PDF view, and the file id is put into the preview URL through %1$s and
                // loaded from page 0. A null fid swaps the views but loads nothing.
                if (isVerified) {
                    pdfView.setVisibility(View.VISIBLE);
                    infoLayout.setVisibility(View.GONE);
                    if (fid != null) {
                        String url = String.format("http://203.0.113.10:21001/api/biz/sign/biz/file/preview?fid=%1$s", fid);
                        presenter.loadPdf(url, 0);
                    }
                } else {
                    ToastUtil.showBottomToast(this, R.string.string_execute_sign_tip);
                }
                break;
            case ResourceIds.first_page_btn:
                pdfView.jumpTo(0);
                break;
            case ResourceIds.end_page_btn:
                // Skipped before loadComplete, while totalPage is still 0.
                if (totalPage > 0) {
                    pdfView.jumpTo(totalPage);
                }
                break;
            default:
                break;
        }
    }

    private void showOrHideOperationMenu() {
        // The operation button's visibility stands for the whole menu, and all three buttons are
        // always shown or hidden together.
        if (operationBtn.getVisibility() == View.VISIBLE) {
            operationBtn.setVisibility(View.GONE);
            firstPageBtn.setVisibility(View.GONE);
            endPageBtn.setVisibility(View.GONE);
        } else {
            operationBtn.setVisibility(View.VISIBLE);
            firstPageBtn.setVisibility(View.VISIBLE);
            endPageBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The PDF view's resources are released before the base class is destroyed; the isRecycled
        // check prevents a second recycle.
        if (!pdfView.isRecycled()) {
            pdfView.recycle();
        }
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_pdf_preview;
    }

    @Override
    public int getToolBarId() {
        return ResourceIds.toolbar;
    }
}
