/*
 * Converts a response into a SignatureFileResponse: convert passes to parse, which reads the body
 * text, maps it with JsonUtil and logs the raw body after a successful mapping. Failures are
 * caught and returned as an object with a failure message.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.SignatureFileResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

public abstract class SignatureFileResponseParser extends Callback<SignatureFileResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public SignatureFileResponse parse(Response response, int id) {
        // Returned with its message set when an Exception occurs.
        SignatureFileResponse signatureFileResponse = new SignatureFileResponse();
        try {

            String body = response.body().string();
            signatureFileResponse = JsonUtil.fromJson(body, SignatureFileResponse.class);
            // Placed after fromJson, so a mapping exception skips this log and goes to the catch
            // block.
            Logger.e(body);
        } catch (Exception e) {
            signatureFileResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return signatureFileResponse;
    }
}
