/*
 * Keeps a user's certificates and keys in containers of one named application on an SKF-style
 * device, and exposes them through the ICStore interface. initialize must run first: it opens the
 * device, and application() then opens or creates the application on demand for every later call.
 * Lookups enumerate all containers and read the signature or encryption slot of each, matching by
 * ID, DER bytes or public key. The containerName field links the calls in order: importing a
 * signature certificate or creating an SM2 request selects a container, and the encryption
 * certificate or enveloped key is then imported into that same container. Private keys never leave
 * the device, so the export, private-key import and RSA operations all throw.
 */
package cn.valnetia.spark.cm.sdk.business.crypto;

import android.content.Context;

import cn.com.ixvolio.jcee.cm.crypto.CipherException;
import cn.com.ixvolio.jcee.cm.exception.KeyOperationException;
import cn.com.ixvolio.jcee.cm.exception.StoreException;
import cn.com.ixvolio.jcee.cm.impl.AbstractCertificate;
import cn.com.ixvolio.jcee.cm.impl.CertificateImpl;
import cn.com.ixvolio.jcee.cm.impl.ICStore;
import cn.com.ixvolio.jcee.cm.impl.ICertificate;
import cn.com.ixvolio.jcee.cm.impl.IPrivateKey;
import cn.com.ixvolio.jcee.cm.impl.PKCS10CertificationRequest;
import cn.com.ixvolio.jcee.common.impl.asn1.ec.SM2Cipher;
import cn.com.ixvolio.jcee.common.impl.asn1.ec.SM2Signature;
import cn.com.ixvolio.jcee.common.impl.key.struct.EnvelopedSM2KeyBlob;
import cn.com.ixvolio.jcee.common.impl.pkcs10.PKCS10CertificateRequestBuilder;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;
import cn.valnetia.gmcore.SecureCoreDevice;
import cn.valnetia.gmcore.blob.ECCCipherBlob;
import cn.valnetia.gmcore.blob.ECCPublicKeyBlob;
import cn.valnetia.gmcore.blob.ECCSignatureBlob;
import cn.valnetia.gmcore.cls.ILocalApplication;
import cn.valnetia.gmcore.cls.ILocalContainer;
import cn.valnetia.gmcore.cls.ILocalDevice;
import cn.valnetia.gmcore.data.ResultCode;
import cn.valnetia.gmcore.excep.SecureCoreException;
import cn.valnetia.spark.cm.sdk.McmAppContext;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;
import cn.valnetia.spark.cm.sdk.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.gm.GMNamedCurves;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.util.BigIntegers;
import org.spongycastle.util.encoders.Base64;

/**
 * UnitID 证书库：证书与密钥保存在 SKF 设备的容器中，每个用户一个设备目录。
 * 一个容器保存一对签名/加密证书及其密钥；私钥运算所用容器由 containerName 指定。
 */
public class CertificateStore implements ICStore {

    private static final String TAG = "unitid_mcm_sdk";

    /**
     * Every container lives under this single application on the user's device.
     */
    private static final String APPLICATION_NAME = "UnitidApplication";

    /**
     * Created lazily in getInstance and cleared by shutdown; both use the class lock.
     */
    private static CertificateStore instance;

    /**
     * Stays null until initialize succeeds in building it, and application() fails with SAR_FAIL
     * while it is null.
     */
    private ILocalDevice device;

    /**
     * Cached handle; application() replaces it when it is null or reports that it is not opened.
     */
    private ILocalApplication application;

    /**
     * Target container for importCertificateAndPrivateKey and
     * importCertificateAndEnvelopedPrivateKey. importCertificateToContainer and createSM2PKCS10
     * set it only on success, and setContainerName can also set it.
     */
    private String containerName;

    private CertificateStore() {
    }

    public static synchronized CertificateStore getInstance() {
        if (instance == null) {
            instance = new CertificateStore();
        }
        return instance;
    }

    /**
     * Closes the application before dropping the instance, so the next getInstance returns a fresh
     * store with no device, and initialize has to run again.
     */
    public static synchronized void shutdown() {
        if (instance != null) {
            instance.close();
        }
        instance = null;
    }

    /**
     * 打开用户的设备（应用私有目录下 unitid/<userId>），并打开或创建应用
     */
    public ResultCode initialize(String userId) {
        Context context = McmAppContext.getInstance();
        // Without an application context, the result is SAR_FAIL and the device field is left
        // unchanged.
        if (context == null) {
            return ResultCode.SAR_FAIL;
        }
        // For userId "u1", the device directory is <filesDir>/unitid/u1.
        device = new SecureCoreDevice(new File(context.getFilesDir(), "unitid" + File.separator + userId));
        try {
            // Opening or creating the application here makes device errors show up as the returned
            // result code, not on first use.
            application();
            return ResultCode.SAR_OK;
        } catch (SecureCoreException e) {
            LogUtils.e(TAG, "initialize: " + e.toString());
            return e.getResultCode();
        }
    }

    public String getApplicationName() {
        return APPLICATION_NAME;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    /**
     * 查找保存该 ID 证书的容器
     */
    public String findContainerById(String id) {
        try {
            // Containers are checked in enumeration order, the signature slot before the
            // encryption slot, and the first ID match wins. A null id never matches, and any
            // exception is logged and gives null, the same as not found.
            for (String name : containerNames()) {
                for (boolean sign : new boolean[]{true, false}) {
                    AbstractCertificate cert = certificateOf(name, sign);
                    if (cert != null && id != null && id.equals(cert.getID())) {
                        return name;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "findContainerById", e);
        }
        return null;
    }

    /**
     * 查找保存该证书的容器
     */
    public String findContainerName(Certificate certificate) {
        try {
            // Matches the exact DER bytes against both slots of each container, so a certificate
            // that is re-encoded differently is not found.
            byte[] encoded = certificate.getX509Certificate().getX509Certificate().getEncoded();
            for (String name : containerNames()) {
                ILocalContainer container = application().SKF_OpenContainer(name);
                if (Arrays.equals(encoded, container.SKF_ExportCertificate(true))
                        || Arrays.equals(encoded, container.SKF_ExportCertificate(false))) {
                    return name;
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "findContainerName", e);
        }
        return null;
    }

    /**
     * 删除证书所在的容器（含签名、加密证书及密钥）
     */
    public boolean removeCertificate(Certificate certificate) {
        // Returns false when no container holds the certificate, when the device returns anything
        // but SAR_OK, or when it throws.
        String name = findContainerName(certificate);
        if (name == null) {
            return false;
        }
        try {
            return application().SKF_DeleteContainer(name) == ResultCode.SAR_OK;
        } catch (SecureCoreException e) {
            return false;
        }
    }

    /**
     * 将签名证书导入公钥相同的容器。withKey 为 true 时必须找到该容器；
     * 否则没有对应容器时新建一个只含证书的容器。
     */
    public void importCertificateToContainer(X509Certificate certificate, boolean withKey) throws StoreException {
        try {
            byte[] encoded = certificate.getEncoded();
            byte[] publicKey = publicKeyOf(encoded);
            String target = null;
            for (String name : containerNames()) {
                ILocalContainer container = application().SKF_OpenContainer(name);
                // A container is chosen either when its signature slot already holds these bytes
                // or when its signing public key equals the certificate's key, which is the case
                // for a container made by createSM2PKCS10. Only the first match is used.
                if (Arrays.equals(encoded, container.SKF_ExportCertificate(true))
                        || Arrays.equals(publicKey, container.SKF_ExportPublicKey(true))) {
                    target = name;
                    break;
                }
            }
            if (target == null) {
                if (withKey) {
                    // With withKey set, a certificate whose key pair is not on the device is
                    // rejected, and no container is created.
                    throw new StoreException("未找到与证书对应的密钥");
                }
                // A random UUID name is used for a new container that holds only the certificate.
                target = UUID.randomUUID().toString();
                application().SKF_CreateContainer(target);
            }
            ResultCode rc = application().SKF_OpenContainer(target).SKF_ImportCertificate(true, encoded);
            if (rc != ResultCode.SAR_OK) {
                throw new StoreException(rc.toString());
            }
            // Recording the container only after a successful import points later
            // encryption-certificate imports at it.
            containerName = target;
        } catch (StoreException e) {
            throw e;
        } catch (Exception e) {
            throw new StoreException("证书导入失败: " + e.getMessage());
        }
    }

    public List<ICertificate> getSignatureCertificates() throws StoreException {
        return certificates(true);
    }

    public List<ICertificate> getEncryptionCertificates() throws StoreException {
        return certificates(false);
    }

    /**
     * 用证书公钥验证 Base64 编码的 SM2 签名（DER 编码的 r,s）
     */
    public boolean verifySignature(String signed, String original, String base64Cert) {
        try {
            ECCPublicKeyBlob publicKey = new ECCPublicKeyBlob();
            // An unparsable certificate throws and is caught below, while a key the blob rejects
            // returns false directly.
            if (!publicKey.readFromByteArray(publicKeyOf(Base64.decode(base64Cert)))) {
                return false;
            }
            SM2Signature rs = SM2Signature.getInstance(Base64.decode(signed));
            ECCSignatureBlob signature = new ECCSignatureBlob();
            // r and s are written as fixed 32-byte unsigned values, so an r with 31 significant
            // bytes gets one leading zero byte. A value longer than 32 bytes makes BigIntegers
            // throw, which yields false.
            signature.setR(BigIntegers.asUnsignedByteArray(32, rs.getR()));
            signature.setS(BigIntegers.asUnsignedByteArray(32, rs.getS()));
            // The device hashes and verifies in one call, and only SAR_OK counts as valid. A
            // signature that fails to parse also ends in false.
            return device.SKF_ECCHashAndVerify(publicKey, original.getBytes(), signature) == ResultCode.SAR_OK;
        } catch (Exception e) {
            LogUtils.e(TAG, "verifySignature", e);
            return false;
        }
    }

    @Override
    public void open() throws StoreException {
        try {
            // Opening only makes sure the application handle exists and is open.
            application();
        } catch (SecureCoreException e) {
            throw new StoreException(e.toString());
        }
    }

    @Override
    public void close() {
        // The field is kept; application() reopens the handle on next use when isOpened reports
        // false.
        if (application != null) {
            application.SKF_CloseApplication();
        }
    }

    /**
     * 设备写入即保存，无需另行保存
     */
    @Override
    public void save() {
    }

    @Override
    public ICertificate getCertificate(String id) throws StoreException {
        // The signature slot is searched first, so an ID present in both slots returns the
        // signature certificate.
        ICertificate certificate = getCertificate(id, true);
        if (certificate == null) {
            certificate = getCertificate(id, false);
        }
        if (certificate == null) {
            throw new StoreException("证书不存在");
        }
        return certificate;
    }

    @Override
    public ICertificate getCertificate(X509Certificate certificate) throws StoreException {
        try {
            byte[] encoded = certificate.getEncoded();
            // Compares DER bytes against every stored certificate, signature ones first.
            for (ICertificate cert : getCertificate()) {
                if (Arrays.equals(encoded, cert.getX509Certificate().getEncoded())) {
                    return cert;
                }
            }
        } catch (CertificateException e) {
            throw new StoreException(e.getMessage());
        }
        throw new StoreException("证书不存在");
    }

    /**
     * @param isSignCert true 查签名证书，false 查加密证书；未找到返回 null
     */
    @Override
    public ICertificate getCertificate(String id, boolean isSignCert) throws StoreException {
        // Linear scan over one slot type. A null id never matches, because equals(null) is false.
        for (ICertificate cert : certificates(isSignCert)) {
            if (cert.getID() != null && cert.getID().equals(id)) {
                return cert;
            }
        }
        return null;
    }

    @Override
    public List<ICertificate> getCertificate() throws StoreException {
        // certificates builds a new list on each call, so appending the encryption certificates
        // does not change the store.
        List<ICertificate> list = certificates(true);
        list.addAll(certificates(false));
        return list;
    }

    @Override
    public ICertificate getIssuerCertificate(X509Certificate certificate) throws StoreException {
        for (ICertificate cert : getCertificate()) {
            // Matches when a stored certificate's subject equals the given certificate's issuer,
            // and the first match wins. A stored self-signed certificate matches itself.
            if (cert.getX509Certificate().getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                return cert;
            }
        }
        return null;
    }

    @Override
    public ICertificate getIssuerCertificate(String id) throws StoreException, CertificateException {
        // Throws StoreException when no certificate has this ID.
        return getIssuerCertificate(getCertificate(id).getX509Certificate());
    }

    @Override
    public String exportPrivateKeys() throws CertificateException, CipherException {
        // Key material stays on the device, so each export overload throws.
        throw new CertificateException("私钥不可导出");
    }

    @Override
    public String exportPrivateKeys(String[] ids) throws CertificateException, CipherException {
        throw new CertificateException("私钥不可导出");
    }

    @Override
    public String exportPrivateKey(String id) throws CertificateException, CipherException {
        throw new CertificateException("私钥不可导出");
    }

    @Override
    public void importPrivateKey(String alias, String privateKey, String pin, boolean flag) throws StoreException {
        throw new StoreException("不支持导入私钥");
    }

    @Override
    public void importCertificate(X509Certificate certificate) throws StoreException {
        // Imports without a key, so a certificate with no matching container gets a new
        // certificate-only container.
        importCertificateToContainer(certificate, false);
    }

    @Override
    public void importCertificate(ICertificate certificate) throws StoreException {
        importCertificateToContainer(certificate.getX509Certificate(), false);
    }

    /**
     * 将加密证书导入当前容器（containerName），privateKey 不使用
     */
    @Override
    public void importCertificateAndPrivateKey(X509Certificate certificate, String privateKey, String pin, Date date)
            throws CertificateException, StoreException {
        // Requires a container selected earlier by a signature-certificate import, createSM2PKCS10
        // or setContainerName.
        if (containerName == null) {
            throw new StoreException("未找到签名证书所在容器");
        }
        try {
            // false selects the encryption slot of the container.
            ResultCode rc = application().SKF_OpenContainer(containerName).SKF_ImportCertificate(false, certificate.getEncoded());
            if (rc != ResultCode.SAR_OK) {
                throw new StoreException(rc.toString());
            }
        } catch (SecureCoreException e) {
            throw new StoreException(e.toString());
        }
    }

    @Override
    public void importCertificateAndPrivateKey(X509Certificate certificate, String privateKey, String pin, long time)
            throws CertificateException, StoreException {
        // Converts epoch milliseconds to a Date and delegates.
        importCertificateAndPrivateKey(certificate, privateKey, pin, new Date(time));
    }

    @Override
    public void importCertificateAndPrivateKey(X509Certificate certificate, String privateKey, Date date)
            throws CertificateException, StoreException {
        // Delegates with a null PIN.
        importCertificateAndPrivateKey(certificate, privateKey, null, date);
    }

    /**
     * 导入加密证书及数字信封保护的加密私钥（GM/T 0009 SM2EnvelopedKey：SM4 算法标识、用签名公钥加密的
     * SM4 密钥 SM2Cipher、加密公钥、SM4-ECB 加密的私钥）到当前容器
     */
    @Override
    public void importCertificateAndEnvelopedPrivateKey(X509Certificate certificate, byte[] envelopedKey,
                                                        IPrivateKey privateKey, String pin, Date date)
            throws CertificateException, StoreException, KeyOperationException {
        if (containerName == null) {
            throw new StoreException("未找到签名证书所在容器");
        }
        // Declared outside the try so the PIN-error handler can ask this container for the
        // remaining retries.
        ILocalContainer container = null;
        try {
            EnvelopedSM2KeyBlob blob;
            try {
                // Tries a DER SEQUENCE first and falls back to the raw-bytes form only on
                // IllegalArgumentException. Any other parse failure reaches the generic catch as a
                // key-format error.
                blob = EnvelopedSM2KeyBlob.getInstance(ASN1Sequence.getInstance(envelopedKey));
            } catch (IllegalArgumentException e) {
                blob = EnvelopedSM2KeyBlob.getInstance(envelopedKey);
            }
            SM2Cipher sm2Cipher = blob.getWrappedKey();
            ECCCipherBlob wrappedKey = new ECCCipherBlob();
            // The ephemeral point coordinates are padded to 32 bytes each to fit the cipher blob.
            wrappedKey.setXCoordinate(BigIntegers.asUnsignedByteArray(32, sm2Cipher.getXCoordinate().getValue()));
            wrappedKey.setYCoordinate(BigIntegers.asUnsignedByteArray(32, sm2Cipher.getYCoordinate().getValue()));
            wrappedKey.setHASH(sm2Cipher.getHash().getOctets());
            wrappedKey.setCipher(sm2Cipher.getCipherText().getOctets());
            ECCPublicKeyBlob publicKey = new ECCPublicKeyBlob();
            // getEncoded(false) gives the uncompressed point, 0x04 followed by X and Y, which is
            // 65 bytes on a 256-bit curve.
            publicKey.readFromByteArray(blob.getECPublicKey().getQ().getEncoded(false));

            container = application().SKF_OpenContainer(containerName);
            // The key pair is imported before the certificate, so the certificate is written only
            // when the key import succeeds.
            ResultCode rc = container.SKF_ImportECCKeyPair(pin, blob.getSymmAlgID(), wrappedKey,
                    blob.getEncryptedPrivateKey(), publicKey);
            if (rc != ResultCode.SAR_OK) {
                throw new StoreException(rc.toString());
            }
            rc = container.SKF_ImportCertificate(false, certificate.getEncoded());
            if (rc != ResultCode.SAR_OK) {
                throw new StoreException(rc.toString());
            }
        } catch (SecureCoreException e) {
            // Device errors become KeyOperationException. A wrong PIN on an opened container
            // reports the remaining retries, and an error raised before the container opened gives
            // the plain message.
            throw new KeyOperationException(pinMessage(container, e));
        } catch (StoreException e) {
            throw e;
        } catch (Exception e) {
            throw new StoreException("加密密钥格式错误: " + e.getMessage());
        }
    }

    @Override
    public void deleteCertificate(String id) throws StoreException {
        // Deletes the whole container that holds the ID. An unknown ID yields null, and
        // deleteContainer then throws the not-found error.
        deleteContainer(findContainerById(id));
    }

    @Override
    public void deleteCertificate(X509Certificate certificate) throws StoreException {
        // Throws StoreException before any deletion when the certificate is not stored.
        deleteCertificate(getCertificate(certificate).getID());
    }

    @Override
    public void deleteCertificate(AbstractCertificate certificate) throws StoreException {
        // Wraps the certificate so the byte-comparison lookup of findContainerName can be reused.
        deleteContainer(findContainerName(new Certificate(certificate)));
    }

    /**
     * PIN 修改已在设备内完成，私钥无需另行更新
     */
    @Override
    public void updatePrivateKey(IPrivateKey privateKey) throws InvalidKeyException, StoreException {
    }

    @Override
    public PKCS10CertificationRequest createRSAPKCS10(String subject, List<Extension> extensions, String alias,
                                                      String pin, int keyLength) throws StoreException {
        // RSA is not supported, so each RSA overload throws.
        throw new StoreException("不支持RSA算法");
    }

    @Override
    public PKCS10CertificationRequest createRSAPKCS10(String subject, String alias, String pin, int keyLength)
            throws StoreException {
        throw new StoreException("不支持RSA算法");
    }

    @Override
    public PKCS10CertificationRequest createRSAPKCS10(String subject, String alias, String pin) throws StoreException {
        throw new StoreException("不支持RSA算法");
    }

    @Override
    public PKCS10CertificationRequest createPKCS10(String subject, String pin, CertificateImpl certificate)
            throws StoreException {
        throw new StoreException("不支持的证书类型");
    }

    @Override
    public PKCS10CertificationRequest createPKCS10(String subject, String pin, String keyContainer) throws StoreException {
        // Delegates as an SM2 request without extensions.
        return createSM2PKCS10(subject, null, pin, keyContainer);
    }

    @Override
    public PKCS10CertificationRequest createPKCS10(String subject, String algorithm, String pin, String keyContainer)
            throws StoreException {
        // A null algorithm fails the case-insensitive test, so the message reads "不支持null算法".
        if (!"SM2".equalsIgnoreCase(algorithm)) {
            throw new StoreException("不支持" + algorithm + "算法");
        }
        return createSM2PKCS10(subject, null, pin, keyContainer);
    }

    @Override
    public PKCS10CertificationRequest createSM2PKCS10(String subject, String pin, String keyContainer)
            throws StoreException {
        return createSM2PKCS10(subject, null, pin, keyContainer);
    }

    /**
     * 新建容器，以 pin 为容器 PIN 在设备内生成 SM2 签名密钥对，并用其签发 PKCS#10 请求。
     * 调用方把 PIN 放在第三个参数。
     */
    @Override
    public PKCS10CertificationRequest createSM2PKCS10(String subject, List<Extension> extensions, String pin,
                                                      String keyContainer) throws StoreException {
        // A fresh random container name is used for each request, and the catch below deletes that
        // container on any failure.
        String name = UUID.randomUUID().toString();
        try {
            final ILocalContainer container = application().SKF_CreateContainer(name);
            // Generates the key pair inside the container and returns its public point. The point
            // is decoded on sm2p256v1 to build the public key placed in the request.
            byte[] q = container.SKF_GenECCKeyPair(pin);
            X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
            ECParameterSpec spec = new ECParameterSpec(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
            BCECPublicKey publicKey = new BCECPublicKey("EC", new ECPublicKeySpec(x9.getCurve().decodePoint(q), spec),
                    BouncyCastleProvider.CONFIGURATION);
            final String signPin = pin;
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The request builder streams the to-be-signed bytes into buffer and then calls
            // getSignature. The device hashes and signs those bytes with the PIN, so the private
            // key never leaves the container. The buffer is never reset, so this signer serves a
            // single request.
            ContentSigner signer = new ContentSigner() {
                @Override
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    // Algorithm identifier written into the request; it carries only this OID and
                    // no parameters.
                    return new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.501"));
                }

                @Override
                public OutputStream getOutputStream() {
                    return buffer;
                }

                @Override
                public byte[] getSignature() {
                    ECCSignatureBlob blob = new ECCSignatureBlob();
                    try {
                        ResultCode rc = container.SKF_ECCHashAndSignData(signPin, buffer.toByteArray(), blob);
                        if (rc != ResultCode.SAR_OK) {
                            throw new IllegalStateException(rc.toString());
                        }
                        // Wraps the device's r and s into the DER-encoded signature that goes into
                        // the request.
                        return new SM2Signature(blob.getR(), blob.getS()).getEncoded();
                    } catch (Exception e) {
                        // Any failure escapes through the builder as IllegalStateException and
                        // reaches the outer catch, which removes the container.
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                }
            };
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(PKCS10CertificateRequestBuilder
                    .buildCertificationRequest(new X500Name(subject), extensions, publicKey, signer));
            // The new container becomes current only after the request is built.
            containerName = name;
            return request;
        } catch (Exception e) {
            LogUtils.e(TAG, "createSM2PKCS10", e);
            try {
                // Cleanup errors are ignored so that the original failure is the one reported.
                application().SKF_DeleteContainer(name);
            } catch (SecureCoreException ignored) {
            }
            throw new StoreException("证书请求生成失败: " + e.getMessage());
        }
    }

    /**
     * 0x04 || X || Y of the certificate's subject public key
     */
    private static byte[] publicKeyOf(byte[] encodedCertificate) throws java.io.IOException {
        // Parses the DER certificate and returns the raw bit-string bytes of its subject public
        // key. Malformed input throws IOException.
        SubjectPublicKeyInfo info = new X509CertificateHolder(encodedCertificate).getSubjectPublicKeyInfo();
        return info.getPublicKeyData().getBytes();
    }

    private String pinMessage(ILocalContainer container, SecureCoreException e) {
        // Only a SAR_PININCORRECT error on an opened container gets the retry count, read from the
        // first element of GetPINRetryNum. If that query fails, the message falls back to the
        // exception text.
        if (container != null && e.getResultCode() == ResultCode.SAR_PININCORRECT) {
            try {
                return "PIN码错误，您还有" + container.GetPINRetryNum()[0] + "次机会";
            } catch (SecureCoreException ignored) {
            }
        }
        return e.toString();
    }

    private void deleteContainer(String name) throws StoreException {
        // A null name means no container held the certificate.
        if (name == null) {
            throw new StoreException("证书不存在");
        }
        try {
            ResultCode rc = application().SKF_DeleteContainer(name);
            if (rc != ResultCode.SAR_OK) {
                throw new StoreException(rc.toString());
            }
        } catch (SecureCoreException e) {
            throw new StoreException(e.toString());
        }
    }

    /**
     * Returns one entry per container whose chosen slot holds a readable certificate. Containers
     * with an empty or unreadable slot are skipped, and device errors become StoreException.
     */
    private List<ICertificate> certificates(boolean sign) throws StoreException {
        List<ICertificate> list = new ArrayList<>();
        try {
            for (String name : containerNames()) {
                AbstractCertificate cert = certificateOf(name, sign);
                if (cert != null) {
                    list.add(cert);
                }
            }
        } catch (SecureCoreException e) {
            throw new StoreException(e.toString());
        }
        return list;
    }

    /**
     * The certificate in the container's sign or encryption slot, with the private key accessible
     * when the container holds the matching key pair; null when the slot is empty.
     */
    private AbstractCertificate certificateOf(String name, boolean sign) throws SecureCoreException {
        ILocalContainer container = application().SKF_OpenContainer(name);
        byte[] encoded = container.SKF_ExportCertificate(sign);
        // A null export means the slot holds no certificate.
        if (encoded == null) {
            return null;
        }
        try {
            X509Certificate x509 = CertificateConverter.fromBinary(encoded);
            boolean hasKey = container.SKF_ExportPublicKey(sign) != null;
            return new DeviceContentSigner(x509, hasKey, device);
        } catch (CertificateException e) {
            // An unreadable certificate is logged and treated as an empty slot, so a single bad
            // container does not stop a listing.
            LogUtils.e(TAG, "certificate in " + name + " unreadable", e);
            return null;
        }
    }

    private List<String> containerNames() throws SecureCoreException {
        List<String> names = new ArrayList<>();
        // The device fills the list passed in, in the order it enumerates the containers.
        application().SKF_EnumContainer(names);
        return names;
    }

    private ILocalApplication application() throws SecureCoreException {
        // Without a device, because initialize has not run or found no context, every
        // device-backed method fails with SAR_FAIL.
        if (device == null) {
            throw new SecureCoreException(ResultCode.SAR_FAIL);
        }
        if (application == null || !application.isOpened()) {
            List<String> names = new ArrayList<>();
            device.SKF_EnumApplication(names);
            // An existing application is opened by name and a missing one is created, so the first
            // initialize for a user creates it.
            application = names.contains(APPLICATION_NAME) ? device.SKF_OpenApplication(APPLICATION_NAME)
                    : device.SKF_CreateApplication(APPLICATION_NAME);
        }
        return application;
    }
}
