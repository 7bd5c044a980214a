/*
 * Builds an OrderResponse from a response body: convert forwards to parse, which reads the text
 * once and maps it with JsonUtil.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.OrderResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

public abstract class OrderCallback extends Callback<OrderResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public OrderResponse parse(Response response, int id) {
        OrderResponse orderResponse = new OrderResponse();
        try {

            String body = response.body().string();
            orderResponse = JsonUtil.fromJson(body, OrderResponse.class);
        } catch (Exception e) {
            // Reached on read or mapping errors; the returned placeholder has a null order list
            // and only this message, so callers should check data.
            orderResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return orderResponse;
    }
}
