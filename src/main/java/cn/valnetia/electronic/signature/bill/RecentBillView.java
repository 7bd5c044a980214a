package cn.valnetia.electronic.signature.bill;

import cn.valnetia.electronic.signature.base.BaseView;
import cn.valnetia.electronic.signature.network.response.SignRecordResponse;
import cn.valnetia.electronic.signature.network.response.SignatureResponse;

import java.util.List;

/**
 * Callbacks RecentBillPresenter uses to deliver the single preview page of unsigned or signed
 * bills and to hide the loader.
 */
public interface RecentBillView extends BaseView {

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
     * Called at the start of every success and error callback.
     */
    void hideLoading();

}
