package cn.valnetia.zensatra.base.library.net.callback;

import cn.valnetia.zensatra.base.library.http.callback.HttpCallback;

/**
 * HttpCallback 的别名
 */
public interface ResultCallback<T> extends HttpCallback<T> {
}
