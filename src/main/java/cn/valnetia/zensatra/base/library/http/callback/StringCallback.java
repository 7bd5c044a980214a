/*
 * Converts each response by reading its entire body into one String.
 */
package cn.valnetia.zensatra.base.library.http.callback;

import okhttp3.Response;

/**
 * 响应体作为字符串返回
 */
public abstract class StringCallback extends Callback<String> {

    @Override
    public Object convert(Response response, int id) throws Exception {
        return response.body().string();
    }
}
