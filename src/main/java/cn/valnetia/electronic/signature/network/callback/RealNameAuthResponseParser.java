/*
 * Produces a RealNameAuthResponse from the HTTP body: convert defers to parse, which reads the
 * whole body as text and maps it with JsonUtil. Any Exception is caught and turned into a result
 * carrying a failure message.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.RealNameAuthResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

/**
 * 实名认证响应回调
 */
public abstract class RealNameAuthResponseParser extends Callback<RealNameAuthResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public RealNameAuthResponse parse(Response response, int id) {
        // Kept as the return value when the body cannot be read or mapped.
        RealNameAuthResponse realNameAuthResponse = new RealNameAuthResponse();
        try {

            String body = response.body().string();
            realNameAuthResponse = JsonUtil.fromJson(body, RealNameAuthResponse.class);
        } catch (Exception e) {
            // Only the message is set here; unlike the order parsers, the code is left untouched.
            realNameAuthResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return realNameAuthResponse;
    }
}
