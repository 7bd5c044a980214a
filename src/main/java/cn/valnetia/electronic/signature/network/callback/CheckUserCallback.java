/*
 * Parses a response body into a CheckUserResponse: convert, called by the base Callback, delegates
 * to parse, which reads the body and maps its JSON.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.CheckUserResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

public abstract class CheckUserCallback extends Callback<CheckUserResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public CheckUserResponse parse(Response response, int id) {
        CheckUserResponse checkUserResponse = new CheckUserResponse();
        try {

            String body = response.body().string();
            checkUserResponse = JsonUtil.fromJson(body, CheckUserResponse.class);
        } catch (Exception e) {
            // Any failure reading or mapping the body lands here; the fresh instance from above is
            // returned with only message set, code at 0 and data null.
            checkUserResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return checkUserResponse;
    }
}
