/*
 * Maps an HTTP body into a UserResponse: convert forwards to parse, which reads the text once and
 * maps it with JsonUtil. Failures do not throw and yield an object carrying a failure message.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.UserResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

public abstract class UserResponseParser extends Callback<UserResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public UserResponse parse(Response response, int id) {
        // Returned as is, with the failure message, when reading or mapping throws.
        UserResponse userResponse = new UserResponse();
        try {

            // The body is read fully into memory before mapping.
            String body = response.body().string();
            userResponse = JsonUtil.fromJson(body, UserResponse.class);
        } catch (Exception e) {
            userResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return userResponse;
    }
}
