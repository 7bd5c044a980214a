/*
 * Declares the calls RegisterPresenter makes on its screen: loading, errors, success message, and
 * control of the SMS code text view.
 */
package cn.valnetia.electronic.signature.presenter.register;

import androidx.appcompat.widget.AppCompatTextView;

import cn.valnetia.electronic.signature.base.BaseView;

public interface RegisterView extends BaseView {
    void showLoading(String message);

    void hideLoading();

    void showError(String message);

    void setSmsCodeViewEnable(boolean enable);

    AppCompatTextView getSmsCodeView();

    void showSuccessTip(String message);
}
