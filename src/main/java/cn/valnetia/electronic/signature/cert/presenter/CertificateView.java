/*
 * Callbacks a certificate screen implements so a presenter can toggle loading, show signing and
 * encryption certificates, alert errors, close itself, or route to login.
 */
package cn.valnetia.electronic.signature.cert.presenter;

import cn.valnetia.electronic.signature.base.BaseView;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;

public interface CertificateView extends BaseView {
    void showLoading(String message);

    void hideLoading();

    void refreshSignatureCert(Certificate cert);

    void refreshEncCert(Certificate cert);

    void showErrorAlert(String errorMsg);

    void finishActivity();

    void skipToLogin();
}
