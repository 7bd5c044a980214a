/*
 * Declares what the reset-password presenter needs from its screen: loading and error display,
 * login redirect, success tip, and the SMS button it counts down on.
 */
package cn.valnetia.electronic.signature.mvp.resetpassword;

import androidx.appcompat.widget.AppCompatTextView;

import cn.valnetia.electronic.signature.base.BaseView;

public interface ResetPasswordView extends BaseView {
    void showLoading(String tip);

    void hideLoading();

    void showError(String err);

    void skipToLogin();

    AppCompatTextView getSmsCodeView();

    void showSuccessTip(String msg);

    void setSmsCodeViewEnable(boolean isAble);

}
