/*
 * Reads an HTTP response body as JSON and maps it onto a ChallengeCodeResponse for the base HTTP
 * library's Callback. convert hands straight to parse, and the class is abstract, so callers
 * subclass it to receive the result.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.ChallengeCodeResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

public abstract class ChallengeCodeCallback extends Callback<ChallengeCodeResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public ChallengeCodeResponse parse(Response response, int id) {
        ChallengeCodeResponse challengeCodeResponse = new ChallengeCodeResponse();
        try {

            // string() consumes the OkHttp body, so it can be read only once per response.
            String body = response.body().string();
            challengeCodeResponse = JsonUtil.fromJson(body, ChallengeCodeResponse.class);
        } catch (Exception e) {
            challengeCodeResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return challengeCodeResponse;
    }
}
