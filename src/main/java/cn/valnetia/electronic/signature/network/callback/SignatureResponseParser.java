/*
 * Parses a response body into a SignatureResponse, the file-list shape that SignRecordResponse
 * also uses; convert delegates to parse, and subclasses of this abstract class handle the result.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.SignatureResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

public abstract class SignatureResponseParser extends Callback<SignatureResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public SignatureResponse parse(Response response, int id) {
        SignatureResponse signatureResponse = new SignatureResponse();
        try {

            String body = response.body().string();
            signatureResponse = JsonUtil.fromJson(body, SignatureResponse.class);
        } catch (Exception e) {
            // Failure leaves data null and message set; the exception is logged, not rethrown, so
            // convert itself never reports it.
            signatureResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return signatureResponse;
    }
}
