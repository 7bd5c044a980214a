/*
 * Callbacks a certificate-list screen implements so a presenter can hand it request and
 * certificate lists, end a refresh, route to issued, unissued, login or enterprise screens, and
 * show loading or errors.
 */
package cn.valnetia.electronic.signature.cert.presenter;

import cn.valnetia.electronic.signature.base.BaseView;
import cn.valnetia.electronic.signature.bean.CertificateInfo;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;

import java.util.List;

public interface CertificateListView extends BaseView {
    void refreshCertificate(List<CertificateInfo> requests, List<Certificate> certificates);

    void endRefresh();

    void skipToIssued();

    void skipToUnissued();

    void skipToLogin();

    void startEnterpriseActivity();

    void showLoading(String message);

    void hideLoading();

    void showError(String message);
}
