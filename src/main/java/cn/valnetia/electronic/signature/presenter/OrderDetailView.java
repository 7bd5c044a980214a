/*
 * Screen callbacks OrderDetailPresenter drives: loading tip, error alert, showing a loaded
 * OrderDetailInfo, and the login redirect.
 */
package cn.valnetia.electronic.signature.presenter;

import cn.valnetia.electronic.signature.bean.OrderDetailInfo;
import cn.valnetia.electronic.signature.base.BaseView;

/**
 * @description 订单详情
 */

public interface OrderDetailView extends BaseView {
    void showLoading(String text);

    void hideLoading();

    void showErrorAlert(String message);

    void refreshData(OrderDetailInfo orderDetailInfo);

    void skipToLogin();
}
