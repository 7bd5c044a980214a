/*
 * Runs the certificate store's SM2 and RSA operations end to end against one store in a fresh
 * temporary file. issue creates an SM2 key through a certification request, self-signs a
 * certificate for it with that same stored key, and imports it; the static fields hand that entry,
 * the parsed request and its public key to every test. Results are checked with spongycastle's
 * verifiers and the library's own signature and PKCS#7 classes. Several tests add more keys to the
 * shared store, so no test may assume the store holds only the first entry.
 */
package cn.com.ixvolio.jcee.cm.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.ixvolio.jcee.cm.exception.KeyInaccessibleException;
import cn.com.ixvolio.jcee.cm.exception.KeyOperationException;
import cn.com.ixvolio.jcee.cm.exception.StoreException;
import cn.com.ixvolio.jcee.codec.Base64Codec;
import cn.com.ixvolio.jcee.common.impl.SparkSignature;
import cn.com.ixvolio.jcee.common.impl.asn1.ec.SM2Signature;
import cn.com.ixvolio.jcee.common.impl.ecc.cipher.SM4SymmetricCipher;
import cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier;
import cn.com.ixvolio.jcee.common.impl.key.ECDomainParametersHelper;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;
import cn.com.ixvolio.jcee.common.impl.pkcs7.PKCS7Signature;
import cn.com.ixvolio.jcee.common.impl.security.ECKeyPairGenerator;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;
import cn.com.ixvolio.jcee.common.impl.utils.PrivateKeyBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.ParametersWithID;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.crypto.signers.SM2Signer;
import org.spongycastle.crypto.util.PublicKeyFactory;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.util.BigIntegers;

/**
 * The software store's SM2 jobs: CSR, issued certificate import, sign, encrypt, envelope, PKCS#7.
 */
public class JceeStoreCryptoTest {
    /**
     * Protects every key the tests create, and is also what the custom signer signs with.
     */
    private static final String PIN = "123456";
    private static final byte[] MSG = "hello sm2".getBytes();
    private static JceeCertificateStore store;
    private static ICertificate cert;
    private static SM2BCPublicKey publicKey;
    private static org.spongycastle.pkcs.PKCS10CertificationRequest parsed;

    /**
     * Runs once before all tests; if it fails, every test in the class fails with it.
     */
    @BeforeClass
    public static void issue() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        // The temp file only reserves a unique name; it is deleted so the store starts at a path
        // where no file exists.
        File file = File.createTempFile("certificate", ".store");
        file.delete();
        store = JceeCertificateStore.getInstance(file.getPath());
        store.open();
        PKCS10CertificationRequest csr = store.createSM2PKCS10("CN=Alice,O=Valnetia", PIN, "alice");
        // The request is decoded from its Base64 text, so the tests check the encoded form rather
        // than the object the store returned.
        parsed = new org.spongycastle.pkcs.PKCS10CertificationRequest(Base64Codec.decode(csr.toBase64String()));
        publicKey = new SM2BCPublicKey(parsed.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        // a self-signed certificate for the new key, signed through the store's key like a CA would
        ContentSigner signer = signer(keyHolder(csr));
        X500Name name = parsed.getSubject();
        // Issuer and subject are the same name, and the certificate is signed with the key it
        // certifies; validity runs one day, 86400000 ms, from now.
        byte[] der = new X509v3CertificateBuilder(name, BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                name, parsed.getSubjectPublicKeyInfo()).build(signer).getEncoded();
        X509Certificate x509 = CertificateConverter.fromBinary(der);
        store.importCertificateAndPrivateKey(x509, "alice", null, new Date());
        cert = store.getCertificate(CertificateIdUtil.computeId(x509));
        // Every test depends on this entry having status 1 and a usable private key.
        assertTrue(cert.getStatus() == 1 && cert.isPrivateKeyAccessible());
    }

    private static ICertificate keyHolder(PKCS10CertificationRequest csr) throws Exception {
        // The lookup relies on the store filing the entry made for a request under the id of that
        // request's public key point.
        byte[] point = csr.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        return store.getCertificate(CertificateIdUtil.computeId(new SM2BCPublicKey(point)));
    }

    /** signs like the device signer does: the whole buffer through the certificate's pkcs1 */
    private static ContentSigner signer(final ICertificate holder) {
        // Collects everything the certificate builder writes and signs the whole buffer in one
        // pkcs1 call with PIN. The buffer is never cleared, so each signer serves one signature.
        // Checked failures are rethrown unchecked because getSignature cannot declare them.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        return new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return IPrivateKey.SM3WITHSM2;
            }
            public OutputStream getOutputStream() {
                return buffer;
            }
            public byte[] getSignature() {
                try {
                    return holder.pkcs1(buffer.toByteArray(), PIN);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    private static boolean verify(SM2BCPublicKey key, byte[] data, byte[] signature) throws Exception {
        SparkSignature sig = SparkSignature.getInstance("ECDSASM2withSM3");
        sig.initVerify(key);
        sig.update(data);
        return sig.verify(signature);
    }

    @Test
    public void sm2Pkcs10VerifiesAfterToBase64String() throws Exception {
        // The encoded request info is exactly what the request signature covers; flipping the low
        // bit of its last byte must make verification fail.
        byte[] info = parsed.toASN1Structure().getCertificationRequestInfo().getEncoded();
        assertTrue(verify(publicKey, info, parsed.getSignature()));
        info[info.length - 1] ^= 1;
        assertFalse(verify(publicKey, info, parsed.getSignature()));
    }

    @Test
    public void sm2SignatureVerifiesWithDefaultUserIdAndFailsOnChangedMessage() throws Exception {
        byte[] signature = cert.pkcs1(MSG, PIN);
        assertTrue(verify((SM2BCPublicKey) cert.getX509Certificate().getPublicKey(), MSG, signature));
        // Checks with the request's public key, the same key as the certificate's, so only the
        // changed message can cause the failure.
        assertFalse(verify(publicKey, "hello sm3".getBytes(), signature));
        // the library's SM2 verifier with the standard default user ID accepts it too
        SM2Signer reference = new SM2Signer();
        reference.init(false, new ParametersWithID(new ECPublicKeyParameters(publicKey.getQ(),
                ECDomainParametersHelper.getECDomainParameters()), "1234567812345678".getBytes()));
        // The reference verifier takes r and s separately, so the DER signature is split first.
        SM2Signature rs = SM2Signature.getInstance(signature);
        assertTrue(reference.verifySignature(MSG, rs.getR(), rs.getS()));
    }

    @Test
    public void wrongPinDoesNotOpenThePbes2Key() throws Exception {
        assertTrue(cert.verifyPin(PIN));
        // A wrong PIN is refused both by the check and by an actual signing, which raises
        // KeyOperationException.
        assertFalse(cert.verifyPin("654321"));
        try {
            cert.pkcs1(MSG, "654321");
            fail();
        } catch (KeyOperationException expected) {
        }
    }

    @Test
    public void sm2EncryptionRoundTripsAndAnotherKeyCannotDecrypt() throws Exception {
        byte[] cipher = cert.publicEncrypt(MSG);
        assertArrayEquals(MSG, cert.privateDecrypt(cipher, PIN));
        // A second entry with its own SM2 key and the same PIN must still fail to decrypt, with
        // StoreException.
        ICertificate bob = keyHolder(store.createSM2PKCS10("CN=Bob", PIN, "bob"));
        try {
            bob.privateDecrypt(cipher, PIN);
            fail();
        } catch (StoreException expected) {
        }
    }

    @Test
    public void envelopedSm2KeyBlobUnwrapsWithTheSigningKey() throws Exception {
        AsymmetricCipherKeyPair pair = ECKeyPairGenerator.generateKeyPair();
        BigInteger d = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
        byte[] point = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
        // 16 bytes, the SM4 key size.
        byte[] sm4Key = "0123456789abcdef".getBytes();
        SM4SymmetricCipher sm4 = SM4SymmetricCipher.getInstance("ECB");
        sm4.init(1, sm4Key);
        // The private scalar is padded to 32 bytes so leading zero bytes survive; 32 bytes fill
        // exactly two 16-byte SM4 blocks.
        sm4.update(BigIntegers.asUnsignedByteArray(32, d));
        // The sequence holds, in order: an algorithm identifier, the SM4 key encrypted to the test
        // entry's public key, the new key's uncompressed public point, and the encrypted scalar.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.104")));
        v.add(ASN1Primitive.fromByteArray(cert.publicEncrypt(sm4Key)));
        v.add(new DERBitString(point));
        v.add(new DERBitString(sm4.doFinal()));
        byte[] pkcs8 = cert.getPrivateKey().decryptEnvelopedPrivateKey("SM2", new DERSequence(v).getEncoded(), PIN);
        // The unwrapped PKCS#8 key must carry the same scalar that was sealed.
        assertEquals(d, PrivateKeyBuilder.buildSparkECPrivateKey(pkcs8).getECPrivateKey().getD());
    }

    @Test
    public void envelopeSealedToSm2CertificateOpensWithItsKey() throws Exception {
        byte[] envelope = cert.envelopeSeal(MSG);
        assertArrayEquals(MSG, cert.envelopeOpen(envelope, PIN));
    }

    @Test
    public void pkcs7AttachedAndDetachedVerify() throws Exception {
        PKCS7Signature attached = new PKCS7Signature();
        // The test expects the false flag to embed the message, which verify then returns as the
        // primary content.
        attached.verify(Base64Codec.encode(cert.pkcs7(MSG, false, PIN)));
        assertArrayEquals(MSG, attached.getPrimaryContent());

        PKCS7Signature generator = new PKCS7Signature();
        generator.addSigner(cert.getX509Certificate());
        generator.update(MSG);
        // This signature comes through the custom signer, that is, the entry's pkcs1. True makes
        // it detached, so each verifier must be given the message with update before verify.
        String detached = Base64Codec.encode(generator.pkcs7Sign(signer(cert), true).getEncoded());
        PKCS7Signature same = new PKCS7Signature();
        same.update(MSG);
        assertTrue(same.verify(detached, true));
        PKCS7Signature changed = new PKCS7Signature();
        changed.update("hello sm3".getBytes());
        assertFalse(changed.verify(detached, true));
    }

    @Test
    public void exportedPrivateKeysDecryptAndIdsWithoutAKeyAreSkipped() throws Exception {
        // The second id has no entry; the export must still succeed and contain the real entry.
        String exported = store.exportPrivateKeys(new String[]{cert.getID(), "no such id"});
        Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec("EXPORT-KEY-PLACEHOLDER-0".getBytes(), "DESede"),
                new IvParameterSpec("17685F2F".getBytes()));
        // NoPadding leaves every decrypted byte in place; trim removes characters at or below a
        // space at both ends before the JSON shape is checked.
        String json = new String(des.doFinal(Base64Codec.decode(exported))).trim();
        assertTrue(json.startsWith("[{") && json.endsWith("}]") && json.contains(cert.getID()));
    }

    @Test
    public void entriesLackingAKeyOrACertificateRefuseWhatNeedsThem() throws Exception {
        AsymmetricCipherKeyPair pair = ECKeyPairGenerator.generateKeyPair();
        // A fresh key whose private half is never given to the store.
        SubjectPublicKeyInfo daveKey = new SubjectPublicKeyInfo(SparkAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM,
                ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false));
        X509Certificate dave = CertificateConverter.fromBinary(new X509v3CertificateBuilder(parsed.getSubject(), BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=Dave"), daveKey)
                .build(signer(cert)).getEncoded());
        // Only the certificate is imported, issued under the test entry's name and signed by its
        // key, so the store holds no private key for it.
        store.importCertificate(dave);
        try {
            store.getCertificate(dave).privateEncrypt(MSG, PIN, "SM2");
            fail();
        } catch (KeyInaccessibleException expected) {
        }
        try {
            // An entry made only from a request has no certificate, so recreating its request is
            // refused.
            keyHolder(store.createSM2PKCS10("CN=Carol", PIN, "carol")).recreatePKCS10(null, PIN);
            fail();
        } catch (IllegalStateException expected) {
        }
        // a root without an authority key identifier has no issuer to find
        assertNull(store.getIssuerCertificate(cert.getX509Certificate()));
    }

    @Test
    public void verificationInProgressIsNotDisturbedByASigning() throws Exception {
        byte[] signature = cert.pkcs1(MSG, PIN);
        // The verifier is fed the message before another signing runs on the same entry, and must
        // still accept the first signature afterwards.
        SparkSignature verifier = SparkSignature.getInstance("ECDSASM2withSM3");
        verifier.initVerify(publicKey);
        verifier.update(MSG);
        cert.pkcs1("hello sm3".getBytes(), PIN);
        assertTrue(verifier.verify(signature));
    }

    @Test
    public void rsaRequestGetsA2048BitKeyByDefault() throws Exception {
        PKCS10CertificationRequest csr = store.createPKCS10("CN=Erin", PIN, "erin");
        // createPKCS10 without a key size must produce an RSA key with a 2048-bit modulus.
        assertEquals(2048, ((RSAKeyParameters) PublicKeyFactory.createKey(csr.getSubjectPublicKeyInfo())).getModulus().bitLength());
    }
}
