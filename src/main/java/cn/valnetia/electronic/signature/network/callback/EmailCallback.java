/*
 * Converts a response into a GetEmailResponse by reading the body text and mapping it through
 * JsonUtil; parse is public, so it can also be called outside convert.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.GetEmailResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

public abstract class EmailCallback extends Callback<GetEmailResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public GetEmailResponse parse(Response response, int id) {
        // Created first so the catch block has an object to label when parsing throws.
        GetEmailResponse getEmailResponse = new GetEmailResponse();
        try {

            String body = response.body().string();
            getEmailResponse = JsonUtil.fromJson(body, GetEmailResponse.class);
        } catch (Exception e) {
            getEmailResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return getEmailResponse;
    }
}
