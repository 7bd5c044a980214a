/*
 * Maps the signing-record response JSON into a SignRecordResponse. convert forwards to parse,
 * which reads the body, maps it with JsonUtil and logs the raw text once mapping succeeds. Any
 * Exception instead returns an object carrying a failure message.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.SignRecordResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

/**
 * 签章 回调
 */
public abstract class SignRecordResponseParser extends Callback<SignRecordResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public SignRecordResponse parse(Response response, int id) {
        // Fallback returned when reading or mapping fails.
        SignRecordResponse signRecordResponse = new SignRecordResponse();
        try {

            String body = response.body().string();
            signRecordResponse = JsonUtil.fromJson(body, SignRecordResponse.class);
            // Reached only if fromJson did not throw, so only bodies that mapped without error are
            // logged.
            Logger.e(body);
        } catch (Exception e) {
            signRecordResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return signRecordResponse;
    }
}
