/*
 * Reads a PKCS#12 (PFX) byte array by hand with SpongyCastle's ASN.1 and PKCS#12 classes, without
 * going through KeyStore. loadKeyStore first checks the MAC with the password, then handles each
 * ContentInfo: encrypted content is read as certificate bags, and plain data content is read as
 * one encrypted private-key bag. That is the layout SM2PfxBuilder writes. The results are kept in
 * fields for the getters to return, and certificateList only grows, so loading twice into one
 * instance adds the certificates of both files.
 */
package cn.com.ixvolio.jcee.common.impl.pkcs12;

import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;
import cn.com.ixvolio.jcee.common.impl.utils.PrivateKeyBuilder;
import cn.com.ixvolio.jcee.common.impl.x509.SM2X509Certificate;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.pkcs.ContentInfo;
import org.spongycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.pkcs.Pfx;
import org.spongycastle.asn1.pkcs.SafeBag;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.operator.InputDecryptorProvider;
import org.spongycastle.operator.bc.BcDefaultDigestProvider;
import org.spongycastle.pkcs.PKCS12PfxPdu;
import org.spongycastle.pkcs.PKCS12SafeBag;
import org.spongycastle.pkcs.PKCS12SafeBagFactory;
import org.spongycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.spongycastle.pkcs.PKCSException;
import org.spongycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.spongycastle.pkcs.bc.BcPKCS12PBEInputDecryptorProviderBuilder;

public class SM2Pfx {

    /**
     * 用户证书
     */
    private X509Certificate x509Certificate;

    /**
     * 用户私钥
     */
    private ECPrivateKey privateKey;

    /**
     * 算法标准
     */
    private String algorithm = "SM2";

    /**
     * 证书链
     */
    private List<X509Certificate> certificateList = new ArrayList<>();

    /**
     * 加载证书文件
     */
    public void loadKeyStore(byte[] data, char[] pfxPassword) throws KeyStoreException {
        // Parsing happens before the try block, so malformed input escapes as whatever the parser
        // throws instead of KeyStoreException.
        Pfx pfx = Pfx.getInstance(data);
        PKCS12PfxPdu pfxPdu = new PKCS12PfxPdu(pfx);
        BcPKCS12MacCalculatorBuilderProvider macCalculatorBuilderProvider = new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE);
        try {
            // A wrong password makes the MAC check fail. That case becomes the "invalid password!"
            // exception, which the catch below then wraps.
            if (pfxPdu.isMacValid(macCalculatorBuilderProvider, pfxPassword)) {
                ContentInfo[] contentInfos = pfxPdu.getContentInfos();
                // The same password serves for the MAC and for decrypting both the certificate
                // content and the key.
                InputDecryptorProvider inputDecryptorProvider = new BcPKCS12PBEInputDecryptorProviderBuilder().build(pfxPassword);
                for (ContentInfo contentInfo : contentInfos) {
                    ASN1ObjectIdentifier objectIdentifier = contentInfo.getContentType();

                    if (objectIdentifier.equals(PKCSObjectIdentifiers.encryptedData)) {
                        // If there are several encrypted contents, the field keeps the result of
                        // the last one, while certificateList collects the certificates from all
                        // of them.
                        x509Certificate = parseCertificate(contentInfo, inputDecryptorProvider);
                    } else if (objectIdentifier.equals(PKCSObjectIdentifiers.data)) {
                        privateKey = parsePrivateKey(contentInfo, inputDecryptorProvider);
                    }
                }
            } else
                throw new Exception("invalid password!");
        } catch (Exception e) {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new KeyStoreException("fail to load key store, cause:" + e.getMessage());
        }
    }

    /**
     * The returned list is the internal one, so a caller's changes affect this object.
     */
    public List<X509Certificate> getCertificateList() {
        return certificateList;
    }

    public ECPrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    private X509Certificate parseCertificate(ContentInfo contentInfo, InputDecryptorProvider inputDecryptorProvider)
            throws PKCSException, IOException, CertificateException {
        // The factory decrypts the encrypted content with the password-based decryptor and splits
        // it into bags.
        PKCS12SafeBagFactory safeBagFactory = new PKCS12SafeBagFactory(contentInfo, inputDecryptorProvider);
        PKCS12SafeBag[] pkcs12CertBagArray = safeBagFactory.getSafeBags();
        X509Certificate result = null;
        // Every certificate bag is added to certificateList, and result keeps the last one, or
        // null when no bag is a certificate bag.
        for (PKCS12SafeBag pkcs12SafeBag : pkcs12CertBagArray) {
            if (pkcs12SafeBag.getType().equals(PKCSObjectIdentifiers.certBag)) {
                result = CertificateConverter.fromBinary(((X509CertificateHolder) pkcs12SafeBag.getBagValue()).getEncoded());
                this.certificateList.add(result);
            }
        }
        return result;
    }

    private ECPrivateKey parsePrivateKey(ContentInfo contentInfo, InputDecryptorProvider inputDecryptorProvider)
            throws PKCSException, IOException, InvalidKeyException {
        // A plain data ContentInfo holds an OCTET STRING whose octets encode a SEQUENCE of
        // SafeBags; only the first bag is read, and it must be a PKCS#8 encrypted key bag.
        ASN1Sequence seq = ASN1Sequence.getInstance(((ASN1OctetString) contentInfo.getContent()).getOctets());
        SafeBag safeBag = SafeBag.getInstance(seq.getObjectAt(0));
        EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = EncryptedPrivateKeyInfo.getInstance(safeBag.getBagValue());
        // The key is decrypted to a PKCS#8 PrivateKeyInfo and re-encoded. Those bytes then go to
        // PrivateKeyBuilder, which yields the EC private key.
        return PrivateKeyBuilder.buildSparkECPrivateKey(new PKCS8EncryptedPrivateKeyInfo(encryptedPrivateKeyInfo)
                .decryptPrivateKeyInfo(inputDecryptorProvider).getEncoded()).getECPrivateKey();
    }

    public static void main(String[] args) throws Exception {
        FileInputStream inputStream = new FileInputStream("/Users/user/Downloads/sm2.pfx");
        byte[] pfx = IOUtils.toByteArray(inputStream);
        SM2Pfx sm2Pfx = new SM2Pfx();
        sm2Pfx.loadKeyStore(pfx, "".toCharArray());
        // Both casts throw ClassCastException unless CertificateConverter produced an
        // SM2X509Certificate holding an SM2BCPublicKey.
        SM2X509Certificate certificate = (SM2X509Certificate) sm2Pfx.getX509Certificate();
        SM2BCPublicKey sm2bcPublicKey = (SM2BCPublicKey) certificate.getPublicKey();
        ECPrivateKey privateKey = sm2Pfx.getPrivateKey();
        System.out.println(111);
    }

}
