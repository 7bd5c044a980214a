/*
 * Adds nothing to BaseResponse, for replies that carry no data.
 */
package cn.valnetia.electronic.signature.network.response;

public class CommonResponse
        extends BaseResponse {
}
