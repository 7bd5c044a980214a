/*
 * Screen callbacks AvatarPresenter drives while uploading a portrait and showing its URL through
 * setAvatar.
 */
package cn.valnetia.electronic.signature.presenter.profile;

import cn.valnetia.electronic.signature.base.BaseView;

/**
 * @description 头像展示
 */

public interface AvatarView extends BaseView {
    void showLoading(String tip);

    void hideLoading();

    void showError(String error);

    void setAvatar(String path);

    void skipToLogin();
}
