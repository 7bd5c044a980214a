/*
 * Wraps an X.509 certificate and derives from it the key algorithm, key length and key-usage list
 * that the query and encryption methods read. setCertificate must be called first, because most
 * methods use the certificate or the fields it fills in. Public-key encryption goes through
 * encryptWithPublicKey, which picks SM2 or RSA with PKCS#1 padding from the stored algorithm.
 * Envelope sealing hands the certificate to an enveloped-data generator. The protected alias and
 * privateKeyAccessible fields are never assigned here.
 */
package cn.com.ixvolio.jcee.cm.impl;

import cn.com.ixvolio.jcee.codec.Base64Codec;
import cn.com.ixvolio.jcee.util.DigestUtil;
import cn.com.ixvolio.jcee.common.impl.SparkCipher;
import cn.com.ixvolio.jcee.common.impl.pkcs7.EnvelopedDataGenerator;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateStandardizedUtil;
import cn.com.ixvolio.jcee.cm.exception.KeyInaccessibleException;
import cn.com.ixvolio.jcee.cm.exception.KeyOperationException;
import cn.com.ixvolio.jcee.cm.exception.StoreException;
import cn.com.ixvolio.jcee.exception.JCEEException;

import java.math.BigInteger;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Map;

import javax.crypto.Cipher;

import org.spongycastle.asn1.ASN1Boolean;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.util.encoders.Base64;

/**
 * 证书接口实现
 */
public abstract class AbstractCertificate implements ICertificate {
    protected X509Certificate certificate;
    protected String alias;
    /**
     * Indexed like the certificate's key-usage bit array. A slot holds the KeyUsage mask constant
     * for a set bit and 0 for a clear one. The field stays null when the certificate has no
     * key-usage extension.
     */
    private int[] keyUsages;
    private String algorithm;
    private int keyLength;
    private Map<String, Object> extension;
    protected boolean privateKeyAccessible = false;

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
        this.algorithm = certificate.getPublicKey().getAlgorithm();
        // Any public-key algorithm other than exactly "RSA" is recorded as SM2 with a fixed length
        // of 256. For RSA the length is the modulus bit length, for example 2048.
        if (this.algorithm.equals("RSA")) {
            this.keyLength = ((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength();
        } else {
            this.algorithm = "SM2";
            this.keyLength = 256;
        }
        // getKeyUsage gives null when the extension is absent. buildKeyUsages then leaves
        // keyUsages untouched, and on a fresh object it stays null, so hasKeyUsage answers false.
        this.buildKeyUsages(this.certificate.getKeyUsage());
    }

    @Override
    public X509Certificate getX509Certificate() {
        return this.certificate;
    }

    @Override
    public String toBase64String() throws CertificateEncodingException {
        // Base64 of the DER encoding. The output bytes are ASCII, so turning them into a String
        // with the default charset keeps them intact.
        return new String(Base64.encode(this.certificate.getEncoded()));
    }

    @Override
    public boolean isPrivateKeyAccessible() {
        return this.privateKeyAccessible;
    }

    @Override
    public byte[] publicEncrypt(String plainText) throws JCEEException {
        // The text is converted with the platform default charset before encryption.
        return this.encryptWithPublicKey(plainText.getBytes());
    }

    @Override
    public byte[] publicEncrypt(byte[] data) throws JCEEException {
        return this.encryptWithPublicKey(data);
    }

    @Override
    public byte[] envelopeSeal(byte[] data) throws JCEEException {
        try {
            EnvelopedDataGenerator edg = new EnvelopedDataGenerator();
            return edg.envelopeSeal(data, this.certificate);
        } catch (Exception ex) {
            throw new JCEEException("数字信封封包失败，错误原因：" + ex.getMessage(), ex);
        }
    }

    @Override
    public boolean isCA(boolean checkKeyUsageFirst) {
        try {
            boolean isCa = false;
            ASN1Primitive extensionValue;
            if (checkKeyUsageFirst) {
                // With the key-usage check on, bit 5 (keyCertSign) must be set, otherwise the
                // answer is false at once. If the certificate has no key usage, getKeyUsage gives
                // null; the resulting exception is caught below and the answer is false.
                if (!this.certificate.getKeyUsage()[5]) {
                    return false;
                }
                isCa = true;
            }

            // basic constraints extension
            extensionValue = ASN1Sequence.fromByteArray(this.certificate.getExtensionValue("2.5.29.19"));
            if (extensionValue instanceof ASN1Sequence) {
                Enumeration objects = ((ASN1Sequence) extensionValue).getObjects();

                // The first BOOLEAN or OCTET STRING element decides the result. If neither
                // appears, the key-usage outcome stands.
                while (true) {
                    if (!objects.hasMoreElements()) {
                        break;
                    }

                    Object object = objects.nextElement();

                    if (object instanceof ASN1Boolean) {
                        return object.equals(ASN1Boolean.TRUE);
                    }

                    if (object instanceof DEROctetString) {
                        return this.parseCaFlag((DEROctetString) object);
                    }
                }
            } else if (extensionValue instanceof DEROctetString) {
                return this.parseCaFlag((DEROctetString) extensionValue);
            }

            // Reached only when basic constraints decided nothing. The result is then true only if
            // the key-usage check ran and passed.
            return isCa;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean isCertificateAuthority() {
        return this.isCA(true);
    }

    private boolean parseCaFlag(DEROctetString extValue) {
        final ASN1Sequence seq = ASN1Sequence.getInstance(extValue
                .getOctets());

        // In BasicConstraints the cA BOOLEAN comes first when present. Any other first element,
        // such as a path-length INTEGER, counts as not a CA. An empty sequence makes getObjectAt
        // throw, which isCA turns into false.
        return seq.getObjectAt(0).equals(ASN1Boolean.TRUE);
    }

    @Override
    public boolean hasKeyUsage(int[] keyusages) {
        // Every requested value must be present in keyUsages. Requests are KeyUsage mask
        // constants, not bit indexes: {KeyUsage.digitalSignature} matches when bit 0 was set. An
        // empty request returns true whenever keyUsages exists.
        if (this.keyUsages == null) {
            return false;
        } else {
            int length = keyusages.length;

            for (int index = 0; index < length; ++index) {
                int id = keyusages[index];
                if (!this.isKeyUsageSet(id)) {
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    public String getAlgorithm() {
        return this.algorithm;
    }

    @Override
    public int getKeyLength() {
        return this.keyLength;
    }

    private boolean isKeyUsageSet(int usage) {
        if (this.keyUsages == null) {
            return false;
        } else {
            int[] usages = this.keyUsages;
            int length = usages.length;

            for (int index = 0; index < length; ++index) {
                int u = usages[index];
                if (u == usage) {
                    return true;
                }
            }

            return false;
        }
    }

    private byte[] encryptWithPublicKey(byte[] data) throws JCEEException {
        try {
            SparkCipher cipher;
            // setCertificate stores only "RSA" or "SM2", so every non-SM2 certificate takes the
            // RSA PKCS#1 path.
            if (this.algorithm.equalsIgnoreCase("SM2")) {
                cipher = SparkCipher.getInstance("SM2");
            } else {
                cipher = SparkCipher.getInstance("RSA/None/PKCS1Padding");
            }

            cipher.init(Cipher.ENCRYPT_MODE, this.certificate.getPublicKey());
            // The data goes in as a single update, and the result is taken from doFinal.
            cipher.update(data);
            return cipher.doFinal();
        } catch (Exception ex) {
            throw new JCEEException("加密数据失败，错误原因：" + ex.getMessage(), ex);
        }
    }

    // maps the key usage bits to their bit-mask values
    private void buildKeyUsages(boolean[] flags) {
        if (flags == null) {
            return;
        }

        // The array is sized to the flag array and the nine defined bits are read one by one, so
        // the flag array needs at least nine entries. Bits that are clear leave 0 in their slot.
        this.keyUsages = new int[flags.length];
        if (flags[0]) {
            this.keyUsages[0] = KeyUsage.digitalSignature;
        }

        if (flags[1]) {
            this.keyUsages[1] = KeyUsage.nonRepudiation;
        }

        if (flags[2]) {
            this.keyUsages[2] = KeyUsage.keyEncipherment;
        }

        if (flags[3]) {
            this.keyUsages[3] = KeyUsage.dataEncipherment;
        }

        if (flags[4]) {
            this.keyUsages[4] = KeyUsage.keyAgreement;
        }

        if (flags[5]) {
            this.keyUsages[5] = KeyUsage.keyCertSign;
        }

        if (flags[6]) {
            this.keyUsages[6] = KeyUsage.cRLSign;
        }

        if (flags[7]) {
            this.keyUsages[7] = KeyUsage.encipherOnly;
        }

        if (flags[8]) {
            this.keyUsages[8] = KeyUsage.decipherOnly;
        }

    }

    @Override
    public String getCertificateName() {
        // With no certificate set the name is null. An encoding failure while building the subject
        // also yields null.
        if (this.certificate == null) {
            return null;
        } else {
            try {
                return this.extractCommonName(CertificateStandardizedUtil
                        .getSubject(this.toBase64String()));
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    @Override
    public String getSubjectDN() throws CertificateEncodingException {
        return CertificateStandardizedUtil.getSubject(this.certificate);
    }

    @Override
    public String getIssuerDN() throws CertificateEncodingException {
        return CertificateStandardizedUtil.getIssuer(this.certificate);
    }

    @Override
    public String getID() {
        return CertificateIdUtil.getId(this.certificate);
    }

    @Override
    public String getAlias() {
        return this.alias;
    }

    /**
     * Hashes the DER encoding with the named digest algorithm and returns the digest as Base64
     * text. Any failure, including an unknown algorithm name, becomes a JCEEException.
     */
    public String getFingerprint(String algorithm) throws JCEEException {
        try {
            return Base64Codec.encode(DigestUtil.digest(
                    this.certificate.getEncoded(), algorithm));
        } catch (Exception ex) {
            throw new JCEEException("failed to get fingerprint", ex);
        }
    }

    @Override
    public BigInteger getSerialNumber() {
        return this.certificate.getSerialNumber();
    }

    // takes the CN value, or the value of the last field when there is none
    private String extractCommonName(String subject) {
        // The split is on every comma, and a field matches only when it begins with "CN=". If
        // there are several CN fields, the last one wins. For example, "C=CN,O=Org,CN=Alice" gives
        // "Alice", while "C=CN,O=Org" has no CN and gives "Org".
        String[] fields = subject.split(",");
        String cn = null;
        int count = fields.length;

        String field;
        for (int index = 0; index < count; ++index) {
            field = fields[index];
            if (field.startsWith("CN=")) {
                cn = field.substring(3);
            }
        }

        if (cn == null || cn.equals("")) {
            field = fields[fields.length - 1];
            // If the last field has no '=', indexOf returns -1 and substring(0) keeps the whole
            // field.
            cn = field.substring(field.indexOf("=") + 1);
        }

        return cn;
    }

    @Override
    public Map<String, Object> getExtension() {
        // Returns the same map object that setExtension stored, or null if none was set.
        return this.extension;
    }

    public void setExtension(Map<String, Object> extension) {
        this.extension = extension;
    }

    @Override
    public byte[] pkcs1Digest(byte[] digest, String algorithm, String pin) throws KeyOperationException, StoreException, SignatureException, KeyInaccessibleException {
        return null;
    }
}
