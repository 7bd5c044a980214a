/*
 * Stores per-user certificate flags as booleans in a preference file. The enterprise flag is keyed
 * by the bare user id, and the personal flag by the user id plus "person". Each setter and getter
 * refuses a null or empty id and logs an error; in that case the getters return false and the
 * setters write nothing. Every other method here is an alias that routes to one of these two keys.
 */
package cn.valnetia.electronic.signature.account;

import cn.valnetia.baselibrary.utils.GeneralUtils;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.spark.cm.sdk.utils.BaseSharedPreference;

/**
 * 证书相关配置存储
 */
public class CertificatePref extends BaseSharedPreference {
    /**
     * Single shared instance, created lazily by getInstance. It is volatile so that the
     * double-checked lock publishes a fully constructed object to other threads.
     */
    private static volatile CertificatePref instance;
    private boolean signed=false;

    public static CertificatePref getInstance() {
        if (instance == null) {
            synchronized (CertificatePref.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    instance = new CertificatePref();
                }
            }
        }
        return instance;
    }

    private CertificatePref() {
        // Binds the store to the application-wide context from EApplication and a fixed preference
        // file name.
        super(EApplication.getInstance(), "cn.valnetia.hx.sharedpref.certificate.helper");
    }
    public void setCertified(String userId ,boolean signed){
        if (GeneralUtils.isNullOrEmpty(userId)) {
            Logger.e("userId can not be null");
            return;
        }
        this.signed=signed;
        // The key is the user id itself, the same key isCertified reads. A key that was never
        // written reads back as false.
        asyncSaveBoolean(userId,signed);
    }
    public boolean isCertified(String userId){
        if (GeneralUtils.isNullOrEmpty(userId)) {
            Logger.e("userId can not be null");
            return false;
        }
        return getBoolean(userId,false);
    }
    public void setPersonCertified(String userId ,boolean signed){
        if (GeneralUtils.isNullOrEmpty(userId)) {
            Logger.e("userId can not be null");
            return;
        }
        this.signed=signed;
        // The "person" suffix keeps this flag apart from the enterprise flag stored under the bare
        // id. For example, user "u1" writes key "u1person".
        asyncSaveBoolean(userId+"person",signed);
    }
    public boolean isPersonCertified(String userId){
        if (GeneralUtils.isNullOrEmpty(userId)) {
            Logger.e("userId can not be null");
            return false;
        }
        return getBoolean(userId+"person",false);
    }

    /** 企业证书标记即 setCertified 所存的值 */
    public void setHasEnterpriseCert(String userId, boolean has) {
        setCertified(userId, has);
    }

    public boolean hasEnterpriseCert(String userId) {
        return isCertified(userId);
    }

    public void setEnterpriseCommitted(String userId, boolean committed) {
        setCertified(userId, committed);
    }

    /**
     * Stores has as the enterprise flag and removes nothing, so clearing means passing false.
     */
    public void clearCertificates(String userId, boolean has) {
        setCertified(userId, has);
    }

    /** 个人证书标记即 setPersonCertified 所存的值 */
    public void setHasPersonalCert(String userId, boolean has) {
        setPersonCertified(userId, has);
    }

    public boolean hasPersonalCert(String userId) {
        return isPersonCertified(userId);
    }

    /**
     * Stores has as the personal flag and removes nothing, so clearing means passing false.
     */
    public void removeCertificates(String userId, boolean has) {
        setPersonCertified(userId, has);
    }
}
