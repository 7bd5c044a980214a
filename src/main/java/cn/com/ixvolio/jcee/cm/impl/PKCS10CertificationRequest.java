/*
 * Wraps spongycastle's PKCS#10 request so that it can be built from an ASN.1 CertificationRequest
 * and exported as a single Base64 string.
 */
package cn.com.ixvolio.jcee.cm.impl;

import java.io.IOException;

import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.util.encoders.Base64;

/**
 * PKCS#10 证书请求
 */
public class PKCS10CertificationRequest extends org.spongycastle.pkcs.PKCS10CertificationRequest {

    public PKCS10CertificationRequest(CertificationRequest certificationRequest) {
        super(certificationRequest);
    }

    /**
     * @return DER 编码的 Base64
     */
    public String toBase64String() throws IOException {
        // getEncoded gives the DER of the whole request, and it is Base64 encoded on one line with
        // no PEM header.
        return Base64.toBase64String(getEncoded());
    }
}
