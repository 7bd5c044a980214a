/*
 * Declares the calls ScanCodePresenter makes on its scan screen: loading, finishing, login
 * redirect and preview restart.
 */
package cn.valnetia.electronic.signature.presenter.scan;

import cn.valnetia.electronic.signature.base.BaseView;

public interface ScanCodeView extends BaseView {
    void showLoading(String message);

    void hideLoading();

    void finishActivity();

    void skipToLogin();

    void restartPreviewAfterDelay();
}
