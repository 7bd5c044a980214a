/*
 * Callbacks the signing presenter drives: loading on and off, alerts, and the final result with
 * message, signature and Base64 certificate.
 */
package cn.valnetia.electronic.signature.pki;

import cn.valnetia.electronic.signature.base.BaseView;

public interface PkiSignView extends BaseView {
    void showAlert(int type, String msg);

    void finishForResult(boolean isSuccess, String msg, String result, String cert);

    void showLoading(String msg);

    void hideLoading();
}
