/*
 * Turns a response body into a CommonResponse by reading the text and mapping it with JsonUtil.
 * The class stays abstract, so subclasses supply the result handlers. convert only forwards to
 * parse, and parse catches every Exception, so failures arrive as an object carrying a message,
 * not as a throw.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.CommonResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

public abstract class CommonResponseParser extends Callback<CommonResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public CommonResponse parse(Response response, int id) {
        // The fresh instance is the fallback; on failure only its message is set.
        CommonResponse commonResponse = new CommonResponse();
        try {

            // string() reads the entire body at once, and an OkHttp body can be consumed only
            // once.
            String body = response.body().string();
            commonResponse = JsonUtil.fromJson(body, CommonResponse.class);
        } catch (Exception e) {
            commonResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return commonResponse;
    }
}
