/*
 * Response converter for bill requests: convert hands the raw HTTP response to parse, which reads
 * the body as text and maps it to a BillResponse.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.BillResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

public abstract class BillCallback extends Callback<BillResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public BillResponse parse(Response response, int id) {
        // Built before parsing so that a failure still returns an object, carrying a fixed message
        // instead of parsed data.
        BillResponse billResponse = new BillResponse();
        try {

            // Reads the whole body into a string; an OkHttp body can be consumed only once.
            String body = response.body().string();
            billResponse = JsonUtil.fromJson(body, BillResponse.class);
        } catch (Exception e) {
            billResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return billResponse;
    }
}
