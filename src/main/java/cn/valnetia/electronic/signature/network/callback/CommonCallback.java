package cn.valnetia.electronic.signature.network.callback;

/**
 * 通用响应回调（即 CommonResponseParser）
 */
public abstract class CommonCallback extends CommonResponseParser {
}
