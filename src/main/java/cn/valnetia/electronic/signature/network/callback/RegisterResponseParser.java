/*
 * Reads a response body and maps it into a RegisterResponse with JsonUtil; convert delegates to
 * parse. Parsing errors never propagate as exceptions and are turned into a result with a failure
 * message.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.RegisterResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

public abstract class RegisterResponseParser extends Callback<RegisterResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public RegisterResponse parse(Response response, int id) {
        // Returned with its failure message when reading or mapping throws.
        RegisterResponse registerResponse = new RegisterResponse();
        try {

            // The body can be read only once, so it is taken into a String before mapping.
            String body = response.body().string();
            registerResponse = JsonUtil.fromJson(body, RegisterResponse.class);
        } catch (Exception e) {
            registerResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return registerResponse;
    }
}
