/*
 * Minimal SM2 certificate authority for the SDK tests. issue checks a CSR's self-signature,
 * creates a fresh encryption key pair and signs a signing and an encryption certificate with the
 * class-wide CA key. It returns the encryption private key SM4-encrypted under a random key, which
 * is itself SM2-encrypted to the CSR's public key. verify checks SDK signatures with SpongyCastle
 * alone. RANDOM, CA_KEY and the serial counter are static, so every certificate in one run shares
 * one issuer key and gets an increasing serial.
 */
package cn.valnetia.spark.cm.sdk.business;

import cn.com.ixvolio.jcee.common.impl.asn1.ec.SM2Cipher;
import cn.valnetia.spark.cm.sdk.data.response.OnlineIssueResponse;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.gm.GMNamedCurves;
import org.spongycastle.asn1.gm.GMObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.asn1.x9.X9ObjectIdentifiers;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.engines.SM2Engine;
import org.spongycastle.crypto.engines.SM4Engine;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithID;
import org.spongycastle.crypto.params.ParametersWithRandom;
import org.spongycastle.crypto.signers.SM2Signer;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.BigIntegers;
import org.spongycastle.util.encoders.Base64;

/**
 * Test CA: issues an SM2 sign/encryption certificate pair for the SDK's CSR, with the encryption
 * private key enveloped (GM/T 0009 SM2EnvelopedKey) to the requested signing key.
 */
final class SdkTestCa {
    /**
     * SM2 signer ID shared by CaSigner and verify. A signature checked by verify only passes if it
     * was made with this same ID.
     */
    static final byte[] ID = "1234567812345678".getBytes();
    private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters DOMAIN = new ECDomainParameters(X9.getCurve(), X9.getG(), X9.getN());
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Created once when the class loads, and used to sign every certificate issued in the run.
     */
    private static final AsymmetricCipherKeyPair CA_KEY = generate();
    /**
     * Both certificates of one issue call draw from it, so they get consecutive numbers, such as 1
     * and 2, then 3 and 4.
     */
    private static long serial = 1;

    static AsymmetricCipherKeyPair generate() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
        return generator.generateKeyPair();
    }

    static OnlineIssueResponse issue(String csrBase64) throws Exception {
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.decode(csrBase64));
        // The CSR must verify under its own public key over the encoded CertificationRequestInfo.
        // Otherwise issuing stops with IllegalArgumentException.
        if (!verify(csr.getSubjectPublicKeyInfo().getPublicKeyData().getBytes(),
                csr.toASN1Structure().getCertificationRequestInfo().getEncoded(), csr.getSignature())) {
            throw new IllegalArgumentException("CSR signature invalid");
        }
        // Truncates to whole seconds and backs off one minute so the certificates are already
        // valid when issued. For example, 1,234,567 ms becomes 1,234,000 and then 1,174,000.
        Date notBefore = new Date(System.currentTimeMillis() / 1000 * 1000 - 60000);
        AsymmetricCipherKeyPair enc = generate();
        // Uncompressed point: a 0x04 prefix followed by 32-byte X and Y, 65 bytes in all.
        byte[] encPoint = ((ECPublicKeyParameters) enc.getPublic()).getQ().getEncoded(false);
        SubjectPublicKeyInfo encSpki = new SubjectPublicKeyInfo(new AlgorithmIdentifier(
                X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1), encPoint);

        OnlineIssueResponse response = new OnlineIssueResponse();
        response.setSignCert(certificate(csr.getSubject(), csr.getSubjectPublicKeyInfo(), notBefore, KeyUsage.digitalSignature));
        response.setEncCert(certificate(csr.getSubject(), encSpki, notBefore, KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));

        byte[] symKey = new byte[16];
        RANDOM.nextBytes(symKey);
        // Left-pads the private scalar to exactly 32 bytes so the two 16-byte SM4 block
        // encryptions below cover it.
        byte[] d = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) enc.getPrivate()).getD());
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(symKey));
        byte[] encPrivate = new byte[32];
        sm4.processBlock(d, 0, encPrivate, 0);
        sm4.processBlock(d, 16, encPrivate, 16);
        byte[] signPoint = csr.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        SM2Engine sm2 = new SM2Engine();
        // The SM4 key is encrypted to the signing public key from the CSR, so only the holder of
        // the requesting key can recover the encryption private key.
        sm2.init(true, new ParametersWithRandom(new ECPublicKeyParameters(X9.getCurve().decodePoint(signPoint), DOMAIN), RANDOM));
        byte[] c1c2c3 = sm2.processBlock(symKey, 0, symKey.length);
        // Splits the C1 ‖ C2 ‖ C3 output for the 16-byte key. Byte 0 is the point prefix, bytes
        // 1–32 are X and 33–64 are Y, then come 16 bytes of ciphertext, and the last 32 bytes are
        // the hash, 113 bytes in all. SM2Cipher takes them as X, Y, hash, ciphertext.
        SM2Cipher wrapped = new SM2Cipher(new BigInteger(1, Arrays.copyOfRange(c1c2c3, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(c1c2c3, 33, 65)),
                Arrays.copyOfRange(c1c2c3, c1c2c3.length - 32, c1c2c3.length),
                Arrays.copyOfRange(c1c2c3, 65, c1c2c3.length - 32));
        // Packs the algorithm identifier, wrapped SM4 key, encryption public point and encrypted
        // private key, in that order, into the DER sequence returned as encKey.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.104")));
        v.add(wrapped);
        v.add(new DERBitString(encPoint));
        v.add(new DERBitString(encPrivate));
        response.setEncKey(Base64.toBase64String(new DERSequence(v).getEncoded()));
        return response;
    }

    private static String certificate(X500Name subject, SubjectPublicKeyInfo spki, Date notBefore, int usage) throws Exception {
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name("CN=SDK Test CA,O=Test"),
                BigInteger.valueOf(serial++), notBefore, new Date(notBefore.getTime() + 365L * 86400000L), subject, spki);
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        // Uses a new CaSigner per certificate, because its buffer is never reset and would
        // otherwise accumulate earlier to-be-signed bytes.
        return Base64.toBase64String(builder.build(new CaSigner()).getEncoded());
    }

    /**
     * SM2 verification of a DER (r, s) signature, independent of the SDK.
     */
    static boolean verify(String certBase64, byte[] data, String signatureBase64) throws Exception {
        return verify(new org.spongycastle.cert.X509CertificateHolder(Base64.decode(certBase64))
                .getSubjectPublicKeyInfo().getPublicKeyData().getBytes(), data, Base64.decode(signatureBase64));
    }

    private static boolean verify(byte[] point, byte[] data, byte[] signature) {
        // Expects the signature as a DER SEQUENCE of r then s. SM2Signer hashes the data with the
        // ID-derived Z value itself, so data is the raw message.
        ASN1Sequence rs = ASN1Sequence.getInstance(signature);
        SM2Signer signer = new SM2Signer();
        signer.init(false, new ParametersWithID(new ECPublicKeyParameters(X9.getCurve().decodePoint(point), DOMAIN), ID));
        return signer.verifySignature(data, ASN1Integer.getInstance(rs.getObjectAt(0)).getValue(),
                ASN1Integer.getInstance(rs.getObjectAt(1)).getValue());
    }

    private static final class CaSigner implements ContentSigner {
        /**
         * Collects the to-be-signed bytes that the certificate builder writes through
         * getOutputStream. getSignature signs whatever the buffer holds.
         */
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
        }

        @Override
        public OutputStream getOutputStream() {
            return buffer;
        }

        @Override
        public byte[] getSignature() {
            SM2Signer signer = new SM2Signer();
            signer.init(true, new ParametersWithID(new ParametersWithRandom(CA_KEY.getPrivate(), RANDOM), ID));
            BigInteger[] rs = signer.generateSignature(buffer.toByteArray());
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(rs[0]));
            v.add(new ASN1Integer(rs[1]));
            try {
                return new DERSequence(v).getEncoded();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
