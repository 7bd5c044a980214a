/*
 * Keeps certificates and PIN-encrypted private keys in one JSON file and supports creating signing
 * requests, importing and exporting. open reads the file into a static CertificateStoreEntity and
 * checks two stored digests against its certificate map and its key map. save recomputes those
 * digests and writes the whole entity back. Every other operation reads or edits that shared
 * entity through the nested CertificateStoreAccessor, by certificate ID, so open must run before
 * them and changes exist only in memory until save is called.
 */
package cn.com.ixvolio.jcee.cm.impl;

import cn.com.ixvolio.jcee.codec.Base64Codec;
import cn.com.ixvolio.jcee.util.DigestUtil;
import cn.com.ixvolio.jcee.cm.crypto.CipherException;
import cn.com.ixvolio.jcee.cm.crypto.TripleDesCipher;
import cn.com.ixvolio.jcee.cm.exception.KeyOperationException;
import cn.com.ixvolio.jcee.cm.exception.StoreException;
import cn.com.ixvolio.jcee.cm.exception.StoreOpenException;
import cn.com.ixvolio.jcee.common.impl.asn1.SM2BCPrivateKey;
import cn.com.ixvolio.jcee.common.impl.key.ECDomainParametersHelper;
import cn.com.ixvolio.jcee.common.impl.key.PKCS5PBES2;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;
import cn.com.ixvolio.jcee.common.impl.pkcs10.PKCS10CertificateRequestBuilder;
import cn.com.ixvolio.jcee.common.impl.pkcs12.PKIKeyStore;
import cn.com.ixvolio.jcee.common.impl.security.ECKeyPairGenerator;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateExtensionUtil;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateStandardizedUtil;
import cn.com.ixvolio.jcee.exception.JCEEException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.util.encoders.Base64;

/**
 * Entries are keyed by an ID from CertificateIdUtil. A certificate entry and its private key entry
 * share that ID across two separate maps, and a status of 1 marks a stored certificate; other code
 * paths use 0.
 */
public class JceeCertificateStore implements ICStore {

    /**
     * Static, so every instance reads and writes the same path; getInstance compares the requested
     * path against this value.
     */
    private static String storePath;
    /**
     * Static and shared by all instances and by CertificateStoreAccessor. It stays null until open
     * runs, so accessor calls made before open fail with a NullPointerException.
     */
    private static CertificateStoreEntity store;

    private static JceeCertificateStore instance;

    /**
     * Tracked per instance, so a fresh instance made for a new path reloads the file on its first
     * open.
     */
    private boolean opened;

    // key for exported private key encryption.
    private final String SECRET_TAG = "EXPORT-KEY-PLACEHOLDER-0";

    /**
     * Only records the path in the static field; the provider argument is not kept.
     */
    private JceeCertificateStore(String provider, String storepath) {
        storePath = storepath;
    }

    /**
     * The first call creates the instance under a class lock. A later call with a different path
     * replaces the instance outside the lock. Because storePath is static, the earlier instance
     * then also saves to the new path: getInstance("a.json") then getInstance("b.json") leaves
     * both instances writing b.json.
     */
    public static JceeCertificateStore getInstance(String storePath) {
        if (instance == null) {
            synchronized (JceeCertificateStore.class) {
                if (instance == null) {
                    instance = new JceeCertificateStore("JCEE", storePath);
                }
            }
        } else {
            if (!JceeCertificateStore.storePath.equals(storePath)) {
                instance = new JceeCertificateStore("JCEE", storePath);
            }
        }
        return instance;
    }

    /**
     * Open store.
     *
     * @throws StoreException if fail to open store
     */
    @Override
    public void open() throws StoreException, StoreOpenException {
        if (!opened) {
            // readStoreFile creates the file when it is missing. Gson returns null for that empty
            // content, which is the first-creation branch below.
            String json = readStoreFile(storePath);
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            store = gson.fromJson(json, CertificateStoreEntity.class);
            if (store == null) {
                store = new CertificateStoreEntity();
                // not validate when first create
            } else {
                //读取私钥和证书
                Map<String, X509CertificateEntity> certificateEntityMap = store.getCertificates();
                Map<String, PrivateKeyEntity> privateKeyEntityMap = store.getPrivatekeys();
                // Both digests come from re-serialising the loaded maps with the same Gson
                // settings that save uses. An edit to either map in the file, made outside save,
                // therefore changes the result.
                String certNowKeyCode = DigestUtil.digest(gson.toJson(certificateEntityMap));// 获取存储的摘要
                String keyNowKeyCode = DigestUtil.digest(gson.toJson(privateKeyEntityMap));// 获取存储的摘要
                try {
                    // vprvcode must match the key map digest and vpubcode the certificate map
                    // digest; a mismatch in either aborts the open.
                    if (!store.getVprvcode().equals(keyNowKeyCode) || !store.getVpubcode().equals(certNowKeyCode)) {
                        throw new StoreOpenException("the certificate __store was tampered.");
                    } else {
                        CertificateStoreAccessor.getInstance().validate();
                    }
                } catch (CertificateException e) {
                    throw new StoreException(e);
                }
            }
            // Set only after the checks pass, so a failed open leaves the instance closed and a
            // later open retries the load.
            opened = true;
        }
    }


    /**
     * Save store to file
     */
    @Override
    public void save() {
        // The file is opened for truncation before any serialisation, so an exception after this
        // point can leave it emptied or partly written.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(storePath);
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            Map<String, X509CertificateEntity> certificateEntityMap = store.getCertificates();
            Map<String, PrivateKeyEntity> privateKeyEntityMap = store.getPrivatekeys();
            //设定摘要
            String certNowKeyCode = gson.toJson(certificateEntityMap);
            String keyNowKeyCode = gson.toJson(privateKeyEntityMap);
            store.setVpubcode(DigestUtil.digest(certNowKeyCode));//证书摘要
            store.setVprvcode(DigestUtil.digest(keyNowKeyCode));//私钥摘要

            String jsonString = gson.toJson(store);
            // String.getBytes uses the platform default charset, and readStoreFile decodes with
            // IOUtils' default, so both ends need the same platform encoding.
            fos.write(jsonString.getBytes());
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public PKCS10CertificationRequest createPKCS10(String subject, String pin, String alias) throws StoreException {
        return createPKCS10(subject, pin, alias, "RSA");
    }

    @Override
    public PKCS10CertificationRequest createPKCS10(String subject, String pin, String alias, String algorithm)
            throws StoreException {
        // Only "SM2", in any letter case, selects SM2; every other algorithm name produces an RSA
        // request.
        if (algorithm.equalsIgnoreCase("SM2")) {
            return createSM2PKCS10(subject, pin, alias);
        } else {
            return createRSAPKCS10(subject, pin, alias);
        }
    }

    @Override
    public PKCS10CertificationRequest createRSAPKCS10(String subject, String pin, String alias) throws StoreException {
        // An RSA request without an explicit key length uses 2048 bits.
        return createRSAPKCS10(subject, pin, alias, 2048);
    }

    /*
     * Create a certification request without extensions.
     */
    @Override
    public PKCS10CertificationRequest createRSAPKCS10(String subject, String pin, String alias, int keyLength)
            throws StoreException {
        return createRSAPKCS10(subject, null, pin, alias, keyLength);
    }

    @Override
    public PKCS10CertificationRequest createRSAPKCS10(String subject, List<Extension> extensions, String pin,
                                                      String alias, int keyLength) throws StoreException {
        // Generates the key pair and builds a CSR signed with the new private key. It then records
        // a pending store entry holding the public key and the PBES2-encrypted private key under
        // one ID, so a certificate issued later for this key can be paired with it.
        try {
            KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA");
            kpGen.initialize(keyLength, new SecureRandom());
            KeyPair kp = kpGen.genKeyPair();
            PKCS5PBES2 pbes2 = new PKCS5PBES2();
            // PBES2 encrypts the PKCS#8 private key under the caller's PIN, and the result is
            // Base64-encoded. The plain key is never stored.
            String privateKeyBlob = new String(Base64Codec.encode(pbes2.encrypt(kp.getPrivate().getEncoded(), pin.toCharArray())));
            // implement with spongy castle
            CertificationRequest certReq = PKCS10CertificateRequestBuilder.buildCertificationRequest(
                    new X500Name(subject), extensions, kp.getPublic(), kp.getPrivate());
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(certReq);

            // add certificate to store
            String certID = CertificateIdUtil.computeId(kp.getPublic());

            // The pending entry holds the Base64 public key encoding, not a certificate. Status 0
            // keeps it out of listCertificates and out of every export, since those accept only
            // status 1.
            String b64cert = new String(Base64.encode(kp.getPublic().getEncoded()));
            // A null alias is stored as an empty string.
            X509CertificateEntity certificateEntity = new X509CertificateEntity(certID, alias == null ? "" : alias, b64cert, 0);
            PrivateKeyEntity privateKeyEntity = new PrivateKeyEntity(certID, privateKeyBlob);
            privateKeyEntity.setLastUpdateTime(DateTimeUtil.format(Calendar.getInstance().getTime()));
            // Nothing reaches the store if any earlier step throws; the catch below wraps every
            // failure in StoreException.
            CertificateStoreAccessor.getInstance().addCertificateWithKey(certificateEntity, privateKeyEntity);

            return request;
        } catch (Exception e) {
            throw new StoreException("failed to create pkcs10 request" + e.getMessage(), e);
        }
    }

    @Override
    public PKCS10CertificationRequest createSM2PKCS10(String subject, String pin, String alias) throws StoreException {
        return createSM2PKCS10(subject, null, pin, alias);
    }

    @Override
    public PKCS10CertificationRequest createSM2PKCS10(String subject, List<Extension> extensions, String pin,
                                                      String alias) throws StoreException {
        // Same flow as the RSA request, but with an SM2 key pair from ECKeyPairGenerator.
        try {
            // 本地生成密钥
            AsymmetricCipherKeyPair keyPair = ECKeyPairGenerator.generateKeyPair();
            // 公钥
            ECPublicKeyParameters ecPublicKey = (ECPublicKeyParameters) keyPair.getPublic();
            // 私钥
            ECPrivateKeyParameters ecPrivateKey = (ECPrivateKeyParameters) keyPair.getPrivate();
            // 转换为标准密钥
            BCECPublicKey publicKey = new BCECPublicKey("SM2", ecPublicKey, BouncyCastleProvider.CONFIGURATION);
            // The raw parameter objects are converted to JCA key objects because the CSR builder
            // signs with these. The SM2 wrappers below supply the stored encodings and the ID.
            BCECPrivateKey pvtKey = new BCECPrivateKey("SM2", ecPrivateKey, publicKey,
                    ECDomainParametersHelper.getECParameterSpec(), BouncyCastleProvider.CONFIGURATION);
            SM2BCPrivateKey sm2PrivateKey = new SM2BCPrivateKey(pvtKey, publicKey);
            SM2BCPublicKey sm2PublicKey = new SM2BCPublicKey(publicKey.getQ());
            // implements with spongy castle
            CertificationRequest certReq = PKCS10CertificateRequestBuilder.buildCertificationRequest(
                    new X500Name(subject), extensions, publicKey, pvtKey);
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(certReq);

            // add certificate to store
            String certID = CertificateIdUtil.computeId(sm2PublicKey);

            String b64cert = new String(Base64.encode(sm2PublicKey.getEncoded()));
            X509CertificateEntity certificateEntity = new X509CertificateEntity(certID, alias == null ? "" : alias, b64cert, 0);

            PKCS5PBES2 pbes2 = new PKCS5PBES2();
            // The SM2 wrapper's encoding, not the JCA key's, is what gets PBES2-encrypted under
            // the PIN.
            String encryptedSM2PrivateKeyEncoded = Base64Codec.encode(pbes2.encrypt(sm2PrivateKey.getEncoded(), pin.toCharArray()));
            PrivateKeyEntity privateKeyEntity = new PrivateKeyEntity(certID, encryptedSM2PrivateKeyEncoded);
            privateKeyEntity.setLastUpdateTime(DateTimeUtil.format(Calendar.getInstance().getTime()));
            CertificateStoreAccessor.getInstance().addCertificateWithKey(certificateEntity, privateKeyEntity);

            return request;
        } catch (Exception e) {
            e.printStackTrace();
            throw new StoreException("failed to create pkcs10 request" + e.getMessage(), e);
        }
    }

    /**
     * Get issuer certificate for specified base64.
     *
     * @param base64Cert certificate base64
     */
    @Override
    public ICertificate getIssuerCertificate(String base64Cert) throws StoreException, CertificateException {
        X509Certificate serverCert = CertificateConverter.fromBase64(base64Cert);
        return getIssuerCertificate(serverCert);
    }

    /**
     * Finds the issuer certificate by the authority key identifier.
     */
    @Override
    public ICertificate getIssuerCertificate(X509Certificate cert) throws StoreException {

        String aki = null;
        try {
            // The issuer is found only when a certificate ID in the store equals the Base64 form
            // of this certificate's authority key identifier.
            aki = Base64Codec.encode(CertificateExtensionUtil.getAuthorityKeyIdentifier(cert));
            return CertificateStoreAccessor.getInstance().findCertificate(aki);
        } catch (IOException e) {
            // A read failure of the extension is printed and the method returns null, which is
            // also its result when no stored ID matches.
            e.printStackTrace();
        }
        return null;

    }

    @Override
    public void importCertificate(ICertificate cert) throws CertificateException {
        // The imported certificate is stored with status 1 and replaces any entry with the same
        // ID. A missing alias falls back to the certificate name, and a non-null extension is
        // copied onto the entry.
        String certID = CertificateIdUtil.computeId(cert.getX509Certificate());
        String alias = cert.getAlias();
        if (alias == null) {
            alias = cert.getCertificateName();
        }
        X509CertificateEntity certificateEntity = new X509CertificateEntity(certID, alias, cert.toBase64String(), 1);
        if (cert.getExtension() != null) {
            certificateEntity.setExtension(cert.getExtension());
        }
        CertificateStoreAccessor.getInstance().addCertificate(certificateEntity);
    }

    /*
     * Import certificate. Uses the CN field of the subject DN as alias.
     * If the CN field is missing or empty, the value of the last field is used.
     */
    @Override
    public void importCertificate(X509Certificate cert) throws CertificateException, StoreException {
        // When an entry with this ID already exists, for example a pending request entry, its
        // alias is kept. Otherwise the alias comes from the subject's CN.
        String certID = CertificateIdUtil.computeId(cert.getPublicKey());
        ICertificate storedCert = getCertificate(certID);
        String alias = storedCert != null ? storedCert.getAlias()
                : extractCommonName(CertificateStandardizedUtil.getSubject(CertificateConverter.toBase64String(cert)));
        X509CertificateEntity certificateEntity = new X509CertificateEntity(certID, storedCert != null? storedCert.getAlias() : alias, CertificateConverter.toBase64String(cert), 1);

        // Only the certificate map changes, so a private key already stored under this ID stays
        // paired with the replacing certificate.
        CertificateStoreAccessor.getInstance().addCertificate(certificateEntity);
    }

    @Override
    public void importCertificateAndPrivateKey(X509Certificate cert, String encryptedKeyBase64, Date updateTime)
            throws CertificateException {
        // The Date overloads pass the time as milliseconds since the epoch, and this overload
        // passes no alias so the CN is used.
        importCertificateAndPrivateKey(cert, null, encryptedKeyBase64, updateTime.getTime());
    }

    @Override
    public void importCertificateAndPrivateKey(X509Certificate cert, String alias, String encryptedKeyBase64,
                                               Date updateTime) throws CertificateException {
        importCertificateAndPrivateKey(cert, alias, encryptedKeyBase64, updateTime.getTime());
    }

    @Override
    public void importCertificateAndPrivateKey(X509Certificate cert, String alias, String encryptedKeyBase64,
                                               long updateTime) throws CertificateException {
        String certID = CertificateIdUtil.computeId(cert.getPublicKey());
        String certB64 = CertificateConverter.toBase64String(cert);
        if (alias == null) {
            String subject = CertificateStandardizedUtil.getSubject(certB64);
            alias = extractCommonName(subject);
        }
        X509CertificateEntity certificateEntity = new X509CertificateEntity(certID, alias, certB64, 1);

        // A key blob that is null or 10 characters or shorter counts as having no key, so only the
        // certificate is considered for storage.
        if (encryptedKeyBase64 == null || encryptedKeyBase64.length() <= 10) {
            try {
                // When an entry with this ID already carries an extension, the store is left
                // untouched and the new certificate is not written.
                CertificateImpl certImpl = CertificateStoreAccessor.getInstance().findCertificate(certID);
                if (certImpl != null && certImpl.getExtension() != null) {
                    // if provided cipher key is invalid, but certificate has private key extension.
                    // do nothing.
                } else {
                    //不存在，或者存在但没有私钥扩展则证书直接入库
                    CertificateStoreAccessor.getInstance().addCertificate(certificateEntity);
                }
            } catch (StoreException e) {
                throw new CertificateException(e);
            }
        } else {
            PrivateKeyEntity privateKeyEntity = new PrivateKeyEntity(certID, encryptedKeyBase64);
            // The update time is stored as a plain millisecond string here. The request-creation
            // paths store a DateTimeUtil-formatted date instead, so this field holds two formats.
            privateKeyEntity.setLastUpdateTime(String.valueOf(updateTime));
            CertificateStoreAccessor.getInstance().addCertificateWithKey(certificateEntity, privateKeyEntity);
        }
    }

    @Override
    public void importCertificateAndEnvelopedPrivateKey(X509Certificate cert, byte[] envelopedKey, IPrivateKey pvtKeyToDecrypt,
                                                        String pvtKeyPin, Date updateTime)
            throws CertificateException, StoreException, KeyOperationException {
        System.out.println("==========  debug info begin ==========");
        System.out.println("enveloped key blob =" + new String(Base64.encode(envelopedKey)));
        System.out.println("public key Algo = " + cert.getPublicKey().getAlgorithm());
        System.out.println("==========  debug info end ==========");
        try {
            // The enveloped key is decrypted with the caller's private key, using the algorithm
            // name of the certificate's public key. It is then re-encrypted under the same PIN and
            // stored like any other imported key.
            byte[] keyBytes = pvtKeyToDecrypt.decryptEnvelopedPrivateKey(cert.getPublicKey().getAlgorithm(), envelopedKey,
                    pvtKeyPin);
            System.out.println("decrypt env key ok");

            PKCS5PBES2 pbes2 = new PKCS5PBES2();
            String encKeyBlob = Base64Codec.encode(pbes2.encrypt(keyBytes, pvtKeyPin.toCharArray()));
            System.out.println("encrypt env encryption key ok");

            importCertificateAndPrivateKey(cert, encKeyBlob, updateTime);
        } catch (JCEEException e) {
            throw new StoreException(e);
        } catch (InvalidKeyException e) {
            throw new StoreException(e);
        }
    }

    @Override
    public void updatePrivateKey(IPrivateKey pvtKey) throws InvalidKeyException {
        // Anything other than a PrivateKeyImpl fails this cast with a ClassCastException.
        PrivateKeyImpl privateKeyImpl = (PrivateKeyImpl) pvtKey;
        // Only keys whose PIN was changed are written; for them the key entry under their ID is
        // replaced and the certificate entry is left alone.
        if (!privateKeyImpl.hasPinUpdated()) {
            throw new InvalidKeyException("invalid private key");
        }
        PrivateKeyEntity privateKeyEntity = new PrivateKeyEntity(privateKeyImpl.getKeyID(), privateKeyImpl.getEncryptedKey());
        privateKeyEntity.setLastUpdateTime(pvtKey.getLastUpdateTime());
        CertificateStoreAccessor.getInstance().addPrivateKey(privateKeyEntity);
    }

    @Override
    public void importPrivateKey(String pkcs12, String pin, String newPin, boolean importChain)
            throws StoreException, CertificateException {
        ByteArrayInputStream bais = null;

        // The new PIN is checked first and must have at least 6 characters; "12345" is rejected
        // before the PKCS#12 data is even decoded.
        if (newPin == null || newPin.length() < 6) {
            throw new StoreException("new PIN cannot be null. and length must equal or longer than 6");
        }
        try {
            if (pkcs12 == null) {
                throw new Exception("pkcs12 cannot be null.");
            }
            // A null PIN opens the PKCS#12 with an empty password.
            if (pin == null) {
                pin = "";
            }
            byte[] p12Raw = Base64.decode(pkcs12);
            bais = new ByteArrayInputStream(p12Raw);
        } catch (Exception ex) {
            throw new StoreException("fail to parse pkcs12 file. Error Message: " + ex.getMessage());
        }
        X509Certificate certificate;
        PrivateKey privateKey;
        List<X509Certificate> certChains;
        try {
            // Loads the container through the provider named "SC" and reads the leaf certificate,
            // its private key and the chain.
            PKIKeyStore ks = new PKIKeyStore("PKCS12", "SC");
            ks.loadKeyStore(bais, pin.toCharArray());
            certificate = ks.getCertificate();
            privateKey = ks.getPrivateKey();
            certChains = ks.getCertificateChain();
        } catch (Exception ex) {
            throw new StoreException("fail to load PKCS12 file with pin. Error Message: " + ex.getMessage());
        }
        PKCS5PBES2 pbes2 = new PKCS5PBES2();
        // import leaf certificate and private key
        try {
            // The key is re-encrypted under newPin, so the store never holds the PKCS#12 password.
            String encKeyBlob = Base64Codec
                    .encode(pbes2.encrypt(privateKey.getEncoded(), newPin.toCharArray()));
            // The leaf is stored with its CN as alias and the current time as its update time.
            importCertificateAndPrivateKey(certificate, encKeyBlob, new Date());
        } catch (Exception e) {
            throw new StoreException("fail to import pkcs12. Error Message: " + e.getMessage());
        }
        // The chain is imported only when it holds more than one certificate. The loop also visits
        // the leaf again; that call keeps the alias just stored and leaves its key entry in place.
        if (importChain && certChains.size() > 1) {
            for (X509Certificate cert : certChains) {
                importCertificate(cert);
            }
        }
    }

    @Override
    public List<ICertificate> getCertificate() throws StoreException {
        return CertificateStoreAccessor.getInstance().listCertificates();
    }

    @Override
    public ICertificate getCertificate(X509Certificate certificate) throws StoreException {
        // The ID comes from the certificate object here, while other lookups compute it from a
        // public key.
        String certID = CertificateIdUtil.computeId(certificate);
        return CertificateStoreAccessor.getInstance().findCertificate(certID);
    }

    @Override
    public ICertificate getCertificate(String certID) throws StoreException {
        return CertificateStoreAccessor.getInstance().findCertificate(certID);
    }

    @Override
    public ICertificate getCertificate(String certID, boolean hasPrivateKey) throws StoreException {
        return getCertificate(certID);
    }

    @Override
    public void deleteCertificate(X509Certificate certificate) throws StoreException {
        String certID = CertificateIdUtil.computeId(certificate);
        // Deletion goes through removeCertificate, which may keep the key entry; see that method.
        CertificateStoreAccessor.getInstance().removeCertificate(certID);
    }

    @Override
    public void deleteCertificate(AbstractCertificate certificate) throws StoreException {
        String certID = CertificateIdUtil.computeId(certificate.getX509Certificate());
        CertificateStoreAccessor.getInstance().removeCertificate(certID);
    }

    @Override
    public void deleteCertificate(String certID) throws StoreException {
        CertificateStoreAccessor.getInstance().removeCertificate(certID);
    }

    @Override
    public String exportPrivateKey(String certID) throws CertificateException, CipherException {
        Map<String, PrivateKeyEntity> privateKeyEntityMap;
        Map<String, X509CertificateEntity> x509CertificateEntityMap;
        // Reads the static entity directly, so the store must already be open.
        privateKeyEntityMap = store.getPrivatekeys();
        x509CertificateEntityMap = store.getCertificates();

        List<PrivateKeySerialEntity> privateKeySerialEntityList = new ArrayList<>();
        PrivateKeyEntity privateKeyEntity;
        X509CertificateEntity x509CertificateEntity;
        privateKeyEntity = privateKeyEntityMap.get(certID);
        x509CertificateEntity = x509CertificateEntityMap.get(certID);
        // A single entry is exported only when the certificate and the key both exist and the
        // certificate's status is 1. Otherwise the list stays empty and the encrypted result is an
        // encrypted empty JSON array.
        if (x509CertificateEntity != null && privateKeyEntity != null && x509CertificateEntity.getStatus() == 1) {//存储正常的证书
            X509Certificate x509Certificate = CertificateConverter.fromBase64(x509CertificateEntity.getValue());
            // Each exported record carries the key entry, the certificate serial number in
            // hexadecimal (serial 255 becomes "ff") and the key's last update time.
            PrivateKeySerialEntity privateKeySerialEntity = new PrivateKeySerialEntity(privateKeyEntity, x509Certificate.getSerialNumber().toString(16), privateKeyEntity.getLastUpdateTime());
            privateKeySerialEntityList.add(privateKeySerialEntity);
        }
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String jsonPrivateKeyString = gson.toJson(privateKeySerialEntityList);
        TripleDesCipher cipher = new TripleDesCipher();
        cipher.setKey(SECRET_TAG.getBytes());
        return cipher.encrypt(jsonPrivateKeyString);
    }

    @Override
    public String exportPrivateKeys(String[] ids) throws CertificateException, CipherException {
        // A null array exports every eligible key.
        if (ids == null) {
            return exportPrivateKeys();
        }

        Map<String, PrivateKeyEntity> privateKeyEntityMap;
        Map<String, X509CertificateEntity> x509CertificateEntityMap;
        privateKeyEntityMap = store.getPrivatekeys();
        x509CertificateEntityMap = store.getCertificates();

        List<PrivateKeySerialEntity> privateKeySerialEntityList = new ArrayList<>();
        PrivateKeyEntity privateKeyEntity;
        X509CertificateEntity x509CertificateEntity;
        // IDs with no key, no certificate or a status other than 1 are skipped without error. An
        // ID given twice is exported twice.
        for (String s : ids) {
            privateKeyEntity = privateKeyEntityMap.get(s);
            x509CertificateEntity = x509CertificateEntityMap.get(s);
            if (x509CertificateEntity != null && privateKeyEntity != null && x509CertificateEntity.getStatus() == 1) {
                X509Certificate x509Certificate = CertificateConverter.fromBase64(x509CertificateEntity.getValue());
                PrivateKeySerialEntity privateKeySerialEntity = new PrivateKeySerialEntity(privateKeyEntity, x509Certificate.getSerialNumber().toString(16), privateKeyEntity.getLastUpdateTime());//序列号转换为16进制
                privateKeySerialEntityList.add(privateKeySerialEntity);
            }
        }
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String jsonPrivateKeyString = gson.toJson(privateKeySerialEntityList);
        TripleDesCipher cipher = new TripleDesCipher();
        cipher.setKey(SECRET_TAG.getBytes());
        return cipher.encrypt(jsonPrivateKeyString);
    }

    @Override
    public String exportPrivateKeys() throws CertificateException, CipherException {
        Map<String, PrivateKeyEntity> privateKeyEntityMap = store.getPrivatekeys();
        // IDs come from the key map, so certificates without keys are never considered, and
        // pending request entries drop out later because their status is 0.
        String[] ids = new String[privateKeyEntityMap.keySet().size()];
        return exportPrivateKeys(privateKeyEntityMap.keySet().toArray(ids));
    }

    /**
     * Read store from file
     *
     * @return store content
     * @throws StoreException if fail to read store file.
     */
    private String readStoreFile(String storePath) throws StoreException {
        File certStoreFile = new File(storePath);
        try {
            // A missing store file is created empty, which makes the first open start a new store;
            // a failure to create it raises StoreException.
            if (!certStoreFile.exists() && !certStoreFile.createNewFile()) {
                throw new StoreException("failed to init certificate store: " + storePath);
            }
        } catch (IOException e1) {
            throw new StoreException(e1);
        }
        try {
            FileInputStream fis = new FileInputStream(certStoreFile);
            // The file is decoded with the platform default charset, which matches how save
            // encodes it.
            return IOUtils.toString(fis);
        } catch (IOException e) {
            throw new StoreException("failed to init certificate store :" + e.getMessage(), e);
        }
    }

    /**
     * Splits the subject on commas without trimming, so "CN=" matches only at the very start of a
     * part, and a later CN part overrides an earlier one.
     */
    private String extractCommonName(String subject) {
        String alias = null;
        String[] parts = subject.split(",");
        for (String part : parts) {
            if (part.startsWith("CN=")) {
                alias = part.substring(3);
            }
        }
        // Without a non-empty CN, the text after the first "=" of the last part is used.
        // "C=CN,O=Org" gives "Org", and "CN=,O=Org" also gives "Org".
        if (alias == null || alias.equals("")) {
            String lastPart = parts[parts.length - 1];
            alias = lastPart.substring(lastPart.indexOf("=") + 1);
        }
        return alias;
    }

    // accessor for the loaded store entity
    static class CertificateStoreAccessor {
        /**
         * Created lazily without locking. The accessor holds no state of its own and works on the
         * outer static store, so a second instance would behave the same.
         */
        private static CertificateStoreAccessor instance;

        // private constructor
        private CertificateStoreAccessor() {
            // do nothing
        }

        static CertificateStoreAccessor getInstance() {
            if (instance == null) {
                instance = new CertificateStoreAccessor();
            }
            return instance;
        }

        void validate() throws CertificateException {

        }

        /**
         * Only entries with status 1 are listed, each paired with its key entry or null, so
         * pending request entries stay hidden.
         */
        public List<ICertificate> listCertificates() throws StoreException {
            List<ICertificate> list = new ArrayList<>();
            for (String certId : store.getCertificates().keySet()) {
                X509CertificateEntity certificateEntity = store.getCertificates().get(certId);
                if (certificateEntity.getStatus() == 1) {//存储正常的证书
                    list.add(new CertificateImpl(certificateEntity, findPrivateKey(certId)));
                }
            }
            return list;
        }

        /**
         * Replaces any entry with the same ID and leaves the key map unchanged.
         */
        void addCertificate(X509CertificateEntity entity) throws CertificateException {
            store.getCertificates().put(entity.getId(), entity);
        }

        void removeCertificate(String certID) throws StoreException {
            CertificateImpl certImpl = findCertificate(certID);
            if (certImpl != null) {
                store.getCertificates().remove(certID);
                // The key entry is removed only when the wrapped certificate reports its key as
                // accessible. Otherwise the key stays in the store under the deleted ID.
                if (certImpl.privateKeyAccessible && findPrivateKey(certID) != null) {
                    store.getPrivatekeys().remove(certID);
                }
            }
        }

        /**
         * Both maps are written under the certificate entity's ID, replacing any previous
         * certificate and key for it. The key entity's own ID is not used as the key.
         */
        void addCertificateWithKey(X509CertificateEntity certificateEntity, PrivateKeyEntity pst) throws CertificateException {
            store.getCertificates().put(certificateEntity.getId(), certificateEntity);
            store.getPrivatekeys().put(certificateEntity.getId(), pst);
        }

        void addPrivateKey(PrivateKeyEntity keyEntity) {
            store.getPrivatekeys().put(keyEntity.getId(), keyEntity);
        }

        // internal used method
        CertificateImpl findCertificate(String certID) throws StoreException {
            // Returns null for an unknown ID. A found certificate is wrapped with its key entry,
            // which may be null.
            X509CertificateEntity certificateEntity = store.getCertificates().get(certID);

            if (certificateEntity == null) {
                return null;
            }
            PrivateKeyEntity privateKeyEntity = findPrivateKey(certID);

            return new CertificateImpl(certificateEntity, privateKeyEntity);
        }

        PrivateKeyEntity findPrivateKey(String certID) {
            return store.getPrivatekeys().get(certID);
        }
    }

    @Override
    public void close() {

    }

    @Override
    public PKCS10CertificationRequest createPKCS10(String subject, String pin, CertificateImpl certificate) {
        return null;
    }
}
