/*
 * Shows a confirmation screen for a PKCS1 or PKCS7 signing request passed in by another app
 * through the Intent, and returns the signature to that caller. initData attaches a
 * PkiSignPresenter and loads the extras into pkiType, data and attach. Confirm calls the
 * presenter's signing method for that type, and the PkiSignView methods here let the presenter
 * show progress and alerts and deliver the result. Both cancel and completion end in
 * finishForResult, which returns a JSON-encoded RevokeCallbackData and closes the activity.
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
import cn.valnetia.electronic.signature.pki.PkiSignPresenter;
import cn.valnetia.electronic.signature.pki.PkiSignView;
import cn.valnetia.electronic.signature.view.base.BaseActivity;

public class PkiSignatureActivity extends BaseActivity<PkiSignPresenter> implements PkiSignView {

    private AppCompatTextView descTV;
    private AppCompatTextView operationTV;
    private Button confirmBtn;
    private Button cancelBtn;
    private ImageView appLogoIV;

    /**
     * Name of a PkiType constant; only PKCS1 and PKCS7 are acted on, and any other value leaves
     * confirm without effect.
     */
    private String pkiType;
    private String data;
    /**
     * Defaults to false when the caller omits the extra, and is used only for PKCS7 signing.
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
        presenter = new PkiSignPresenter(this);
        presenter.attachView(this);
        getParameters();
    }


    /**
     * Needs the views from initViews to be bound already. Only a PKCS1 or PKCS7 type replaces the
     * title that initData took from getName and sets the operation label; other types leave
     * operationTV untouched.
     */
    private void getParameters() {
        Intent intent = getIntent();
        intent.getStringExtra("appIcon");
        pkiType = intent.getStringExtra("type");
        String appName = intent.getStringExtra("appName");
        data = intent.getStringExtra("data");
        attach = intent.getBooleanExtra("attach", false);

        // A missing appName falls back to a fixed name, so the format string always gets a
        // non-null argument.
        if (appName != null) {
            descTV.setText(String.format(getString(R.string.string_revoke_desc), appName));
        } else {
            descTV.setText(String.format(getString(R.string.string_revoke_desc), "未知应用"));
        }

        if (PkiType.PKCS1.name().equals(pkiType)) {
            mHeader.setActionTextTitle(getString(R.string.string_digital_signature));
            operationTV.setText("PKCS1签名");
        }  else if (PkiType.PKCS7.name().equals(pkiType)) {
            mHeader.setActionTextTitle(getString(R.string.string_digital_signature));
            operationTV.setText("PKCS7签名");
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Until the presenter reports the service ready, clicks on either button are dropped,
        // cancel included.
        if (!presenter.isServiceReady()) return;
        int id = v.getId();
        if (id == R.id.btn_submit) {
            operation();
        } else if (id == R.id.btn_cancel) {
            finishForResult(false, "用户取消操作", null, null);
        }
    }

    /**
     * PKCS1 signs data alone, while PKCS7 also passes the attach flag. For example, type "PKCS7"
     * with no attach extra calls pkcs7Sign(data, false).
     */
    private void operation() {
        if (PkiType.PKCS1.name().equals(pkiType)) {
            presenter.pkcs1Sign(data);
        }  else if (PkiType.PKCS7.name().equals(pkiType)) {
            presenter.pkcs7Sign(data, attach);
        }
    }

    @Override
    public String getName() {
        return getString(R.string.string_pki_signature);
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
    public void showAlert(int type, String msg) {
        // type 2 shows a confirm button, every other type a cancel button
        if (type != 2) {
            mLayerHelper.showAlert(type, null, msg, getString(R.string.string_cancel), null);
        } else {
            mLayerHelper.showAlert(type, null, msg, null, getString(R.string.string_confirm));
        }
    }

    @Override
    public void finishForResult(boolean success, String msg, String signature, String cert) {
        Intent intent = new Intent();
        RevokeCallbackData callbackData = new RevokeCallbackData();
        callbackData.setSuccess(success);
        callbackData.setMessage(msg);
        callbackData.setCert(cert);
        callbackData.setResult(signature);
        intent.putExtra("data", JSON.toJSONString(callbackData));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_third_pki_signature;
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }
}
