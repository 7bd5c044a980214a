/*
 * Builds an OrderPayResponse from the response JSON: convert forwards to parse, which reads the
 * whole body and maps it with JsonUtil. Any Exception yields a fallback object with code -1 and a
 * failure message instead of a throw.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.OrderPayResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

/**
 * 订单支付回调
 */
public abstract class OrderPayResponseParser extends Callback<OrderPayResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public OrderPayResponse parse(Response response, int id) {
        // This instance is what the caller receives when reading or mapping fails.
        OrderPayResponse orderPayResponse = new OrderPayResponse();
        try {

            String body = response.body().string();
            orderPayResponse = JsonUtil.fromJson(body, OrderPayResponse.class);
        } catch (Exception e) {
            // Setting the code as well as the message marks the result as failed, for callers that
            // check only the code.
            orderPayResponse.setCode(-1);
            orderPayResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return orderPayResponse;
    }
}
