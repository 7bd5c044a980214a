/*
 * Adds nothing; its private constructor leaves only the inherited static getInstance, which
 * returns the shared HttpManager.
 */
package cn.valnetia.zensatra.base.library.http;

/**
 * HttpManager 的别名：同一个客户端，同一组请求与 tag。
 */
public class HttpUtils extends HttpManager {

    private HttpUtils() {
    }
}
