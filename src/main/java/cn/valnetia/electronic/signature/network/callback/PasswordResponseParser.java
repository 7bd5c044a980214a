/*
 * Converts a response body into a PasswordResponse: convert hands off to parse, which reads the
 * text once and maps it with JsonUtil. Exceptions do not escape; they yield an object whose
 * message reports the failure.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.PasswordResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

public abstract class PasswordResponseParser extends Callback<PasswordResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public PasswordResponse parse(Response response, int id) {
        // Fallback result; on failure only its message is filled in, and its code keeps the
        // default value.
        PasswordResponse passwordResponse = new PasswordResponse();
        try {

            String body = response.body().string();
            passwordResponse = JsonUtil.fromJson(body, PasswordResponse.class);
        } catch (Exception e) {
            passwordResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return passwordResponse;
    }
}
