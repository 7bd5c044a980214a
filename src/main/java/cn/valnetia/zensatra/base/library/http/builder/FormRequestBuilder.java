/*
 * Builds a POST whose body is either the raw body string or, when body is null, a URL-encoded form
 * made from params in insertion order.
 */
package cn.valnetia.zensatra.base.library.http.builder;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * POST 请求：给了 body 时发送该字符串，否则把参数作为表单发送
 */
public class FormRequestBuilder extends OkHttpRequestBuilder<FormRequestBuilder> {
    private String body;
    private MediaType mediaType;

    public FormRequestBuilder body(String body) {
        this.body = body;
        return this;
    }

    public FormRequestBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    protected Request buildRequest(Request.Builder builder, String url) {
        RequestBody requestBody;
        // A raw body takes precedence, and params are then not sent at all; mediaType applies only
        // here and defaults to UTF-8 plain text.
        if (body != null) {
            requestBody = RequestBody.create(mediaType == null ? PostStringBuilder.TEXT_PLAIN : mediaType, body);
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null parameter values are sent as empty fields, so a key mapped to null goes out
                // as key= in the form.
                form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
            requestBody = form.build();
        }
        return builder.url(url).post(requestBody).build();
    }
}
