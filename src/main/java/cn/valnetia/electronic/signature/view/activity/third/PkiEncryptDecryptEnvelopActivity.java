/*
 * Shows a confirmation screen for an encryption, decryption, envelope sealing or envelope opening
 * request that another app passes in through the launching Intent, then returns the outcome to
 * that caller. initData attaches a PkiEncryptPresenter to this activity and reads the Intent
 * extras into fields. The confirm button hands the matching input to the presenter. The
 * PkiEncryptView methods implemented here give the presenter a way to show progress, show alerts
 * and finish with a result. Both the cancel path and the result path leave through
 * finishForResult, which packs the outcome as JSON and closes the screen.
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
import cn.valnetia.electronic.signature.pki.PkiEncryptPresenter;
import cn.valnetia.electronic.signature.pki.PkiEncryptView;
import cn.valnetia.electronic.signature.view.base.BaseActivity;

public class PkiEncryptDecryptEnvelopActivity extends BaseActivity<PkiEncryptPresenter> implements PkiEncryptView {

    private AppCompatTextView descTV;
    private AppCompatTextView operationTV;
    private Button confirmBtn;
    private Button cancelBtn;
    private ImageView appLogoIV;

    /**
     * Holds the name of a PkiType constant, matched against PUBLIC_ENCRYPT, DECRYPT, SEAL_ENVELOPE
     * and OPEN_ENVELOPE. It picks both the labels and the presenter call, so any other value (or
     * null) leaves the generic title and makes the confirm button do nothing.
     */
    private String pkiType;
    /**
     * Plaintext input for encryption and envelope sealing; cipherText below carries the input for
     * decryption and envelope opening.
     */
    private String data;
    private String cipherText;
    private String cert;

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
        // The presenter must exist before any click arrives, because onClick queries it before
        // looking at which button was pressed.
        presenter = new PkiEncryptPresenter(this);
        presenter.attachView(this);
        getParameters();
    }


    /**
     * Relies on initViews having already bound descTV and operationTV. The header title that
     * initData set from getName is replaced here only when the type matches one of the four
     * constants.
     */
    private void getParameters() {
        Intent intent = getIntent();
        intent.getStringExtra("appIcon");
        pkiType = intent.getStringExtra("type");
        String appName = intent.getStringExtra("appName");
        data = intent.getStringExtra("data");
        cipherText = intent.getStringExtra("ciphertext");
        cert = intent.getStringExtra("cert");

        // When the caller sends no appName extra, a fixed fallback name fills the same format
        // string, so the description is never formatted with null.
        if (appName != null) {
            descTV.setText(String.format(getString(R.string.string_revoke_desc), appName));
        } else {
            descTV.setText(String.format(getString(R.string.string_revoke_desc), "未知应用"));
        }

        if (PkiType.PUBLIC_ENCRYPT.name().equals(pkiType)) {
            mHeader.setActionTextTitle(getString(R.string.string_encrypt_decrypt_title));
            operationTV.setText(R.string.string_encryption);
        }  else if (PkiType.DECRYPT.name().equals(pkiType)) {
            mHeader.setActionTextTitle(getString(R.string.string_encrypt_decrypt_title));
            operationTV.setText(R.string.string_decryption);
        }  else if (PkiType.SEAL_ENVELOPE.name().equals(pkiType)) {
            mHeader.setActionTextTitle(getString(R.string.string_digital_envelop));
            operationTV.setText(R.string.string_envelop_seal);
        }  else if (PkiType.OPEN_ENVELOPE.name().equals(pkiType)) {
            mHeader.setActionTextTitle(getString(R.string.string_digital_envelop));
            operationTV.setText(R.string.string_envelop_open);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // While the service is not ready, both buttons are ignored, including cancel, so no result
        // is sent until it is ready.
        if (!presenter.isServiceReady()) return;
        int id = v.getId();
        if (id == R.id.btn_submit) {
            operation();
        } else if (id == R.id.btn_cancel) {
            finishForResult(false, "用户取消操作", null, null);
        }
    }

    /**
     * Encrypt and seal take the data extra, while decrypt and open take the ciphertext extra. For
     * example, type "DECRYPT" sends cipherText and ignores data.
     */
    private void operation() {
        if (PkiType.PUBLIC_ENCRYPT.name().equals(pkiType)) {
            presenter.encrypt(data);
        }  else if (PkiType.DECRYPT.name().equals(pkiType)) {
            presenter.decrypt(cipherText);
        }  else if (PkiType.SEAL_ENVELOPE.name().equals(pkiType)) {
            presenter.sealEnvelope(data);
        }  else if (PkiType.OPEN_ENVELOPE.name().equals(pkiType)) {
            presenter.openEnvelope(cipherText);
        }
    }

    @Override
    public String getName() {
        return getString(R.string.string_encrypt_decrypt);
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
    public void finishForResult(boolean success, String msg, String cipherText, String cert) {
        Intent intent = new Intent();
        RevokeCallbackData callbackData = new RevokeCallbackData();
        callbackData.setSuccess(success);
        callbackData.setResult(cipherText);
        callbackData.setCert(cert);
        callbackData.setMessage(msg);
        intent.putExtra("data", JSON.toJSONString(callbackData));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_third_pki_encrypt_decrypt;
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }
}
