/*
 * Callbacks AboutPresenter uses to show user data, the avatar, loading state and an upgrade
 * prompt, and to close the screen.
 */
package cn.valnetia.electronic.signature.mvp.account;

import cn.valnetia.electronic.signature.bean.UserInfo;

import cn.valnetia.electronic.signature.base.BaseView;

public interface AboutView extends BaseView {
    void updateData(UserInfo data);

    void setAvatar(String name);

    void showLoading(String msg);

    void hideLoading();

    void showDownload(boolean forced, String describe);

    void finishActivity();
}
