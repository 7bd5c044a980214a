/*
 * Builds a VerifyResponse from the signature-verification reply: convert defers to parse, which
 * reads the body, maps it with JsonUtil and logs the raw text once mapping succeeds. An Exception
 * instead produces an object with a failure message.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.VerifyResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

/**
 * 验签
 */
public abstract class VerifyResponseParser extends Callback<VerifyResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public VerifyResponse parse(Response response, int id) {
        // Fallback result used when the body cannot be read or mapped.
        VerifyResponse verifyResponse = new VerifyResponse();
        try {

            String body = response.body().string();
            verifyResponse = JsonUtil.fromJson(body, VerifyResponse.class);
            // Logged only after fromJson returns normally, so a mapping failure is not logged
            // here.
            Logger.e(body);
        } catch (Exception e) {
            verifyResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return verifyResponse;
    }
}
