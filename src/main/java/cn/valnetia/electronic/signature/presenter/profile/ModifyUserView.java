/*
 * Screen callbacks ModifyUserPresenter drives; finishActivity runs only after a change request
 * returns code 0.
 */
package cn.valnetia.electronic.signature.presenter.profile;

import cn.valnetia.electronic.signature.base.BaseView;

/**
 * @description 用户信息修改
 */

public interface ModifyUserView extends BaseView {
    void showLoading(String tip);

    void hideLoading();

    void finishActivity();

    void showErrorAlert(String message);

    void skipToLogin();
}
