/*
 * Converts a raw HTTP response into a CertInfoResponse: convert delegates to parse, which reads
 * the body as text and maps it with JsonUtil.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.CertInfoResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

public abstract class CertInfoCallback extends Callback<CertInfoResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public CertInfoResponse parse(Response response, int id) {
        // Created up front so that any exception, including a missing body, yields this object
        // with a fixed error message instead of a thrown error.
        CertInfoResponse certInfoResponse = new CertInfoResponse();
        try {

            String body = response.body().string();
            certInfoResponse = JsonUtil.fromJson(body, CertInfoResponse.class);
        } catch (Exception e) {
            certInfoResponse.setMessage("data transform failed");
            // Logs the stack trace under the default tag with an empty message.
            Logger.e(e, "", "");
        }
        return certInfoResponse;
    }
}
