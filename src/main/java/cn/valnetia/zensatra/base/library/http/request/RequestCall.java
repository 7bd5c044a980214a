/*
 * Sends one OkHttp Request asynchronously, using a Call obtained from HttpManager; enqueue only
 * forwards to execute. On OkHttp's callback thread, the code first checks the response for
 * cancellation and for a status outside 200-299. If neither applies, it hands the response to the
 * callback's convert, and it closes the response in every case. Each outcome, whether a result or
 * an exception, goes through deliver. deliver posts to the main thread, calls manager.finished,
 * and then drops the outcome if the call has been cancelled.
 */
package cn.valnetia.zensatra.base.library.http.request;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import cn.valnetia.zensatra.base.library.http.HttpManager;
import cn.valnetia.zensatra.base.library.http.callback.HttpCallback;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 构建好的请求。execute 与 enqueue 都异步发出，结果在主线程回调；已取消的请求不再回调。
 */
public class RequestCall {
    private final Request request;
    /**
     * Fixed at 0, so every callback from this class receives id 0.
     */
    private final int id = 0;

    public RequestCall(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }

    public void enqueue(HttpCallback callback) {
        execute(callback);
    }

    @SuppressWarnings("unchecked")
    public void execute(final HttpCallback callback) {
        final HttpManager manager = HttpManager.getInstance();
        final Call call = manager.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliver(manager, call, callback, null, e);
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    if (call.isCanceled()) {
                        deliver(manager, call, callback, null, new IOException("Canceled"));
                    } else if (!response.isSuccessful()) {
                        // A 404, for example, becomes an IOException ending in "is : 404", and
                        // convert is not called.
                        deliver(manager, call, callback, null,
                                new IOException("request failed, response's code is : " + response.code()));
                    } else {
                        deliver(manager, call, callback, callback.convert(response, id), null);
                    }
                } catch (Exception e) {
                    deliver(manager, call, callback, null, e);
                } finally {
                    // Closing in finally frees the response on every branch, including after
                    // convert has read the body.
                    response.close();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void deliver(final HttpManager manager, final Call call, final HttpCallback callback,
                         final Object result, final Exception error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                manager.finished(call);
                // Rechecked at delivery time, so a call cancelled while the post was queued still
                // reaches manager.finished but never the callback.
                if (call.isCanceled()) {
                    return;
                }
                if (error != null) {
                    callback.onError(call, error, id);
                } else {
                    callback.onResponse(result, id);
                }
            }
        });
    }
}
