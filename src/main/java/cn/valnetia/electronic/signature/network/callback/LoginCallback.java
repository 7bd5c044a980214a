/*
 * Maps a login response body onto LoginResponse; convert delegates to parse, which catches any
 * exception and logs it instead of throwing.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.LoginResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

public abstract class LoginCallback extends Callback<LoginResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public LoginResponse parse(Response response, int id) {
        LoginResponse loginResponse = new LoginResponse();
        try {

            String body = response.body().string();
            loginResponse = JsonUtil.fromJson(body, LoginResponse.class);
        } catch (Exception e) {
            // Fallback path: the caller gets a LoginResponse whose data is null, so it must check
            // data before reading token or userId.
            loginResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return loginResponse;
    }
}
