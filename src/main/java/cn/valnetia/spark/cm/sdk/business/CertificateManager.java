/*
 * Keeps one certificate store per user behind a singleton and uses it to import, list, look up and
 * delete certificates, and to sign, verify, encrypt, decrypt and seal data with their keys. Most
 * methods report their outcome as a response object: 0 means success, and -1 or a passed-through
 * code means failure. initialize picks the backend from ChannelConfig.IS_UNITID, either the
 * token-backed CertificateStore or a file-backed JceeCertificateStore under the app files
 * directory. initialize must succeed before any other call, because the shared store field stays
 * null until then. Methods that read or change the store wrap their work in store.open() and
 * store.close(), and add store.save() when they change it. On the CertificateStore backend,
 * key-using methods first find the certificate's container and set it on the store, so the
 * private-key operation that follows runs against that container.
 */
package cn.valnetia.spark.cm.sdk.business;

import android.text.TextUtils;
import android.util.Log;

import cn.com.ixvolio.jcee.cm.exception.StoreException;
import cn.com.ixvolio.jcee.cm.impl.AbstractCertificate;
import cn.com.ixvolio.jcee.cm.impl.CertificateFilter;
import cn.com.ixvolio.jcee.cm.impl.CertificateIdUtil;
import cn.com.ixvolio.jcee.cm.impl.ICStore;
import cn.com.ixvolio.jcee.cm.impl.ICertificate;
import cn.com.ixvolio.jcee.cm.impl.IPrivateKey;
import cn.com.ixvolio.jcee.cm.impl.PKCS10CertificationRequest;
import cn.com.ixvolio.jcee.cm.impl.JceeCertificateStore;
import cn.com.ixvolio.jcee.codec.Base64Codec;
import cn.com.ixvolio.jcee.common.impl.SparkSignature;
import cn.com.ixvolio.jcee.common.impl.pkcs7.PKCS7Signature;
import cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateStandardizedUtil;
import cn.valnetia.gmcore.data.ResultCode;
import cn.valnetia.spark.cm.sdk.McmAppContext;
import cn.valnetia.spark.cm.sdk.common.CertificateFilterCaConstrain;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;
import cn.valnetia.spark.cm.sdk.data.response.BaseResponse;
import cn.valnetia.spark.cm.sdk.data.response.DataProcessResponse;
import cn.valnetia.spark.cm.sdk.data.response.ObjectResponse;
import cn.valnetia.spark.cm.sdk.data.response.OnlineIssueResponse;
import cn.valnetia.spark.cm.sdk.data.response.PinUpdateResponse;
import cn.valnetia.spark.cm.sdk.utils.LogUtils;
import cn.valnetia.spark.cm.sdk.business.crypto.CertificateStore;
import cn.valnetia.spark.cm.sdk.business.crypto.TokenPrivateKey;
import cn.valnetia.spark.cm.sdk.business.crypto.prefs.LastUserPreferences;

import java.io.File;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyUsage;

/**
 * 签名证书管理类
 */
public class CertificateManager {

    /**
     * Backend chosen by initialize; it stays null until then and is replaced when initialize
     * switches to a different user. Every method shares it, including the container name that the
     * lookup methods set on a CertificateStore.
     */
    private ICStore store = null;
    private static final String TAG = "unitid_mcm_sdk";
    /**
     * True only when the most recent initialize opened a store successfully; it is cleared before
     * each reopen, so a failed switch to another user leaves it false.
     */
    private boolean initialized = false;

    /**
     * Private, so the only instance is the one created by InstanceHolder.
     */
    private CertificateManager() {
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Repeating a call for the user already open returns success without touching the store. For
     * example, initialize("a") twice reopens only once, while a following initialize("b") records
     * b and reopens. A different user, or the first call, records the user and opens the backend
     * again.
     */
    public InitResult initialize(String userId) {
        InitResult result = new InitResult();
        // A null or empty id fails at once and leaves the current store and the initialized flag
        // as they were.
        if (TextUtils.isEmpty(userId)) {
            result.setSuccess(false);
            result.setMessage("userId param can not be null or empty");
            return result;
        }
        if (initialized) {
            // The previous user comes from LastUserPreferences rather than from a field, so the
            // same-user check compares against the persisted value.
            String lastUser = LastUserPreferences.getInstance().getLastUserId();
            if (userId.equals(lastUser)) {
                result.setMessage("success");
                result.setSuccess(true);
                return result;
            }
        }

        // The user is recorded before the store is opened, so it stays recorded even if the open
        // fails. Because initialized is then false, the next call for the same user still reopens.
        LastUserPreferences.getInstance().saveLastUserId(userId);
        //保存当前登录用户
        LastUserPreferences.getInstance().saveLastUserId(userId);
        // Cleared before the open, so a failed open reports not initialized instead of keeping the
        // previous user's status.
        this.initialized = false;
        if (ChannelConfig.IS_UNITID) {
            ResultCode rc = openUnitidStore(userId);
            if (ResultCode.SAR_OK == rc) {
                result.setSuccess(true);
                result.setMessage("success");
                this.initialized = true;
            } else {
                result.setSuccess(false);
                // On the unitid path the failure message is the ResultCode's string form.
                result.setMessage(rc.toString());
            }
        } else {
            // The standard path sets initialized only when the returned result reports success.
            result = openStandardStore(userId);
            if (result.isSuccess()) {
                this.initialized = true;
            }
        }
        return result;
    }

    /**
     * Calls shutdown before getInstance, then initializes that instance with the user id and
     * returns its result code. store is assigned even when that initialization fails.
     */
    private ResultCode openUnitidStore(String userId) {
        CertificateStore.shutdown();
        store = CertificateStore.getInstance();
        return CertificateStore.getInstance().initialize(userId);
    }

    /**
     * Builds the path <files dir>/<userId>/certificate.store, creating the user directory if it is
     * missing. For example, user u1 gets <files dir>/u1/certificate.store. The result of mkdirs is
     * not checked, and the returned result reports success whenever no exception is thrown.
     */
    private InitResult openStandardStore(String userId) {
        String userCertBaseDir = McmAppContext.getInstance().getFilesDir().getAbsolutePath() + File.separator + userId;
        File dirFile = new File(userCertBaseDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        String userCertPath = userCertBaseDir + File.separator + "certificate.store";
        store = JceeCertificateStore.getInstance(userCertPath);
        InitResult result = new InitResult();
        result.setMessage("success");
        result.setSuccess(true);
        return result;
    }

    /**
     * Returns the single manager. Call initialize on it before any store-using method.
     */
    public static CertificateManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Looks up a certificate by id in an opened store and wraps it as a Certificate. On the
     * CertificateStore backend it also sets that certificate's container as current, so later
     * private-key calls reach it. Any exception becomes ret -1 carrying the exception message, and
     * the store is closed either way.
     */
    public ObjectResponse getCertificate(String id) {
        try {
            store.open();
            ICertificate rtvCert = store.getCertificate(id);
            Certificate cert = new Certificate(rtvCert);
            //find container name for later access private
            if (store instanceof CertificateStore) {
                // The container is found from the certificate id, not from the certificate object.
                String containerId = ((CertificateStore) store).findContainerById(id);
                ((CertificateStore) store).setContainerName(containerId);
            }
            return new ObjectResponse(0, "", cert);
        } catch (Exception e) {
            return new ObjectResponse(-1, e.getMessage(), null);
        } finally {
            store.close();
        }
    }

    /**
     * 根据证书id查询证书
     *
     * @param id 证书ID
     * @return 证书对象
     */
    public ObjectResponse queryCertificate(String id, boolean isSignCert) {
        // isSignCert is passed to the store's two-argument lookup to select which certificate of
        // the id is wanted; the caller in this class that encrypts and decrypts passes false. A
        // null result is turned into ret -1 here instead of being left to fail later.
        ObjectResponse response;
        try {
            store.open();
            ICertificate rtvCert = store.getCertificate(id, isSignCert);
            if (rtvCert == null) {
                response = new ObjectResponse(-1, "未查询到加密证书", null);
            } else {
                Certificate cert = new Certificate(rtvCert);
                //find container name for later access private
                if (store instanceof CertificateStore) {
                    String containerId = ((CertificateStore) store).findContainerById(id);
                    ((CertificateStore) store).setContainerName(containerId);
                }
                response = new ObjectResponse(0, "", cert);
            }

        } catch (Exception e) {
            // Exceptions are logged before being turned into ret -1; a null result is not logged.
            LogUtils.e(TAG, "", e);
            return new ObjectResponse(-1, e.getMessage(), null);
        } finally {
            store.close();
        }
        return response;
    }

    /**
     * 删除证书信息
     */
    public ObjectResponse deleteCertificate(String id) {
        // Reuses getCertificate, which opens and closes the store itself, then opens the store
        // again for the removal. A failed lookup is returned unchanged.
        ObjectResponse response = this.getCertificate(id);
        if (response.getRet() == 0) {
            Certificate cert = (Certificate) response.getObject();
            try {
                store.open();
                // The unitid backend removes the certificate through its own method and reports
                // failure as false. The standard store deletes by the underlying certificate and
                // signals failure only by throwing.
                if (ChannelConfig.IS_UNITID) {
                    boolean result = ((CertificateStore) store).removeCertificate(cert);
                    if (!result) {
                        return new ObjectResponse(-1, "证书删除失败", null);
                    }
                } else {
                    store.deleteCertificate(cert.getX509Certificate());
                }
                return new ObjectResponse(0, "证书删除成功", null);
            } catch (Exception e) {
                LogUtils.e(TAG, "", e);
                return new ObjectResponse(-1, e.getMessage(), null);
            } finally {
                // The store is saved on every path after the lookup, including a failed or
                // throwing removal, and only then closed.
                store.save();
                store.close();
            }
        }
        return response;
    }

    /**
     * Changes the PIN of the key behind certificate id. It looks the certificate up, makes its
     * container current, changes the PIN on the private key, and writes the updated key back to
     * the store. A lookup failure returns -1 with the lookup's message.
     */
    public BaseResponse updatePin(String id, String oldPin, String newPin) {
        BaseResponse response = new BaseResponse();
        ObjectResponse rsp = this.getCertificate(id);
        if (rsp.getRet() == 0) {
            try {
                Certificate cert = (Certificate) rsp.getObject();
                if (store instanceof CertificateStore) {
                    String containerName = ((CertificateStore) store).findContainerName(cert);
                    ((CertificateStore) store).setContainerName(containerName);
                }
                AbstractCertificate ac = cert.getX509Certificate();
                if (ac.isPrivateKeyAccessible()) {
                    IPrivateKey pk = ac.getPrivateKey();
                    // The cast requires a TokenPrivateKey. A key of another type throws a
                    // ClassCastException, which the catch reports as -1.
                    PinUpdateResponse ur = ((TokenPrivateKey) pk).changePin(oldPin, newPin);
                    if (ur.isSuccess()) {
                        // The store is opened only after the PIN change succeeds, because
                        // getCertificate has already closed it. The updated key is written in this
                        // newly opened session.
                        store.open();
                        store.updatePrivateKey(pk);
                        LogUtils.e("updatePin", cert.getSubject() + " pin updated");
                        response.setRet(0);
                    } else {
                        response.setRet(-1);
                        response.setMessage(ur.getMessage());
                    }
                } else {
                    response.setRet(-1);
                    response.setMessage("private key is not accessible");
                }

            } catch (Exception e) {
                LogUtils.e(TAG, "", e);
                response.setRet(-1);
                response.setMessage(e.getMessage());
            } finally {
                // Save and close run whenever the lookup succeeded, whether the PIN change worked,
                // was refused or threw.
                store.save();
                store.close();
            }
        } else {
            response.setRet(-1);
            response.setMessage(rsp.getMessage());
        }

        return response;
    }

    /**
     * 导入证书和加密后的私钥
     */
    public ObjectResponse importCertificateWithKey(OnlineIssueResponse response, String pin) {
        // Imports the issued signing certificate and reads it back from the store. When an
        // encryption certificate, an enveloped encryption key and a pin are all present, it also
        // imports them, passing the signing certificate's private key and the pin. Returns the
        // signing certificate wrapped as a Certificate.
        ObjectResponse objResponse = null;
        try {
            store.open();
            // 导入签名证书内容
            String content = response.getSignCert();
            // Accepts Base64 or PEM text. Unparseable or null content gives null here, which ends
            // as ret -1 "certificate import failed".
            X509Certificate requestKeyCert = parseCertificate(content);
            if (requestKeyCert != null) {
                CertificateIdUtil.getKeyId(requestKeyCert.getPublicKey());
                // On the unitid backend this import passes true to importCertificateToContainer,
                // whereas importCertificate passes false.
                if (ChannelConfig.IS_UNITID) {
                    ((CertificateStore) store).importCertificateToContainer(requestKeyCert, true);
                } else {
                    store.importCertificate(requestKeyCert);
                }
                // The store is saved and opened again before the signing certificate is read back,
                // so that lookup runs against the saved contents.
                store.save();
                store.open();

                // The stored counterpart is needed because its private key is passed to the
                // enveloped-key import below.
                ICertificate importedReqCert = store.getCertificate(requestKeyCert);
                //判断内容
                if (response.getEncCert() != null && response.getEncKey() != null && pin != null) {
                    // 释放并保存密钥
                    X509Certificate encKeyCert = CertificateConverter.fromBase64(response.getEncCert());
                    // The enveloped key arrives as Base64 and is decoded to raw bytes before
                    // import. The encryption certificate itself must be Base64, because PEM is not
                    // handled on this line.
                    byte[] encKey = Base64Codec.decode(response.getEncKey());

                    store.importCertificateAndEnvelopedPrivateKey(encKeyCert, encKey, importedReqCert.getPrivateKey(),
                            pin, new Date());
                }
                Certificate cert = new Certificate(importedReqCert);
                objResponse = new ObjectResponse(0, "", cert);
            }
            // Reached with null only when the signing certificate failed to parse; every exception
            // is handled by the catch instead.
            if (objResponse == null) {
                objResponse = new ObjectResponse(-1, "certificate import failed", null);
            }
        } catch (Exception e) {
            LogUtils.e("importCertificate", "importCertificate " + e.getMessage(), e);
            objResponse = new ObjectResponse(-1, e.getMessage(), null);
        } finally {
            // Save runs even after a failure, followed by close.
            store.save();
            store.close();
        }
        return objResponse;
    }

    /**
     * 导入证书
     */
    public synchronized ObjectResponse importCertificate(OnlineIssueResponse response) {

        // The only synchronized method in the class, so two imports through it cannot interleave
        // their open, save and close cycles. The signing and encryption certificates are imported
        // independently, and the call succeeds if either one is imported. For example, an
        // unparseable signing certificate plus a valid encryption certificate still returns 0
        // "success".
        ObjectResponse objResponse = null;
        try {
            store.open();
            // 导入签名证书内容
            String content = response.getSignCert();
            // parseCertificate absorbs a null or bad signing certificate by returning null, so a
            // missing signing certificate does not throw here.
            X509Certificate signCert = parseCertificate(content);
            if (signCert != null) {
                if (ChannelConfig.IS_UNITID) {
                    ((CertificateStore) store).importCertificateToContainer(signCert, false);
                } else {
                    store.importCertificate(signCert);
                }
                objResponse = new ObjectResponse(0, "success", null);
            }
            //判断的扩展内容
            if (response.getEncCert() != null) {
                X509Certificate eCert = parseCertificate(response.getEncCert());
                String encKey = response.getEncKey();
                if (eCert != null) {
                    // The private-key argument is null, and the encryption key is passed as the
                    // received string rather than being decoded, unlike importCertificateWithKey.
                    store.importCertificateAndPrivateKey(eCert, null, encKey, new Date());
                    objResponse = new ObjectResponse(0, "success", null);
                }
            }
            if (objResponse == null) {
                objResponse = new ObjectResponse(-1, "certificate import failed", null);
            }
        } catch (Exception e) {
            LogUtils.e("importCertificate", "importCertificate " + e.getMessage(), e);
            objResponse = new ObjectResponse(-1, e.getMessage(), null);
        } finally {
            store.save();
            store.close();
        }
        return objResponse;
    }

    /**
     * 查询签名证书
     **/
    public ArrayList<Certificate> getDualCertificates() {
        // Pairs signing certificates with encryption certificates that share the same notBefore
        // date. A signing certificate that finds a partner is marked double and gets the partner's
        // id as encCertId. Only certificates with the digitalSignature usage are returned. A
        // failed listing arrives as an empty list and gives an empty result, and any exception is
        // printed and returns the list built so far.
        ArrayList<Certificate> signCerts = new ArrayList<>();
        try {
            List<Certificate> certs = (ArrayList<Certificate>) listAllCertificates().getObject();
            Map<String, Certificate> eCertMap = null;
            if (certs != null) {
                // The capacity is half the certificate count, on the expectation that about half
                // are encryption certificates. The map grows beyond that if needed.
                eCertMap = new HashMap<>(certs.size() / 2);
            }
            for (Certificate cert : certs) {
                if (cert.getX509Certificate().hasKeyUsage(new int[]{KeyUsage.dataEncipherment})) {
                    // Keyed by the string form of notBefore. Two encryption certificates with the
                    // same notBefore therefore overwrite each other, and the later one in the list
                    // is kept.
                    eCertMap.put(cert.getNotBefore().toString(), cert);
                }
                // A certificate carrying both usages is both indexed above and collected here. The
                // serial-number check below stops it from pairing with itself.
                if (cert.getX509Certificate().hasKeyUsage(new int[]{KeyUsage.digitalSignature})) {
                    signCerts.add(cert);
                }
            }
            for (Certificate info : signCerts) {
                Certificate cert = eCertMap.get(info.getNotBefore().toString());
                // The Date equality is checked again after the string-keyed lookup. Serial numbers
                // are compared without regard to case, so "0A1F" and "0a1f" count as the same
                // certificate and do not form a pair.
                if (cert != null && cert.getNotBefore().equals(info.getNotBefore())
                        && !cert.getSerialNumber().equalsIgnoreCase(info.getSerialNumber())) {
                    // 双证书存在
                    info.setDouble(true);
                    info.setEncCertId(cert.getId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signCerts;
    }

    /**
     * Filters all certificates by optional criteria, where null means no filter. iscacert keeps CA
     * or non-CA certificates. issuerdn lists issuer certificates in Base64 or PEM, and their
     * subjects become the issuer DNs to match. issigncert keeps certificates with the
     * digitalSignature usage (true) or the dataEncipherment usage (false). On failure it returns
     * -1 with whatever certificates were converted before the exception.
     */
    @Deprecated
    public ObjectResponse listCertificates(Boolean iscacert,
                                           List<String> issuerdn, Boolean issigncert) {
        String message = "";
        List certificates = new ArrayList(4);
        int ret = 0;
        try {
            store.open();
            List<ICertificate> rtvList = new ArrayList(4);
            // The standard store path applies every supplied filter in turn: CA, then issuer DN,
            // then key usage.
            if (!(store instanceof CertificateStore)) {
                rtvList = store.getCertificate();
                rtvList = iscacert == null ? rtvList : CertificateFilter.filterByCa(
                        rtvList, iscacert ? CertificateFilterCaConstrain.CA.value() :
                                CertificateFilterCaConstrain.NotCA.value());

                if (issuerdn != null && issuerdn.size() > 0) {
                    List<String> dns = new ArrayList(6);
                    // Issuer entries that fail to parse are skipped. If none parse, the issuer
                    // filter is not applied at all rather than matching nothing.
                    for (String certBase64 : issuerdn) {
                        X509Certificate xc = parseCertificate(certBase64);
                        if (xc != null) {
                            dns.add(CertificateStandardizedUtil.getSubject(xc));
                        }
                    }
                    if (dns.size() > 0) {
                        String[] dn = dns.toArray(new String[]{});
                        rtvList = CertificateFilter.filterByIssuerDN(rtvList, dn);
                    }
                }
                if (issigncert != null) {
                    if (issigncert) {
                        rtvList = CertificateFilter.filterByKeyUsage(rtvList, new int[]{KeyUsage.digitalSignature});
                    } else {
                        rtvList = CertificateFilter.filterByKeyUsage(rtvList, new int[]{KeyUsage.dataEncipherment});
                    }
                }
            } else {
                // On the CertificateStore backend a non-null issigncert takes the store's own
                // signature or encryption list, and iscacert and issuerdn are then not applied.
                // The CA and issuer filters run only when issigncert is null.
                if (issigncert != null) {
                    if (issigncert) {
                        rtvList = ((CertificateStore) store).getSignatureCertificates();
                    } else {
                        rtvList = ((CertificateStore) store).getEncryptionCertificates();
                    }
                } else {
                    rtvList = store.getCertificate();

                    rtvList = iscacert == null ? rtvList : CertificateFilter.filterByCa(
                            rtvList, iscacert ? CertificateFilterCaConstrain.CA.value() :
                                    CertificateFilterCaConstrain.NotCA.value());

                    if (issuerdn != null && issuerdn.size() > 0) {
                        List<String> dns = new ArrayList(6);
                        for (String certBase64 : issuerdn) {
                            X509Certificate xc = parseCertificate(certBase64);
                            if (xc != null) {
                                dns.add(CertificateStandardizedUtil.getSubject(xc));
                            }
                        }
                        if (dns.size() > 0) {
                            String[] dn = dns.toArray(new String[]{});
                            rtvList = CertificateFilter.filterByIssuerDN(rtvList, dn);
                        }
                    }
                }
            }
            // Conversion happens after filtering, so only matching certificates are wrapped.
            for (ICertificate x509 : rtvList) {
                Certificate c = new Certificate(x509);
                certificates.add(c);
            }
        } catch (Exception e) {
            ret = -1;
            message = "certificate store failed: " + e.getMessage();
        } finally {
            store.close();
        }
        return new ObjectResponse(ret, message, certificates);
    }

    /**
     * Unfiltered listing used by getDualCertificates. On failure it returns ret -1 with the
     * certificates converted so far, which is empty if the failure came before conversion.
     */
    private ObjectResponse listAllCertificates() {
        String message = "";
        List certificates = new ArrayList(4);
        int ret = 0;
        try {
            store.open();
            List<ICertificate> rtvList = new ArrayList(4);
            rtvList = store.getCertificate();
            for (ICertificate x509 : rtvList) {
                Certificate c = new Certificate(x509);
                certificates.add(c);
            }
        } catch (Exception e) {
            ret = -1;
            message = "certificate store failed: " + e.getMessage();
        } finally {
            store.close();
        }
        return new ObjectResponse(ret, message, certificates);
    }

    // 使用加密证书公钥加密
    public DataProcessResponse encryptWithPublicKey(String certId, String original) {
        // Encrypts original with the public key of the encryption certificate found by
        // queryCertificate(certId, false) and returns the ciphertext as Base64. A failed lookup
        // passes its code and message through with an empty result.
        DataProcessResponse response;
        String rs = "";
        ObjectResponse rsp = this.queryCertificate(certId, false);//获取加密证书
        if (rsp.getRet() == 0) {
            Certificate cert = (Certificate) rsp.getObject();
            // Sets the container from the certificate object for both RSA and other keys. Other
            // keys set it a second time from the id below.
            if (store instanceof CertificateStore) {
                String containerName = ((CertificateStore) store).findContainerName(cert);
                ((CertificateStore) store).setContainerName(containerName);
            }
            try {
                // RSA公钥加密的明文长度上限为密钥字节数减11
                if ("RSA".equals(cert.getX509Certificate().getAlgorithm())) {
                    // The length is taken in bytes of original's default-charset encoding. For a
                    // 2048-bit key the limit is 2048 / 8 - 11 = 245 bytes, so a 246-byte input
                    // returns -1 without any encryption.
                    int length = cert.getX509Certificate().getKeyLength() / 8 - 11;
                    if (original.getBytes().length > length) {
                        response = new DataProcessResponse(-1, "data length is too long", rs);
                        return response;
                    }
                    byte[] encBytes = cert.getX509Certificate().publicEncrypt(original);
                    rs = Base64Codec.encode(encBytes);//因为加密后的byte数组无法打印，这里转换成base64的字符串
                    response = new DataProcessResponse(0, "", rs);
                    return response;
                }
                // Only non-RSA keys reach this point. For them the container is reset from the
                // certificate id before encrypting, and no length limit is checked.
                if (store instanceof CertificateStore) {
                    String containerName = ((CertificateStore) store).findContainerById(certId);
                    ((CertificateStore) store).setContainerName(containerName);
                }
                byte[] encBytes = cert.getX509Certificate().publicEncrypt(original);
                rs = Base64Codec.encode(encBytes);//因为加密后的byte数组无法打印，这里转换成base64的字符串
                response = new DataProcessResponse(0, "", rs);
            } catch (Exception e) {
                response = new DataProcessResponse(-1, e.getMessage(), rs);
            }
        } else {
            response = new DataProcessResponse(rsp.getRet(), rsp.getMessage(), rs);
        }
        return response;
    }

    // 私钥解密
    public DataProcessResponse decryptData(String certId, String content, String pin) {
        // Decrypts content with the private key of the encryption certificate for certId, unlocked
        // by pin. The plaintext bytes become a String in the platform default charset. Store and
        // other exceptions are handled alike, returning -1 with the exception message and an empty
        // result.
        DataProcessResponse response;
        ObjectResponse rsp = this.queryCertificate(certId, false);
        if (rsp != null && rsp.getRet() == 0) {
            Certificate cert = (Certificate) rsp.getObject();
            try {
                if (store instanceof CertificateStore) {
                    String containerName = ((CertificateStore) store).findContainerById(certId);
                    ((CertificateStore) store).setContainerName(containerName);
                }
                byte[] plainByte = cert.getX509Certificate().privateDecrypt(content, pin);
                String plainText = new String(plainByte);
                response = new DataProcessResponse(0, "", plainText);
            } catch (StoreException e) {
                LogUtils.e(TAG, "decrypt", e);
                response = new DataProcessResponse(-1, e.getMessage(), "");
            } catch (Exception e) {
                LogUtils.e(TAG, "decrypt", e);
                response = new DataProcessResponse(-1, e.getMessage(), "");
            }
            return response;
        }

        // Reached when the lookup failed; its code and message are passed through.
        response = new DataProcessResponse(rsp.getRet(), rsp.getMessage(), "");
        return response;
    }

    /**
     * 对任意数据进行PKCS7签名
     *
     * @param p1Cert
     * @param original 请求签名的原文
     * @param pin      证书PIN
     * @return Base64编码的PKCS7签名
     */
    public DataProcessResponse signPkcs7Data(Certificate p1Cert, String original, String pin, boolean detachedSign) {
        // Makes p1Cert's container current, then asks the certificate for a PKCS#7 signature over
        // original and returns it as Base64. detachedSign is passed straight to pkcs7. The store
        // is not opened, so p1Cert must already carry a usable certificate, for example one from
        // getCertificate.
        DataProcessResponse response = null;
        String rs = "";
        try {
            if (store instanceof CertificateStore) {
                String containerName = ((CertificateStore) store).findContainerName(p1Cert);
                ((CertificateStore) store).setContainerName(containerName);
            }
            byte[] ret = p1Cert.getX509Certificate().pkcs7(original, detachedSign, pin);
            // 签名值
            rs = Base64Codec.encode(ret);
            response = new DataProcessResponse(0, "", rs);
        } catch (Exception e) {
            LogUtils.e(TAG, "" + e.getMessage());
            response = new DataProcessResponse(-1, e.getMessage(), rs);
        }
        return response;
    }


    /**
     * 对任意字节数据进行PKCS7签名
     *
     * @param original 请求签名的原文
     * @param pin      证书PIN
     * @return Base64编码的PKCS7签名
     */
    public DataProcessResponse signPkcs7Bytes(Certificate cert, byte[] original, String pin, boolean detachedSign) {
        // Byte-array counterpart of signPkcs7Data, with the same container step, Base64 result and
        // error handling.
        DataProcessResponse response = null;
        String rs = "";
        try {
            if (store instanceof CertificateStore) {
                String containerName = ((CertificateStore) store).findContainerName(cert);
                ((CertificateStore) store).setContainerName(containerName);
            }
            byte[] ret = cert.getX509Certificate().pkcs7(original, detachedSign, pin);
            // 签名值
            rs = Base64Codec.encode(ret);
            response = new DataProcessResponse(0, "", rs);
        } catch (Exception e) {
            LogUtils.e(TAG, "" + e.getMessage());
            response = new DataProcessResponse(-1, e.getMessage(), rs);
        }
        return response;
    }

    /**
     * 对摘要进行P1签名
     *
     * @param digest           hash value of original data
     * @param signatureOID
     * @param keyContainerPass
     * @return the data of the signature
     */
    public DataProcessResponse signDigest(Certificate signCert, byte[] digest, String signatureOID, String keyContainerPass) {
        // Signs a digest the caller has already computed, so no hashing happens here. signatureOID
        // and the container password are passed to pkcs1Digest unchanged. Failure gives -1 with an
        // empty result.
        DataProcessResponse response;
        String signDateStr = "";
        try {
            if (store instanceof CertificateStore) {
                String containerName = ((CertificateStore) store).findContainerName(signCert);
                ((CertificateStore) store).setContainerName(containerName);
            }
            byte[] signedData = signCert.getX509Certificate().pkcs1Digest(digest, signatureOID, keyContainerPass);
            signDateStr = Base64Codec.encode(signedData);
            response = new DataProcessResponse(0, "", signDateStr);
        } catch (Exception e) {
            response = new DataProcessResponse(-1, e.getMessage(), signDateStr);
        }
        return response;
    }

    /**
     * 对任意数据进行PKCS1签名
     *
     * @param p1Cert   the cert used to sign the data
     * @param original 请求签名的原文
     * @param pin      证书PIN
     * @return Base64编码的PKCS1签名值
     */

    public DataProcessResponse signPkcs1Bytes(Certificate p1Cert, byte[] original, String pin) {
        // Byte-array counterpart of signPkcs1; both set the container first and return a Base64
        // PKCS#1 signature or -1 with the exception message.
        DataProcessResponse response;
        String rs = "";
        try {
            if (store instanceof CertificateStore) {
                String containerName = ((CertificateStore) store).findContainerName(p1Cert);
                ((CertificateStore) store).setContainerName(containerName);
            }
            byte[] ret = p1Cert.getX509Certificate().pkcs1(original, pin);
            // (pkcs1签名值)
            rs = Base64Codec.encode(ret);
            response = new DataProcessResponse(0, "", rs);
        } catch (Exception e) {
            response = new DataProcessResponse(-1, e.getMessage(), rs);
        }
        return response;
    }

    /**
     * 对任意数据进行PKCS1签名
     *
     * @param p1Cert   the cert used to sign the data
     * @param original 请求签名的原文
     * @param pin      证书PIN
     * @return Base64编码的PKCS1签名值
     */
    public DataProcessResponse signPkcs1(Certificate p1Cert, String original, String pin) {
        // Signs original directly, leaving any hashing to the certificate's pkcs1 method, unlike
        // signDigest, which receives a finished digest.
        DataProcessResponse response;
        String rs = "";
        try {
            if (store instanceof CertificateStore) {
                String containerName = ((CertificateStore) store).findContainerName(p1Cert);
                ((CertificateStore) store).setContainerName(containerName);
            }
            byte[] ret = p1Cert.getX509Certificate().pkcs1(original, pin);
            // (pkcs1签名值)
            rs = Base64Codec.encode(ret);
            response = new DataProcessResponse(0, "", rs);
        } catch (Exception e) {
            response = new DataProcessResponse(-1, e.getMessage(), rs);
        }
        return response;
    }

    /**
     * 本地P1签名
     */
    public DataProcessResponse signWithPrivateKey(String id, String original, String keyContainerPin) {
        // Looks up the certificate by id, then signs original with its private key and returns a
        // Base64 PKCS#1 signature. On the unitid backend the lookup asks specifically for the
        // signing certificate; the standard store looks up by id alone. A failed lookup passes its
        // code and message through.
        DataProcessResponse response;
        String signResult = "";
        ObjectResponse rsp;
        Certificate cert;
        if (ChannelConfig.IS_UNITID) {
            rsp = this.queryCertificate(id, true);
        } else {
            rsp = this.getCertificate(id);
        }
        if (rsp.getRet() == 0) {
            cert = (Certificate) rsp.getObject();
            try {
                if (store instanceof CertificateStore) {
                    String containerName = ((CertificateStore) store).findContainerName(cert);
                    ((CertificateStore) store).setContainerName(containerName);
                }
                byte[] signedData = cert.getX509Certificate().pkcs1(original, keyContainerPin);
                signResult = Base64Codec.encode(signedData);
                response = new DataProcessResponse(0, "", signResult);
            } catch (Exception e) {
                LogUtils.e(TAG, "p1Sign --> " + e.getMessage());
                response = new DataProcessResponse(-1, e.getMessage(), signResult);
            }
            return response;
        }
        response = new DataProcessResponse(rsp.getRet(), rsp.getMessage(), signResult);
        return response;
    }

    /**
     * 远程或本地申请证书时生成pkcs10
     *
     * @param subjectDN    typically required
     * @param extensions   typically required
     * @param keyContainer the name of the container with which to generate the key-pair
     * @param pin          PIN of certificate private key
     */
    public ObjectResponse createCertificateRequest(String subjectDN, List<Extension> extensions,
                                                   String keyContainer, String pin, String algorithm) {
        // A value of "SM2", in any letter case, creates an SM2 request. Any other algorithm value,
        // including null, creates an RSA request with a 2048-bit key. The key pair is generated in
        // keyContainer under pin, and the store is saved and closed even on failure.
        ObjectResponse response;
        try {
            store.open();
            PKCS10CertificationRequest pkcs10Req;
            if ("SM2".equalsIgnoreCase(algorithm)) {
                pkcs10Req = store.createSM2PKCS10(subjectDN, extensions, keyContainer, pin);
            } else {
                pkcs10Req = store.createRSAPKCS10(subjectDN, extensions, keyContainer, pin, 2048);
            }
            response = new ObjectResponse(0, "", pkcs10Req);
        } catch (Exception e) {
            LogUtils.e(TAG, "createPKCS10:" + e.getMessage());
            response = new ObjectResponse(-1, e.getMessage(), null);
        } finally {
            store.save();
            store.close();
        }
        return response;
    }

    /**
     * 根据原证书重新生成pkcs10（只更换公钥）
     */
    public ObjectResponse recreateCertificateRequest(Certificate cert, String pwd) {
        // Builds a new PKCS#10 request from an existing certificate. The first argument to
        // recreatePKCS10 is always null and pwd goes second. A certificate without an underlying
        // X.509 object gives -1.
        ObjectResponse response;
        try {
            ICertificate x509Cert = cert.getX509Certificate();
            String keyContainerPwd = null;
            if (x509Cert != null) {
                PKCS10CertificationRequest reqCert = x509Cert.recreatePKCS10(keyContainerPwd, pwd);
                response = new ObjectResponse(0, "", reqCert);
            } else {
                response = new ObjectResponse(-1, "签名证书未提取到", null);
            }
        } catch (Exception e) {
            Log.w(TAG, "", e);
            response = new ObjectResponse(-1, e.getMessage(), null);
        }
        return response;
    }

    /**
     * Content starting with the PEM certificate header is parsed as PEM, and anything else as
     * Base64. Any failure, including null content, is logged and returns null, so callers test for
     * null instead of catching.
     */
    private X509Certificate parseCertificate(String content) {
        X509Certificate cert = null;
        try {
            if (!content.startsWith("-----BEGIN CERTIFICATE-----")) {
                cert = CertificateConverter.fromBase64(content);
            } else {
                cert = CertificateConverter.fromPEMString(content);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
        return cert;
    }

    /**
     * 本地验证签名
     * 只验证原文生成的签名
     */
    public boolean verifySignature(String signed, String originData, String encodeCert) {
        // The unitid backend verifies through its own store method. Otherwise the Base64
        // certificate (PEM is not accepted) supplies the public key and the algorithm, and the
        // Base64 signature is checked against the default-charset bytes of originData. Any
        // exception returns false, the same as a signature that does not verify.
        boolean result = false;
        try {
            if (ChannelConfig.IS_UNITID) {
                result = ((CertificateStore) store).verifySignature(signed, originData, encodeCert);
            } else {
                X509Certificate x509Cert = CertificateConverter.fromBase64(encodeCert);

                // The algorithm is chosen from the certificate's own signature-algorithm OID. The
                // one OID tested here maps to a name through SparkAlgorithmIdentifier, and every
                // other OID falls back to SHA1withRSA.
                String algOID = x509Cert.getSigAlgOID();

                String signAlgorithm;
                if (algOID.equals("1.2.156.10197.1.501")) {
                    signAlgorithm = SparkAlgorithmIdentifier.getAlgorithmName(algOID);
                } else {
                    signAlgorithm = "SHA1withRSA";
                }
                SparkSignature signature = SparkSignature.getInstance(signAlgorithm);
                signature.initVerify(x509Cert.getPublicKey());

                signature.update(originData.getBytes());

                byte[] sign = Base64Codec.decodeBytes(signed.getBytes());
                result = signature.verify(sign);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
        return result;
    }

    /**
     * Does not use the store. For a detached signature, signedData is fed to the verifier as
     * content before verify; otherwise it is not used. Failures are thrown as SignatureException
     * rather than returned as a response.
     */
    public boolean verifyPkcs7Signature(String signedData, String savedCertContainer, boolean detachedSign) throws SignatureException {
        // 通过pkcsSignature的内容创建PKCS
        PKCS7Signature newPKCS = new PKCS7Signature();
        if (detachedSign) {
            newPKCS.update(signedData.getBytes());
        }
        return newPKCS.verify(savedCertContainer, detachedSign);
    }

    // 全文签封
    public DataProcessResponse sealEnvelope(Certificate cert, String src) {
        // Seals the default-charset bytes of src with the certificate and returns Base64. No PIN
        // is taken, and failure gives -1 with an empty result.
        DataProcessResponse response;
        try {
            if (store instanceof CertificateStore) {
                String containerName = ((CertificateStore) store).findContainerName(cert);
                ((CertificateStore) store).setContainerName(containerName);
            }
            byte[] encBytes = cert.getX509Certificate().envelopeSeal(src.getBytes());
            String encData = Base64Codec.encode(encBytes);
            response = new DataProcessResponse(0, "", encData);
        } catch (Exception e) {
            response = new DataProcessResponse(-1, e.getMessage(), "");
        }
        return response;
    }

    // 全文解封
    public DataProcessResponse openEnvelope(Certificate cert, String src, String pin) {
        // The container lookup sits outside the try, so an exception there reaches the caller
        // instead of becoming -1. src must be the Base64 text that sealEnvelope returns, and the
        // opened bytes are read back as UTF-8.
        DataProcessResponse response;
        if (store instanceof CertificateStore) {
            String containerName = ((CertificateStore) store).findContainerName(cert);
            ((CertificateStore) store).setContainerName(containerName);
        }
        try {
            byte[] srcBytes = cert.getX509Certificate().envelopeOpen(Base64Codec.decode(src), pin);
            String encData = new String(srcBytes, "UTF-8");
            response = new DataProcessResponse(0, "", encData);
        } catch (Exception e) {
            e.printStackTrace();
            response = new DataProcessResponse(-1, e.getMessage(), "");
        }
        return response;
    }

    /**
     * Loaded on the first getInstance call, so the single manager is created lazily and only once,
     * relying on Java class initialization for thread safety.
     */
    private static class InstanceHolder {
        private static final CertificateManager INSTANCE = new CertificateManager();
    }
}
