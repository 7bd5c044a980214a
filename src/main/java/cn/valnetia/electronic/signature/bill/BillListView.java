/*
 * Callbacks through which BillListPresenter delivers pages: the refresh methods receive page-1
 * results, the load-more methods receive later non-empty pages, and noMore signals an empty later
 * page.
 */
package cn.valnetia.electronic.signature.bill;

import cn.valnetia.electronic.signature.base.BaseView;
import cn.valnetia.electronic.signature.network.response.SignRecordResponse;
import cn.valnetia.electronic.signature.network.response.SignatureResponse;

import java.util.List;

public interface BillListView extends BaseView {


    /**
     * 刷新未签署数据
     * @param dataBeans 数据
     */
    void refreshUnSignedData(List<SignatureResponse.DataBeanX.DataBean> dataBeans);

    /**
     * 刷新已签署数据
     * @param dataBeans 数据
     */
    void refreshSignedData(List<SignRecordResponse.DataBeanX.DataBean> dataBeans);

    /**
     * 加载更多未签署数据
     * @param dataBeans 数据
     */
    void loadMoreUnSignedData(List<SignatureResponse.DataBeanX.DataBean> dataBeans);

    /**
     * 加载更多已签署数据
     * @param dataBeans 数据
     */
    void loadMoreSignedData(List<SignRecordResponse.DataBeanX.DataBean> dataBeans);

    /**
     * 无更多数据
     */
    void noMore();

    /**
     * Called when the server answers a list request with code 401.
     */
    void skipToLogin();

    /**
     * Called first in each response and error callback.
     */
    void hideLoading();
}
