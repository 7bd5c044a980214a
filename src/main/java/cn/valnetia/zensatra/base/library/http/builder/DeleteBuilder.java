/*
 * Builds a DELETE request with a string body only when content is set; params are never read, so
 * any query must already be in the URL.
 */
package cn.valnetia.zensatra.base.library.http.builder;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * DELETE 请求，可带字符串内容
 */
public class DeleteBuilder extends OkHttpRequestBuilder<DeleteBuilder> {
    private String content;
    private MediaType mediaType;

    public DeleteBuilder content(String content) {
        this.content = content;
        return this;
    }

    public DeleteBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    protected Request buildRequest(Request.Builder builder, String url) {
        if (content == null) {
            // With no content, the no-argument delete() is used.
            return builder.url(url).delete().build();
        }
        // Without an explicit media type, the body is sent as UTF-8 plain text.
        MediaType type = mediaType == null ? PostStringBuilder.TEXT_PLAIN : mediaType;
        return builder.url(url).delete(RequestBody.create(type, content)).build();
    }
}
