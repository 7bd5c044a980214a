package cn.valnetia.electronic.signature.network.callback;

/**
 * 请求结果回调（即 CommonResponseParser）
 */
public abstract class RequestCallback extends CommonResponseParser {
}
