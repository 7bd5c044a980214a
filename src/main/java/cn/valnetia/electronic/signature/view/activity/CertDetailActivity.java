/*
 * Shows the details of a signature certificate and, if present, an encryption certificate, whose
 * ids come from the intent extras signCertId and encCertId. initData passes both ids to the
 * presenter, which calls back refreshSignatureCert and refreshEncCert with loaded Certificate
 * objects. It also calls showLoading, hideLoading and showErrorAlert around its work. The content
 * stays invisible until refreshSignatureCert runs, and the encryption section stays hidden unless
 * refreshEncCert receives a certificate. The change-PIN and revoke taps go straight to the
 * presenter.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.PrecomputedTextCompat;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.cert.presenter.CertDetailPresenter;
import cn.valnetia.electronic.signature.cert.presenter.CertificateView;
import cn.valnetia.electronic.signature.view.base.BaseActivity;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;

import com.elven.util.library.util.ActivityUtils;

import java.text.SimpleDateFormat;

import org.spongycastle.asn1.x509.KeyUsage;

public class CertDetailActivity extends BaseActivity<CertDetailPresenter> implements CertificateView {
    private View contentLayout;
    private AppCompatTextView signCertNameTV, modifyPinTV, aliasTV, public_algorithm_tv, secret_key_tv, cert_status_tv;
    private AppCompatTextView cert_serial_tv, cert_subject_tv, cert_issue_tv, date_tv, fingerprint_tv;
    private Button revokeBtn;
    private View encLayout;
    private AppCompatTextView enc_name_tv, enc_public_algorithm_tv, enc_secret_key_tv, enc_cert_status_tv;
    private AppCompatTextView enc_cert_serial_tv, enc_cert_subject_tv, enc_cert_issue_tv, enc_date_tv, enc_fingerprint_tv;
    @Override
    public int getLayoutId() {
        return R.layout.activity_certificate_detail;
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }

    @Override
    public void initViews(Context ctx, View rootView) {
        contentLayout = findViewById(R.id.content_layout);
        // INVISIBLE keeps the layout's space while details load; refreshSignatureCert reveals it
        // even when it receives null.
        contentLayout.setVisibility(View.INVISIBLE);
        signCertNameTV = findViewById(R.id.name_tv);
        modifyPinTV = findViewById(R.id.modify_pin_tv);
        aliasTV = findViewById(R.id.alias_tv);
        public_algorithm_tv = findViewById(R.id.public_algorithm_tv);
        secret_key_tv = findViewById(R.id.secret_key_tv);
        cert_status_tv = findViewById(R.id.cert_status_tv);
        cert_serial_tv = findViewById(R.id.cert_serial_tv);
        cert_subject_tv = findViewById(R.id.cert_subject_tv);
        cert_issue_tv = findViewById(R.id.cert_issue_tv);
        date_tv = findViewById(R.id.date_tv);
        fingerprint_tv = findViewById(R.id.fingerprint_tv);
        encLayout = findViewById(R.id.enc_cert_layout);
        // Hidden until refreshEncCert gets a non-null certificate.
        encLayout.setVisibility(View.GONE);
        enc_name_tv = findViewById(R.id.enc_name_tv);
        enc_public_algorithm_tv = findViewById(R.id.enc_public_algorithm_tv);
        enc_secret_key_tv = findViewById(R.id.enc_secret_key_tv);
        enc_cert_status_tv = findViewById(R.id.enc_cert_status_tv);
        enc_cert_serial_tv = findViewById(R.id.enc_cert_serial_tv);
        enc_cert_subject_tv = findViewById(R.id.enc_cert_subject_tv);
        enc_cert_issue_tv = findViewById(R.id.enc_cert_issue_tv);
        enc_date_tv = findViewById(R.id.enc_date_tv);
        enc_fingerprint_tv = findViewById(R.id.enc_fingerprint_tv);

        revokeBtn = findViewById(R.id.revoke_btn);
    }

    @Override
    public void initListeners() {
        modifyPinTV.setOnClickListener(this);
        revokeBtn.setOnClickListener(this);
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
        // The detail screen has no right-hand header action.
        mHeader.setActionRightVisible(View.INVISIBLE);
        Intent intent = getIntent();
        // A missing extra yields null, and it is passed to the presenter unchanged.
        String signCertId = intent.getStringExtra("signCertId");
        String encCertId = intent.getStringExtra("encCertId");
        presenter = new CertDetailPresenter(this);
        presenter.attachView(this);
        presenter.loadCertificates(signCertId, encCertId);
    }

    /**
     * Keeps the text before the first '@', so "name@suffix" becomes "name". Null or text without
     * '@' is returned as is.
     */
    private String filterCommonName(String name) {
        if (name != null && name.contains("@")) {
            String[] temp = name.split("@");
            return temp[0];
        }
        return name;
    }

    @Override
    public String getName() {
        return getString(R.string.string_cert_detail);
    }

    @Override
    public void showLoading(String message) {
        mLayerHelper.showProgressDialog(message);
    }

    @Override
    public void showErrorAlert(String message) {
        mLayerHelper.showAlert(1, null, message, getString(R.string.string_cancel), null);
    }

    @Override
    public void hideLoading() {
        mLayerHelper.hideProgressDialog();
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void refreshSignatureCert(Certificate cert) {
        if (cert != null) {
            setText(signCertNameTV, filterCommonName(cert.getName()));
            setText(aliasTV, cert.getAlias());
            // Without an X509 object, the algorithm and key-usage fields keep their layout text.
            if (cert.getX509Certificate() != null) {
                setText(public_algorithm_tv, cert.getX509Certificate().getAlgorithm());
            }
            if (cert.getX509Certificate() != null) {
                // 128：数字签名密钥用法
                if (cert.getX509Certificate().hasKeyUsage(new int[]{KeyUsage.digitalSignature})) {
                    setText(secret_key_tv, getString(R.string.label_certificate_keyusage_signature));
                } else {
                    setText(secret_key_tv, getString(R.string.string_unknown));
                }
            }
            // The status always reads as issued, whatever the certificate holds.
            setText(cert_status_tv, getString(R.string.string_issued));
            setText(cert_serial_tv, cert.getSerialNumber());
            setText(cert_subject_tv, cert.getSubject());
            setText(cert_issue_tv, cert.getIssuer());
            // Both validity bounds are formatted as year.month.day and joined with " - ". If
            // formatting fails, the exception is printed and date_tv keeps its previous text.
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
            try {
                String date = format.format(cert.getNotBefore()) + " - " + format.format(cert.getNotAfter());
                setText(date_tv, date);
            } catch (Exception e) {
                e.printStackTrace();
            }
            setText(fingerprint_tv, cert.getFingerPrint());
        }
        // Revealed outside the null check, so a null certificate still shows the layout with its
        // default texts.
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Same guard and precomputed-text path as in CertActivity: a null view or null text is
     * skipped.
     */
    private void setText(AppCompatTextView view, String text) {
        if (view == null || text == null) {
            return;
        }
        view.setTextFuture(
                PrecomputedTextCompat.getTextFuture(
                        text,
                        view.getTextMetricsParamsCompat(),
                        null));
    }

    @Override
    public void refreshEncCert(Certificate cert) {
        if (cert != null) {
            // The section is made visible before it is filled, and it is hidden again when a later
            // call passes null.
            encLayout.setVisibility(View.VISIBLE);
            setText(enc_name_tv, filterCommonName(cert.getName()));
            if (cert.getX509Certificate() != null) {
                setText(enc_public_algorithm_tv, cert.getX509Certificate().getAlgorithm());
            }
            // The key-usage label is set only when the certificate allows data encipherment;
            // otherwise it reads unknown.
            if (cert.getX509Certificate() != null) {
                // 16：数据加密密钥用法
                if (cert.getX509Certificate().hasKeyUsage(new int[]{KeyUsage.dataEncipherment})) {
                    setText(enc_secret_key_tv, getString(R.string.label_certificate_keyusage_encrypt));
                } else {
                    setText(enc_secret_key_tv, getString(R.string.string_unknown));
                }
            }
            setText(enc_cert_status_tv, getString(R.string.string_issued));
            setText(enc_cert_serial_tv, cert.getSerialNumber());
            setText(enc_cert_subject_tv, cert.getSubject());
            setText(enc_cert_issue_tv, cert.getIssuer());
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
            try {
                // A formatting failure leaves enc_date_tv unchanged, as on the signature side.
                String date = format.format(cert.getNotBefore()) + " - " + format.format(cert.getNotAfter());
                setText(enc_date_tv, date);
            } catch (Exception e) {
                e.printStackTrace();
            }
            setText(enc_fingerprint_tv, cert.getFingerPrint());
        } else {
            encLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void skipToLogin() {
        // Starts login and then finishes every activity, so the detail screen is not left behind
        // after the session ends.
        startActivity(LoginActivity.class, null);
        ActivityUtils.finishAllActivities(true);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.modify_pin_tv:
                // PIN changes are handled entirely by the presenter; the activity only forwards
                // the tap.
                presenter.changePin();
                break;
            case R.id.revoke_btn:
                // Revoke first asks the presenter to check the private key; this activity starts
                // nothing else for the revoke itself.
                presenter.checkPrivateKey();
                break;
        }
    }
}
