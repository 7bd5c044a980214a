/*
 * Reads a response body and maps its JSON onto MessageResponse; convert returns whatever parse
 * builds, so the base Callback receives a MessageResponse even when parsing fails.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.MessageResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

public abstract class MessageCallback extends Callback<MessageResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public MessageResponse parse(Response response, int id) {
        MessageResponse messageResponse = new MessageResponse();
        try {

            String body = response.body().string();
            // Replaces the placeholder instance; on success the nested data.data list comes from
            // the body.
            messageResponse = JsonUtil.fromJson(body, MessageResponse.class);
        } catch (Exception e) {
            messageResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return messageResponse;
    }
}
