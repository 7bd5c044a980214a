/*
 * Base callback that forwards each hook to the next spelling: onError goes to onFailure, and
 * onResponse goes through onSuccess and parse to parseNetworkResponse, where the chain ends
 * without action.
 */
package cn.valnetia.zensatra.base.library.http.callback;

import cn.valnetia.zensatra.base.library.net.callback.ResultCallback;
import okhttp3.Call;

/**
 * 回调基类。错误回调 onError 与 onFailure 是同一个钩子，成功回调 onResponse、onSuccess、parse、
 * parseNetworkResponse 也是同一个：子类覆写其中任一拼写即可。
 */
public abstract class Callback<T> implements ResultCallback<T> {

    @Override
    public void onError(Call call, Exception e, int id) {
        onFailure(call, e, id);
    }

    public void onFailure(Call call, Exception e, int id) {
    }

    /**
     * Overriding an earlier hook without calling super cuts off the later ones, so a subclass
     * should override only one spelling on each path.
     */
    @Override
    public void onResponse(T response, int id) {
        onSuccess(response, id);
    }

    public void onSuccess(T response, int id) {
        parse(response, id);
    }

    public void parse(T response, int id) {
        parseNetworkResponse(response, id);
    }

    public void parseNetworkResponse(T response, int id) {
    }
}
