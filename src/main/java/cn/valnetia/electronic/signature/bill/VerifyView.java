/*
 * Callbacks SignVerifyPresenter uses to show progress, the verification result, a server error
 * message, or a login redirect on code 401.
 */
package cn.valnetia.electronic.signature.bill;

import cn.valnetia.electronic.signature.base.BaseView;
import cn.valnetia.electronic.signature.network.response.VerifyResponse;

public interface VerifyView extends BaseView {

    /**
     * 显示验签结果
     * @param response 结果数据
     */
    void showVerifyResult(VerifyResponse response);

    void showErrorAlert(String msg);

    void hideLoading();

    void showLoading(String msg);

    void skipToLogin();

}
