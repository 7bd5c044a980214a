/*
 * Callbacks the enterprise submission screen gives EnterprisePresenter: toggling loading, showing
 * an error alert, closing, or routing to login.
 */
package cn.valnetia.electronic.signature.cert.presenter;

import cn.valnetia.electronic.signature.base.BaseView;

public interface EnterpriseView extends BaseView {
    void showLoading(String message);

    void hideLoading();

    void skipToLogin();

    void finishActivity();

    void showErrorAlert(String errorMsg);
}
