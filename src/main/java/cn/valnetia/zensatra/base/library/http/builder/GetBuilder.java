/*
 * Builds a GET by parsing the URL with HttpUrl and appending params as query parameters in
 * insertion order, after any query the URL already has.
 */
package cn.valnetia.zensatra.base.library.http.builder;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * GET 请求，参数拼在地址后
 */
public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {

    @Override
    protected Request buildRequest(Request.Builder builder, String url) {
        // HttpUrl.get throws IllegalArgumentException for a URL it cannot parse, so a bad URL
        // fails inside build().
        HttpUrl httpUrl = HttpUrl.get(url);
        if (!params.isEmpty()) {
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            httpUrl = urlBuilder.build();
        }
        return builder.url(httpUrl).get().build();
    }
}
