/*
 * Turns a response body into a LoginStatusResponse through parse, which convert calls; reading and
 * JSON mapping share one try block, so either failure takes the same path.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.LoginStatusResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

public abstract class LoginStatusCallback extends Callback<LoginStatusResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public LoginStatusResponse parse(Response response, int id) {
        LoginStatusResponse loginStatusResponse = new LoginStatusResponse();
        try {

            String body = response.body().string();
            loginStatusResponse = JsonUtil.fromJson(body, LoginStatusResponse.class);
        } catch (Exception e) {
            // The message marks the failed conversion; the exception itself goes only to the
            // logger, with two empty strings beside it.
            loginStatusResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return loginStatusResponse;
    }
}
