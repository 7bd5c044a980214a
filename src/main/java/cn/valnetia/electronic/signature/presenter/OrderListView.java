/*
 * Screen callbacks for a paged order list: replacing or appending OrderInfo lists, an empty-state
 * message, snackbar tips, a payment result alert with a code, loading display and login redirect.
 */
package cn.valnetia.electronic.signature.presenter;

import cn.valnetia.electronic.signature.bean.OrderInfo;
import cn.valnetia.electronic.signature.base.BaseView;

import java.util.List;

/**
 * @description 订单列表
 */

public interface OrderListView extends BaseView {
    void showLoading(String text);

    void hideLoading();

    void refreshData(List<OrderInfo> orderInfoList);

    void loadMore(List<OrderInfo> orderInfoList);

    void showNoData(String message);

    void showSnackBarTip(String message);

    void showPayResultAlert(int code, String message);

    void skipToLogin();
}
