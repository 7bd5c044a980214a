/*
 * Builds a POST whose body is the content string, defaulting to plain text; TEXT_PLAIN is
 * package-visible and is also the default type for DeleteBuilder and FormRequestBuilder.
 */
package cn.valnetia.zensatra.base.library.http.builder;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * POST 字符串内容（如 json）
 */
public class PostStringBuilder extends OkHttpRequestBuilder<PostStringBuilder> {
    static final MediaType TEXT_PLAIN = MediaType.parse("text/plain;charset=utf-8");
    private String content;
    private MediaType mediaType;

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    protected Request buildRequest(Request.Builder builder, String url) {
        MediaType type = mediaType == null ? TEXT_PLAIN : mediaType;
        // A null content posts an empty body rather than failing.
        return builder.url(url).post(RequestBody.create(type, content == null ? "" : content)).build();
    }
}
