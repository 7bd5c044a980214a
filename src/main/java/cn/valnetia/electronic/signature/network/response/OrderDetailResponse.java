/*
 * Order detail reply whose data is a single OrderDetailInfo, not a list as in OrderResponse.
 */
package cn.valnetia.electronic.signature.network.response;

import cn.valnetia.electronic.signature.bean.OrderDetailInfo;

public class OrderDetailResponse extends BaseResponse {
    private OrderDetailInfo data;

    public OrderDetailInfo getData() {
        return data;
    }

    public void setData(OrderDetailInfo data) {
        this.data = data;
    }
}
