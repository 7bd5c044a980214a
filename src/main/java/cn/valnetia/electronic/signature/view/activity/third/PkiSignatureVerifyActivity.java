/*
 * Shows a confirmation screen for verifying a PKCS1 or PKCS7 signature that another app supplies
 * through the Intent, and reports whether verification passed. initData attaches a
 * CertDataPresenter, created without arguments, and reads data, signature, cert and attach from
 * the extras. Confirm forwards them to the presenter's verification method for that type. Through
 * the ResultView methods, the presenter can show progress and alerts and then finish. The result
 * carries only a success flag and a message, with no result value or certificate.
 */
package cn.valnetia.electronic.signature.view.activity.third;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.alibaba.fastjson.JSON;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.bean.RevokeCallbackData;
import cn.valnetia.electronic.signature.config.PkiType;
import cn.valnetia.electronic.signature.pki.CertDataPresenter;
import cn.valnetia.electronic.signature.pki.ResultView;
import cn.valnetia.electronic.signature.view.base.BaseActivity;

public class PkiSignatureVerifyActivity extends BaseActivity<CertDataPresenter> implements ResultView {

    private AppCompatTextView descTV;
    private AppCompatTextView operationTV;
    private Button confirmBtn;
    private Button cancelBtn;
    private ImageView appLogoIV;

    /**
     * Only PKCS1_VERIFY and PKCS7_VERIFY are acted on; any other value keeps the generic title and
     * makes confirm do nothing.
     */
    private String pkiType;
    private String data;
    private String signature;
    private String cert;
    /**
     * False when the extra is missing; passed only to PKCS7 verification.
     */
    private boolean attach;

    @Override
    public void initViews(Context context, View view) {
        descTV = findViewById(R.id.tip_tv);
        operationTV = findViewById(R.id.operation_tv);
        confirmBtn = findViewById(R.id.btn_submit);
        cancelBtn = findViewById(R.id.btn_cancel);
        appLogoIV = findViewById(R.id.logo);
    }

    @Override
    public void initListeners() {
        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
    }

    @Override
    public void initData() {
        mHeader.setActionLeftVisible(View.INVISIBLE);
        mHeader.hideTitleBottomDiver();
        mHeader.setTitleColor(R.color.white);
        mHeader.setActionTextTitle(getName());
        mHeader.hideTitleBottomDiver();
        mHeader.setActionRightVisible(View.INVISIBLE);
        presenter = new CertDataPresenter();
        presenter.attachView(this);
        getParameters();
    }


    /**
     * Expects initViews to have bound descTV and operationTV. A matching type replaces the title
     * from getName and sets the operation label.
     */
    private void getParameters() {
        Intent intent = getIntent();
        intent.getStringExtra("appIcon");
        pkiType = intent.getStringExtra("type");
        String appName = intent.getStringExtra("appName");
        data = intent.getStringExtra("data");
        signature = intent.getStringExtra("signature");
        cert = intent.getStringExtra("cert");
        attach = intent.getBooleanExtra("attach", false);

        // With no appName extra, a fixed fallback name is formatted in instead of null.
        if (appName != null) {
            descTV.setText(String.format(getString(R.string.string_revoke_desc), appName));
        } else {
            descTV.setText(String.format(getString(R.string.string_revoke_desc), "未知应用"));
        }

        if (PkiType.PKCS1_VERIFY.name().equals(pkiType)) {
            mHeader.setActionTextTitle(getString(R.string.string_digital_signature));
            operationTV.setText("PKCS1签名验签");
        }  else if (PkiType.PKCS7_VERIFY.name().equals(pkiType)) {
            mHeader.setActionTextTitle(getString(R.string.string_digital_signature));
            operationTV.setText("PKCS7签名验签");
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // This screen does not check whether a service is ready, so both buttons respond as soon
        // as the presenter is attached.
        int id = v.getId();
        if (id == R.id.btn_submit) {
            operation();
        } else if (id == R.id.btn_cancel) {
            finishForResult(false, "用户取消操作");
        }
    }

    /**
     * PKCS1 verification passes data, signature and cert, while PKCS7 verification passes data,
     * signature and attach and does not pass cert. For example, type "PKCS1_VERIFY" calls
     * verifySignature(data, signature, cert).
     */
    private void operation() {
        if (PkiType.PKCS1_VERIFY.name().equals(pkiType)) {
            presenter.verifySignature(data, signature, cert);
        }  else if (PkiType.PKCS7_VERIFY.name().equals(pkiType)) {
            presenter.verifyPkcs7Signature(data, signature, attach);
        }
    }

    @Override
    public String getName() {
        return getString(R.string.string_pki_signature_verify);
    }

    public void showLoading(String msg) {
        mLayerHelper.showProgressDialog(msg);
    }

    public void hideLoading() {
        mLayerHelper.hideProgressDialog();
    }

    public void showAlert(int type, String msg) {
        // type 2 shows a confirm button, every other type a cancel button
        if (type != 2) {
            mLayerHelper.showAlert(type, null, msg, getString(R.string.string_cancel), null);
        } else {
            mLayerHelper.showAlert(type, null, msg, null, getString(R.string.string_confirm));
        }
    }

    @Override
    public void finishForResult(boolean success, String msg) {
        Intent intent = new Intent();
        RevokeCallbackData callbackData = new RevokeCallbackData();
        callbackData.setSuccess(success);
        callbackData.setMessage(msg);
        intent.putExtra("data", JSON.toJSONString(callbackData));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_third_pki_signature_verify;
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }
}
