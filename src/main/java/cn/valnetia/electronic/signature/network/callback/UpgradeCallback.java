/*
 * Maps a response body onto UpgradeResponse by reading it as a string and parsing the JSON;
 * convert is the entry point the base Callback calls, and it simply returns what parse gives.
 */
package cn.valnetia.electronic.signature.network.callback;

import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.response.UpgradeResponse;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.Response;

public abstract class UpgradeCallback extends Callback<UpgradeResponse> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return parse(response, id);
    }

    public UpgradeResponse parse(Response response, int id) {
        UpgradeResponse upgradeResponse = new UpgradeResponse();
        try {

            String body = response.body().string();
            upgradeResponse = JsonUtil.fromJson(body, UpgradeResponse.class);
        } catch (Exception e) {
            // On failure the upgrade data, including its install package info, stays null.
            upgradeResponse.setMessage("data transform failed");
            Logger.e(e, "", "");
        }
        return upgradeResponse;
    }
}
