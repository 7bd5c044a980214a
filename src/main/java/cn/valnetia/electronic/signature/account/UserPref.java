/*
 * Keeps the signed-in user's data in a preference file: id, name, phone, customer id, access
 * token, an instructions-read flag, per-user fingerprint flags, and a UserInfo serialised to JSON
 * under the user id. Name, token and UserInfo are also cached in fields. After a write, their
 * getters return the cached value without reading the file, and clear resets those caches. Nine
 * getters, from getAccount to getCertificateStore, just return the stored user id.
 */
package cn.valnetia.electronic.signature.account;

import android.util.Log;

import cn.valnetia.baselibrary.utils.GeneralUtils;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.bean.UserInfo;
import cn.valnetia.electronic.signature.util.JsonUtil;
import cn.valnetia.spark.cm.sdk.utils.BaseSharedPreference;

/**
 * 用户相关配置存储
 */
public class UserPref extends BaseSharedPreference {
    /**
     * Lazily created singleton. It is volatile for the double-checked lock in getInstance.
     */
    private static volatile UserPref instance;
    /**
     * In-memory copy of the token. While it is null, getAccessToken reads the stored value
     * instead.
     */
    private String accessToken;
    private String userName;
    /**
     * The last UserInfo saved or loaded. It is a single object, not one per user id.
     */
    private UserInfo userInfo;


    public static final UserPref getInstance() {
        if (instance == null) {
            synchronized (UserPref.class) {
                if (instance == null) {
                    instance = new UserPref();
                }
            }
        }
        return instance;
    }

    private UserPref() {
        super(EApplication.getInstance(), "cn.valnetia.hx.sharedpref.user.helper");
    }

    /**
     * 是否阅读使用说明
     */
    public boolean isRead() {
        // Reads false when the key has never been written.
        return getBoolean("is_read", false);
    }

    public boolean setRead(boolean isRead) {
        // Unlike most setters here, this one writes through saveBoolean and returns its boolean
        // result.
        return saveBoolean("is_read", isRead);
    }

    /**
     * 保存指纹验证是否开启的状态值
     */
    public void setFingerprintEnabled(String userId, boolean isEnabled) {
        if (GeneralUtils.isNullOrEmpty(userId)) {
            return;
        }
        // The key is the user id with a "fingerprint" suffix, so each user has a separate flag. A
        // null or empty id writes nothing.
        asyncSaveBoolean(userId + "fingerprint", isEnabled);
    }

    public void saveUserId(String userId) {
        if (GeneralUtils.isNotNullOrEmpty(userId)) {
            // Null or empty ids are ignored, leaving any earlier id in place. This write uses
            // syncSaveString, while the other string fields use asyncSaveString.
            syncSaveString("user_id", userId);
        }
    }

    public String getUserId() {
        return getString("user_id", null);
    }

    public void setUserName(String userName) {
        if (GeneralUtils.isNotNullOrEmpty(userName)) {
            // The cache is set before the write, so getUserName returns the new name at once.
            this.userName = userName;
            asyncSaveString("user_name", userName);
        }
    }

    public String getUserName() {
        // The file is read only while nothing is cached, for example in a fresh process or after
        // clear.
        if (userName == null) {
            return getString("user_name", null);
        } else {
            return userName;
        }
    }

    public void setAccessToken(String accessToken) {
        if (GeneralUtils.isNotNullOrEmpty(accessToken)) {
            this.accessToken = accessToken;
            asyncSaveString("access_token", accessToken);
        }
    }

    public String getAccessToken() {
        if (accessToken == null) {
            return getString("access_token", null);
        } else {
            return accessToken;
        }
    }

    public void saveUserInfo(String userId, UserInfo info) {
        if (GeneralUtils.isNullOrEmpty(userId)) {
            Log.e("setUserInfo", "key is null");
            return;
        }
        // The cache takes info even when it is null, so saving null makes the next getUserInfo
        // read the file again. Only a non-null object whose JSON conversion is non-null is
        // written, with the user id as the key.
        userInfo = info;
        if (userInfo != null) {
            String json = JsonUtil.toJson(info);
            if (json != null) {
                asyncSaveString(userId, json);
            }
        }
    }

    public UserInfo getUserInfo(String userId) {
        if (GeneralUtils.isNullOrEmpty(userId)) {
            Log.e("getUserInfo", "key is null");
            return null;
        }
        // The cached object is returned whatever userId is passed. The file is read only when the
        // cache is empty, and the parse result becomes the new cache.
        if (userInfo != null) {
            return userInfo;
        }
        String json = getString(userId, null);
        if (json != null) {
            userInfo =JsonUtil.parseJson(json,UserInfo.class);
        }
        return userInfo;
    }

    public void clear() {
        // Resets all three caches but removes only the access_token and user_info keys. The user
        // id, name, phone and the JSON stored under the user id stay in the file, and getUserName
        // still falls back to the stored name.
        accessToken = null;
        userName = null;
        userInfo=null;
        asyncRemove("access_token");
        asyncRemove("user_info");
    }

    public void saveToken(String token) {
        setAccessToken(token);
    }

    public String getToken() {
        return getAccessToken();
    }

    public String getAuthorization() {
        return getAccessToken();
    }

    public void setUserId(String userId) {
        saveUserId(userId);
    }

    /** 以下名称都指用户 id（也是证书 SDK 的用户标识与 UserInfo 的存储键） */
    public String getAccount() {
        return getUserId();
    }

    public String getUid() {
        return getUserId();
    }

    public String getCurrentUserId() {
        return getUserId();
    }

    public String getAccountId() {
        return getUserId();
    }

    public String getCurrentAccount() {
        return getUserId();
    }

    public String getUniqueId() {
        return getUserId();
    }

    public String getCertId() {
        return getUserId();
    }

    public String getDeviceId() {
        return getUserId();
    }

    public String getCertificateStore() {
        return getUserId();
    }

    public String getDisplayName() {
        return getUserName();
    }

    /** 用户协议是否已阅读 */
    public boolean isProtocolAccepted() {
        return isRead();
    }

    public void savePhone(String phone) {
        if (GeneralUtils.isNotNullOrEmpty(phone)) {
            // A null or empty phone is ignored. getPhone reads the same key, with null as the
            // default.
            asyncSaveString("phone", phone);
        }
    }

    public void setPhone(String phone) {
        savePhone(phone);
    }

    public String getPhone() {
        return getString("phone", null);
    }

    public void setCustomerId(String customerId) {
        if (GeneralUtils.isNotNullOrEmpty(customerId)) {
            // Ignored when null or empty, like the other string setters.
            asyncSaveString("customer_id", customerId);
        }
    }

    /** 注册时已勾选同意用户协议，与在协议页阅读一样记下 */
    public void setRegisterFlag(boolean registering) {
        // Passing false resets the shared is_read flag, which isRead and isProtocolAccepted both
        // report.
        setRead(registering);
    }
}
