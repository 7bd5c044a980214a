/*
 * Each method carries an int id, and the Object that convert returns is what onResponse later
 * receives as T.
 */
package cn.valnetia.zensatra.base.library.http.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 请求回调：在工作线程把响应转换为结果，在主线程收到结果或错误。
 */
public interface HttpCallback<T> {

    Object convert(Response response, int id) throws Exception;

    void onError(Call call, Exception e, int id);

    void onResponse(T response, int id);
}
