/*
 * Builds PKCS#10 certification requests for RSA or SM2 keys. Each path builds a
 * CertificationRequestInfo from the subject name, a SubjectPublicKeyInfo and optional
 * extension-request attributes, then signs its DER encoding. The info, a signature algorithm
 * identifier and the signature bit string are then wrapped into a CertificationRequest. RSA keys
 * keep their own encoded key info and are signed with SHA1WITHRSA. Other keys are re-wrapped as
 * SM2BCPublicKey under the SM2 key algorithm and signed with ECDSASM2withSM3 through
 * SparkSignature, which also receives the public key. The signature can come from a private key or
 * from a caller's ContentSigner, and most failures become SecurityException.
 */
package cn.com.ixvolio.jcee.common.impl.pkcs10;

import cn.com.ixvolio.jcee.common.impl.SparkSignature;
import cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;

import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.List;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.pkcs.Attribute;
import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.asn1.pkcs.CertificationRequestInfo;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

public class PKCS10CertificateRequestBuilder {

    /**
     * Only the EC point Q is taken from the key and re-wrapped as an SM2 key; attributes are null,
     * so this info carries no extension request.
     */
    public static CertificationRequestInfo buildCertificationRequestInfo(X500Name x500Name, BCECPublicKey publicKey){

        SM2BCPublicKey sm2BCPublicKey = new SM2BCPublicKey(publicKey.getQ());

        SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo(SparkAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM, sm2BCPublicKey.getEncoded());

        return new CertificationRequestInfo(x500Name, subjectPublicKeyInfo, null);
    }

    /**
     * Uses the same public key both to build the info and to drive the SM2 signer, so the two stay
     * consistent.
     */
    public static PKCS10CertificationRequest buildPKCS10CertificationRequest(X500Name x500Name, BCECPublicKey publicKey, ECPrivateKey privateKey) throws SignatureException, InvalidKeyException {

        CertificationRequestInfo certificationRequestInfo = buildCertificationRequestInfo(x500Name, publicKey);

        CertificationRequest certificationRequest = buildCertificationRequest(certificationRequestInfo, publicKey, privateKey);

        return new PKCS10CertificationRequest(certificationRequest);
    }

    /**
     * Signs an already built info; publicKey goes only to the signer, and the key inside
     * requestInfo is not rebuilt from it.
     */
    public static CertificationRequest buildCertificationRequest(CertificationRequestInfo requestInfo, ECPublicKey publicKey, ECPrivateKey privateKey) throws InvalidKeyException, SignatureException {

        try {
            SparkSignature sparkSignature = SparkSignature.getInstance("ECDSASM2withSM3");

            sparkSignature.initSign(privateKey);

            sparkSignature.update(requestInfo.getEncoded());

            SM2BCPublicKey sm2BCPublicKey = new SM2BCPublicKey(publicKey.getQ());

            byte[] signature = sparkSignature.sign(sm2BCPublicKey);

            return new CertificationRequest(requestInfo, SparkAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM, new DERBitString(signature));
        } catch (Exception e) {
            // The stack trace is printed here, and the SecurityException carries only the message,
            // not the cause.
            e.printStackTrace();
            throw new SecurityException("failed to build certification request. "+e.getMessage());
        }
    }

    /**
     * Passes a null extension list, which buildExtension turns into null attributes.
     */
    public static CertificationRequest buildCertificationRequest(X500Name x500Name, PublicKey publicKey, PrivateKey privateKey) throws InvalidKeyException, SignatureException {

        return buildCertificationRequest(x500Name, null, publicKey, privateKey);
    }

    /**
     * The signature algorithm identifier written into the request is chosen from the key's
     * algorithm alone, not read from the signer.
     */
    public static CertificationRequest buildCertificationRequest(X500Name x500Name, List<Extension> extensionList, PublicKey publicKey, ContentSigner signer){

        ASN1Set attributes = buildExtension(extensionList);

        try {
            CertificationRequest certificationRequest;
            // The key algorithm is compared case-insensitively with "RSA"; any other value takes
            // the SM2 path.
            if(publicKey.getAlgorithm().equalsIgnoreCase("RSA")){

                SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
                CertificationRequestInfo requestInfo = new CertificationRequestInfo(x500Name, subjectPublicKeyInfo, attributes);

                // The bytes written to the signer's stream are exactly the DER info, and
                // getSignature is called only after that write so the signature covers them.
                OutputStream outputStream = signer.getOutputStream();
                outputStream.write(requestInfo.getEncoded());
                byte[] signature = signer.getSignature();

                certificationRequest = new CertificationRequest(requestInfo, new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.5"), DERNull.INSTANCE), new DERBitString(signature));

            }else {

                // An existing SM2BCPublicKey is used as it is. Any other key must be a
                // BCECPublicKey, or the cast fails and surfaces as SecurityException.
                SM2BCPublicKey sm2BCPublicKey = publicKey instanceof SM2BCPublicKey ? (SM2BCPublicKey) publicKey : new SM2BCPublicKey(((BCECPublicKey)publicKey).getQ());

                SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo(SparkAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM, sm2BCPublicKey.getEncoded());
                CertificationRequestInfo requestInfo = new CertificationRequestInfo(x500Name, subjectPublicKeyInfo, attributes);

                OutputStream outputStream = signer.getOutputStream();
                outputStream.write(requestInfo.getEncoded());
                byte[] signature = signer.getSignature();

                certificationRequest = new CertificationRequest(requestInfo, SparkAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM, new DERBitString(signature));

            }

            return certificationRequest;
        } catch (Exception e) {
            // SecurityException is unchecked, so this method declares no checked exceptions and
            // callers get only the cause's message.
            throw new SecurityException("failed to build certification request. "+e.getMessage());
        }
    }

    /**
     * Returns null for a null or empty list. Otherwise it returns a set with one pkcs-9
     * extensionRequest attribute whose value set holds the extensions directly. For example, two
     * extensions give one attribute with two values, ordered by DER encoding rather than list
     * order.
     */
    private static ASN1Set buildExtension(List<Extension> extensionList) {
        ASN1Set attributes = null;
        if(extensionList!=null&&extensionList.size()>0){
            Extension[] extensions = new Extension[extensionList.size()];
            extensionList.toArray(extensions);
            Attribute attribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extensions));

            ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
            asn1EncodableVector.add(attribute);

            attributes = new DERSet(asn1EncodableVector);
        }
        return attributes;
    }

    public static CertificationRequest buildCertificationRequest(X500Name x500Name, List<Extension> extensionList, PublicKey publicKey, PrivateKey privateKey) throws InvalidKeyException, SignatureException {

        ASN1Set attributes = buildExtension(extensionList);
        try {
            CertificationRequest certificationRequest;
            if(publicKey.getAlgorithm().equalsIgnoreCase("RSA")){

                SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
                CertificationRequestInfo requestInfo = new CertificationRequestInfo(x500Name, subjectPublicKeyInfo, attributes);
                // The identifier written below has to name this same algorithm; changing one
                // without the other produces a request whose declared algorithm does not match its
                // signature.
                Signature signature = Signature.getInstance("SHA1WITHRSA");
                signature.initSign(privateKey);
                signature.update(requestInfo.getEncoded());
                byte[] sign = signature.sign();

                certificationRequest = new CertificationRequest(requestInfo, new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.5"), DERNull.INSTANCE), new DERBitString(sign));

            }else {

                // Unlike the ContentSigner variant, there is no SM2BCPublicKey shortcut: the key
                // is always cast to BCECPublicKey and its point re-wrapped.
                SM2BCPublicKey sm2BCPublicKey = new SM2BCPublicKey(((BCECPublicKey)publicKey).getQ());
                SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo(SparkAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM, sm2BCPublicKey.getEncoded());
                CertificationRequestInfo requestInfo = new CertificationRequestInfo(x500Name, subjectPublicKeyInfo, attributes);

                // The public key is passed to sign so the signer can combine it with the info
                // bytes given to update.
                SparkSignature sparkSignature = SparkSignature.getInstance("ECDSASM2withSM3");
                sparkSignature.initSign(privateKey);
                sparkSignature.update(requestInfo.getEncoded());
                byte[] signature = sparkSignature.sign(sm2BCPublicKey);

                certificationRequest = new CertificationRequest(requestInfo, SparkAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM, new DERBitString(signature));
            }
            return certificationRequest;
        } catch (Exception e) {
            // The cause is not chained; only its message survives in the thrown exception.
            throw new SecurityException("failed to build certification request. "+e.getMessage());
        }
    }


    /**
     * Builds without extensions and wraps the result in the PKCS10CertificationRequest holder.
     */
    public static PKCS10CertificationRequest buildPKCS10CertificationRequest(X500Name x500Name, PublicKey publicKey, PrivateKey privateKey) throws InvalidKeyException, SignatureException {

        CertificationRequest certificationRequest = buildCertificationRequest(x500Name, publicKey, privateKey);
        return new PKCS10CertificationRequest(certificationRequest);
    }
}
