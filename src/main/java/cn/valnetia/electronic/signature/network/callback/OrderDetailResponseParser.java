/*
 * Maps a response body to an OrderDetailResponse through JsonUtil; convert delegates to parse,
 * which never lets an Exception escape. Unlike the common parser, a failed read or mapping also
 * marks the result with code -1.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.OrderDetailResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

public abstract class OrderDetailResponseParser extends Callback<OrderDetailResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public OrderDetailResponse parse(Response response, int id) {
        // Returned unchanged apart from the failure fields if reading or mapping throws.
        OrderDetailResponse orderDetailResponse = new OrderDetailResponse();
        try {

            String body = response.body().string();
            orderDetailResponse = JsonUtil.fromJson(body, OrderDetailResponse.class);
        } catch (Exception e) {
            // Code -1 lets callers tell a local parse failure apart from a server reply by the
            // code alone.
            orderDetailResponse.setCode(-1);
            orderDetailResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return orderDetailResponse;
    }
}
