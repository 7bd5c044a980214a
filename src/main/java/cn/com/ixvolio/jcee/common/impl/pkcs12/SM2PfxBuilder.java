/*
 * Packs one certificate and its private key into a PKCS#12 byte array that SM2Pfx.loadKeyStore can
 * read back. The certificate bag goes into a content encrypted with 40-bit RC2 PBE, and the key
 * becomes a bag shrouded with triple-DES PBE inside a plain data content, in that order. A MAC
 * keyed by the same password covers both. Any failure, including a certificate whose public key is
 * not an SM2BCPublicKey, is rethrown as GeneralSecurityException with the cause attached.
 */
package cn.com.ixvolio.jcee.common.impl.pkcs12;

import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateExtensionUtil;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.SubjectKeyIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.crypto.engines.DESedeEngine;
import org.spongycastle.crypto.engines.RC2Engine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.pkcs.PKCS12PfxPdu;
import org.spongycastle.pkcs.PKCS12PfxPduBuilder;
import org.spongycastle.pkcs.PKCS12SafeBag;
import org.spongycastle.pkcs.PKCS12SafeBagBuilder;
import org.spongycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.spongycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;

public class SM2PfxBuilder {
    public byte[] buildSM2Pfx(X509Certificate certificate, PrivateKey signPrikey, char[] pfxPasswd) throws GeneralSecurityException {
        try {
            SM2BCPublicKey publicKey = (SM2BCPublicKey) certificate.getPublicKey();
            JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
            PKCS12SafeBagBuilder certBagBuilder = new JcaPKCS12SafeBagBuilder(certificate);
            SubjectPublicKeyInfo subjectPublicKeyInfo = CertificateExtensionUtil.getSubjectPublicKeyInfo(publicKey);
            // The identifier is computed from the encoded public key, so the certificate and the
            // key bag get the same value.
            SubjectKeyIdentifier subKeyIdentifier = extensionUtils.createSubjectKeyIdentifier(subjectPublicKeyInfo);
            // Setting the same localKeyId attribute on both bags is what marks this certificate as
            // the one belonging to the key.
            certBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, subKeyIdentifier);
            PKCS12SafeBagBuilder keyBagBuilder = new JcaPKCS12SafeBagBuilder(signPrikey,
                    new BcPKCS12PBEOutputEncryptorBuilder(
                            PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,
                            new CBCBlockCipher(new DESedeEngine())
                    ).build(pfxPasswd));
            keyBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, subKeyIdentifier);
            PKCS12PfxPduBuilder pfxPduBuilder = new PKCS12PfxPduBuilder();
            // Only the end certificate is stored; no issuer certificates are added to the chain.
            PKCS12SafeBag[] chain = new PKCS12SafeBag[]{
                    certBagBuilder.build()
            };
            pfxPduBuilder.addEncryptedData(
                    new BcPKCS12PBEOutputEncryptorBuilder(
                            PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC2_CBC,
                            new CBCBlockCipher(new RC2Engine())
                    ).build(pfxPasswd),
                    chain
            );

            // The key bag is added as unencrypted data because the bag itself is already
            // PBE-encrypted; SM2Pfx reads its key from exactly this kind of content.
            pfxPduBuilder.addData(keyBagBuilder.build());
            // The MAC is computed with the password over the finished contents, which SM2Pfx
            // checks first of all when loading.
            PKCS12PfxPdu pfx = pfxPduBuilder.build(new BcPKCS12MacCalculatorBuilder(), pfxPasswd);
            return pfx.getEncoded();
        } catch (Exception e) {
            throw new GeneralSecurityException("构造SM2算法PFX证书失败，" + e.getMessage(), e);
        }
    }
}
