/*
 * Turns a raw HTTP response into a CertIssueResponse: convert passes it to parse, which reads the
 * body text and maps it through JsonUtil.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.CertIssueResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

public abstract class CertIssueCallback extends Callback<CertIssueResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public CertIssueResponse parse(Response response, int id) {
        // Replaced by the parsed object on success; on any exception this object is returned
        // instead, with only the fixed message set.
        CertIssueResponse certIssueResponse = new CertIssueResponse();
        try {

            // string() reads and closes the body, so it is consumed here and cannot be read again.
            String body = response.body().string();
            certIssueResponse = JsonUtil.fromJson(body, CertIssueResponse.class);
        } catch (Exception e) {
            certIssueResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return certIssueResponse;
    }
}
