/*
 * Callbacks a presenter drives on a bill screen: showing a BillResponse data bean, loading and
 * error display, a login redirect and closing.
 */
package cn.valnetia.electronic.signature.presenter;

import cn.valnetia.electronic.signature.network.response.BillResponse;
import cn.valnetia.electronic.signature.base.BaseView;

public interface BillView extends BaseView{
    void refreshData(BillResponse.DataBean dataBean);

    void hideLoading();

    void showErrorAlert(String error);

    void skipToLogin();

    void finishActivity();

    void showLoading(String tip);
}
