/*
 * Holds the single OkHttpClient that every request uses and tracks its live calls so they can be
 * cancelled by tag. The static factory methods hand out request builders, whose build() passes the
 * URL through resolveUrl. newCall registers each call in calls, and finished must be called to
 * drop it. cancelTag only sees calls still in that list.
 */
package cn.valnetia.zensatra.base.library.http;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.valnetia.zensatra.base.library.http.builder.DeleteBuilder;
import cn.valnetia.zensatra.base.library.http.builder.FormRequestBuilder;
import cn.valnetia.zensatra.base.library.http.builder.GetBuilder;
import cn.valnetia.zensatra.base.library.http.builder.PostStringBuilder;
import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * 网络请求入口：一个 OkHttpClient，所有请求经由此处发出，按 tag 取消。
 * HttpUtils 与各包中的 RequestCanceller 都是它的别名，故用一个名字发出的 tag 可用另一个名字取消。
 */
public class HttpManager {

    /**
     * 服务器设置：系统属性 signature.server（如 http://127.0.0.1:8080）存在时，
     * 发往 SERVER_ORIGINS 中地址的请求改发到该服务器；不设时地址保持原样。
     */
    public static final String SERVER_SETTING = "signature.server";
    /**
     * Origins whose requests are redirected when the server setting is present; they are tried in
     * this order, and the first match wins.
     */
    private static final String[] SERVER_ORIGINS = {"http://203.0.113.10:21001", "https://aip.baidubce.com"};

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile HttpManager instance;
    private final OkHttpClient client;
    /** 已发出、回调尚未送达的请求 */
    private final List<Call> calls = new ArrayList<>();

    protected HttpManager() {
        // Connect timeout is 10 s and read and write timeouts are 30 s each, shared by every
        // request.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static HttpManager getInstance() {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }

    /**
     * get() and newRequest() are interchangeable; each returns a fresh GetBuilder.
     */
    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static GetBuilder newRequest() {
        return new GetBuilder();
    }

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    /**
     * Returns a FormRequestBuilder, which sends form fields unless a raw body is given.
     */
    public static FormRequestBuilder post() {
        return new FormRequestBuilder();
    }

    public static DeleteBuilder delete() {
        return new DeleteBuilder();
    }

    public OkHttpClient getClient() {
        return client;
    }

    public Call newCall(okhttp3.Request request) {
        Call call = client.newCall(request);
        // Every access to calls locks on the list, so adds, removes and the cancel loop never
        // interleave.
        synchronized (calls) {
            calls.add(call);
        }
        return call;
    }

    /** 回调送达（或放弃）后调用 */
    public void finished(Call call) {
        synchronized (calls) {
            calls.remove(call);
        }
    }

    public void cancelTag(Object tag) {
        // A null tag cancels nothing rather than matching untagged requests.
        if (tag == null) {
            return;
        }
        synchronized (calls) {
            for (Call call : calls) {
                // Compares with equals against the tag stored in each request, so any equal object
                // cancels the call, not only the same instance; cancelled calls stay in the list
                // until finished removes them.
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
        }
    }

    public void cancel(Object tag) {
        cancelTag(tag);
    }

    /** 按服务器设置改写请求地址 */
    public static String resolveUrl(String url) {
        String server = System.getProperty(SERVER_SETTING);
        // Without a URL or a non-blank setting, the URL is returned unchanged.
        if (url == null || server == null || server.trim().isEmpty()) {
            return url;
        }
        server = server.trim();
        // Drops one trailing slash so the joined URL has no double slash; for example, a setting
        // ending in / joined with the path /v1/x leaves a single / between them.
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        for (String origin : SERVER_ORIGINS) {
            // The next character must be / or ?, so a URL whose host or port merely starts with an
            // origin's text, such as the origin followed by another digit, is not rewritten.
            if (url.equals(origin) || url.startsWith(origin + "/") || url.startsWith(origin + "?")) {
                return server + url.substring(origin.length());
            }
        }
        return url;
    }
}
