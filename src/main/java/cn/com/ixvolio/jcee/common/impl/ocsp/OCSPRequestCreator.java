/*
 * Builds an OCSP request for one certificate using only that certificate, with no issuer
 * certificate needed. The CertID is built from a SHA1 hash of the issuer's encoded name, the
 * certificate's authority key identifier used as the issuer key hash, and its serial number. The
 * string overload parses the certificate first and then delegates to the certificate overload.
 */
package cn.com.ixvolio.jcee.common.impl.ocsp;

import cn.com.ixvolio.jcee.util.DigestUtil;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateBuilder;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateExtensionUtil;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.ocsp.CertID;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.cert.ocsp.CertificateID;
import org.spongycastle.cert.ocsp.OCSPException;
import org.spongycastle.cert.ocsp.OCSPReq;
import org.spongycastle.cert.ocsp.OCSPReqBuilder;

public class OCSPRequestCreator {

    /**
     * Parsing failures from CertificateBuilder pass through as CertificateException; only failures
     * after parsing are wrapped as OCSPException.
     */
    public static OCSPReq buildOCSPRequest(String cert) throws OCSPException, CertificateException {

        X509Certificate certificate = CertificateBuilder.buildCertificate(cert);

        return buildOCSPRequest(certificate);
    }

    public static OCSPReq buildOCSPRequest(X509Certificate certificate) throws OCSPException {

        try {

            // Hash algorithm declared for both CertID hashes; it has to agree with the "SHA1"
            // digest applied to the issuer name below, or a responder will not match the entry.
            AlgorithmIdentifier certificateIssuerHashingAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.14.3.2.26"));

            // The issuer is parsed into an X500Name so that its DER encoding, not a string form,
            // is what gets hashed.
            X500Name x500Name = X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded());

            byte[] certificateIssuerName = DigestUtil.digest(x500Name.getEncoded(), "SHA1");

            // The issuer key hash is taken from the authority key identifier extension rather than
            // computed from the issuer's public key; behaviour when the extension is absent
            // depends on CertificateExtensionUtil.
            byte[] certificateIssuerKeyHash = CertificateExtensionUtil.getAuthorityKeyIdentifier(certificate);

            CertID id = new CertID(certificateIssuerHashingAlgorithm, new DEROctetString(certificateIssuerName), new DEROctetString(certificateIssuerKeyHash), new ASN1Integer(new BigInteger(certificate.getSerialNumber().toByteArray())));

            CertificateID certificateId = new CertificateID(id);

            // The requestor name is the certificate's own subject, and build() is called without a
            // signer, so the request is unsigned.
            X500Name requestorName = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());

            OCSPReqBuilder ocspReqBuilder = new OCSPReqBuilder();

            ocspReqBuilder.addRequest(certificateId);

            ocspReqBuilder.setRequestorName(requestorName);

            return ocspReqBuilder.build();
        }catch (Exception ex){
            throw new OCSPException("failed to build ocsp request", ex);
        }
    }
}
