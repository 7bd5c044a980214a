/*
 * Navigation callbacks the splash presenter picks between: one opens the login screen, the other
 * the main screen.
 */
package cn.valnetia.electronic.signature.mvp.splash;

import cn.valnetia.electronic.signature.base.BaseView;

public interface SplashView extends BaseView {

    /**
     * Description 跳转到登录界面
     */
    void skipToLogin();

    /**
     * Description 跳转到主界面
     */
    void skipToMain();
}
