package cn.valnetia.electronic.signature.network.callback;

/**
 * 证书延期回调（即 CertIssueCallback）
 */
public abstract class PostponeCallback extends CertIssueCallback {
}
