/*
 * Callbacks SplashPresenter uses to offer an upgrade, show loading, close the screen or go to
 * login.
 */
package cn.valnetia.electronic.signature.mvp.account;

import cn.valnetia.electronic.signature.base.BaseView;

public interface SplashView extends BaseView {
    void showDownload(boolean forced, String describe);

    void showLoading(String msg);

    void hideLoading();

    void finishActivity();

    void skipToLogin();
}
