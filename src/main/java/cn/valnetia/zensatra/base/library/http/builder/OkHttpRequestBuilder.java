/*
 * Base for the request builders: it collects URL, tag, headers and params through chained setters
 * that return the concrete builder type T, and build() turns them into a RequestCall. Subclasses
 * supply only buildRequest, which receives a Request.Builder that already holds the tag and
 * headers, together with the URL after HttpManager.resolveUrl.
 */
package cn.valnetia.zensatra.base.library.http.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.valnetia.zensatra.base.library.http.HttpManager;
import cn.valnetia.zensatra.base.library.http.request.RequestCall;
import okhttp3.Headers;
import okhttp3.Request;

/**
 * 请求构建器的公共部分：地址、tag、请求头、参数。
 */
@SuppressWarnings("unchecked")
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder<T>> {
    protected String url;
    protected Object tag;
    /**
     * LinkedHashMap keeps insertion order; putting an existing key replaces its value rather than
     * adding a second header or parameter.
     */
    protected Map<String, String> headers = new LinkedHashMap<>();
    protected Map<String, String> params = new LinkedHashMap<>();

    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    public T tag(Object tag) {
        this.tag = tag;
        return (T) this;
    }

    public T headers(Map<String, String> headers) {
        // Replaces rather than merges, so headers set earlier are discarded and null leaves an
        // empty map; the given map is copied, so later changes to it do not affect this builder.
        this.headers = new LinkedHashMap<>();
        if (headers != null) {
            this.headers.putAll(headers);
        }
        return (T) this;
    }

    public T addHeader(String key, String value) {
        headers.put(key, value);
        return (T) this;
    }

    public T params(Map<String, String> params) {
        // Follows the same replace-and-copy rule as headers(); passing null clears all parameters.
        this.params = new LinkedHashMap<>();
        if (params != null) {
            this.params.putAll(params);
        }
        return (T) this;
    }

    public T addParams(String key, String value) {
        params.put(key, value);
        return (T) this;
    }

    /**
     * Alias of addParams.
     */
    public T addParam(String key, String value) {
        return addParams(key, value);
    }

    public RequestCall build() {
        if (url == null) {
            // A missing URL fails here, before any request object is made.
            throw new IllegalArgumentException("url can not be null");
        }
        // This tag is what HttpManager.cancelTag compares against.
        Request.Builder builder = new Request.Builder().tag(tag);
        Headers.Builder headerBuilder = new Headers.Builder();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // 值为 null 的头（如无 token 时的 Authorization）不发送
            if (entry.getKey() != null && entry.getValue() != null) {
                headerBuilder.add(entry.getKey(), entry.getValue());
            }
        }
        builder.headers(headerBuilder.build());
        // The server setting is applied at build time, so changing the system property only
        // affects requests built afterwards.
        return new RequestCall(buildRequest(builder, HttpManager.resolveUrl(url)));
    }

    protected abstract Request buildRequest(Request.Builder builder, String url);
}
