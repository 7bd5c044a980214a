/*
 * Screen callbacks the presenter drives: alerts (1 error, 2 success), loading, login redirect.
 */
package cn.valnetia.electronic.signature.mvp.pki.view;

import cn.valnetia.electronic.signature.base.BaseView;

public interface PkiView extends BaseView {
    void showAlert(int code, String message);

    void showLoading(String message);

    void hideLoading();

    void skipToLogin();
}
