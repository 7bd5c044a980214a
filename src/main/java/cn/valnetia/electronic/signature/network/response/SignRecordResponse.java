package cn.valnetia.electronic.signature.network.response;

/**
 * 已签署文件列表：与待签署文件列表同一结构
 */
public class SignRecordResponse extends SignatureResponse {
}
