/*
 * Callbacks MinePresenter uses to go to login, toggle loading, set the avatar, reveal content and
 * show verification state.
 */
package cn.valnetia.electronic.signature.mvp.account;

import cn.valnetia.electronic.signature.base.BaseView;

public interface MineView extends BaseView {

    void skipToLogin();

    void showLoading(String msg);

    void hideLoading();

    void setAvatar(String name);

    void showView();

    void setVerifiedStatus(boolean verified);
}
