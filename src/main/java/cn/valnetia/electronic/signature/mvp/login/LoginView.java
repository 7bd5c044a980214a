package cn.valnetia.electronic.signature.mvp.login;

import cn.valnetia.electronic.signature.base.BaseView;

/**
 * Login screen contract: loading and error display, keyboard focus, and closing the screen after
 * success.
 */
public interface LoginView extends BaseView {

    /**
     * Description 显示软键盘
     */
    void showSoftKeyboard();

    /**
     * Description 显示加载动画
     *
     * @param loadingText 显示在加载文字
     */
    void showLoading(String loadingText);

    /**
     * Description 隐藏加载动画和文字
     */
    void hideLoading();

    /**
     * Description 显示错误信息
     */
    void showError(String errMsg);

    /**
     * Description 成功后退出当前界面
     */
    void finishActivity();
}
