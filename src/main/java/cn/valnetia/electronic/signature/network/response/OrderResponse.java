/*
 * Order list reply: data is a flat list of OrderInfo, unlike MessageResponse, which nests its
 * list; OrderCallback builds it.
 */
package cn.valnetia.electronic.signature.network.response;

import cn.valnetia.electronic.signature.bean.OrderInfo;
import java.util.List;

public class OrderResponse extends BaseResponse {
    private List<OrderInfo> data;

    public List<OrderInfo> getData() {
        return data;
    }

    public void setData(List<OrderInfo> data) {
        this.data = data;
    }
}
