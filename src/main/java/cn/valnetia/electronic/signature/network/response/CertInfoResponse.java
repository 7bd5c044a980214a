/*
 * Response whose data is a list of CertificateInfo. Until setData is called, getData returns null
 * rather than an empty list, so callers must check before iterating.
 */
package cn.valnetia.electronic.signature.network.response;

import cn.valnetia.electronic.signature.bean.CertificateInfo;

import java.util.List;

public class CertInfoResponse
        extends BaseResponse {

    private List<CertificateInfo> data;

    public List<CertificateInfo> getData() {
        return data;
    }

    public void setData(List<CertificateInfo> data) {
        this.data = data;
    }
}
