/*
 * Declares nothing beyond HttpManager; the private constructor prevents creating instances
 * elsewhere.
 */
package cn.valnetia.zensatra.base.library.network;

import cn.valnetia.zensatra.base.library.http.HttpManager;

/**
 * HttpManager 的别名：同一个客户端，同一组请求与 tag。
 */
public class RequestCanceller extends HttpManager {

    private RequestCanceller() {
    }
}
