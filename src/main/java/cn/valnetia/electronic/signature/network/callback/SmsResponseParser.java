/*
 * Turns the response body into an SmsResponse with JsonUtil, with convert delegating to parse. Any
 * Exception while reading or mapping is caught and reported through the message of the returned
 * object.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.SmsResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

public abstract class SmsResponseParser extends Callback<SmsResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public SmsResponse parse(Response response, int id) {
        // Default object returned if the body cannot be read or mapped.
        SmsResponse smsResponse = new SmsResponse();
        try {

            String body = response.body().string();
            smsResponse = JsonUtil.fromJson(body, SmsResponse.class);
        } catch (Exception e) {
            // The code is not set on failure, so callers see only the message.
            smsResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return smsResponse;
    }
}
