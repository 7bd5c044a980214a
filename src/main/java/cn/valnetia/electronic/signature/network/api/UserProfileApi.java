/*
 * Wraps the user-profile HTTP endpoints of one fixed server as methods on a single lazily created
 * instance. Each method follows the same path. It first checks network availability through the
 * application context. If there is no network, it shows a bottom toast, reports onError with code
 * -1 and returns. Otherwise it fills in a default tag when none is given and builds a GET, or a
 * POST with a JSON string body, through HttpUtils, with headers from RequestHeaders. It then
 * passes the caller's callback to execute, so results come back only through that callback.
 * Methods that take a token pass it to createHeaders, and the rest pass null. An exception thrown
 * while building or starting a request becomes onError with code -100.
 */
package cn.valnetia.electronic.signature.network.api;

import cn.valnetia.baselibrary.utils.NetworkUtils;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.util.RequestHeaders;
import cn.valnetia.widget.ToastUtil;

import com.google.gson.JsonObject;

import okhttp3.MediaType;

import cn.valnetia.zensatra.base.library.http.HttpUtils;
import cn.valnetia.zensatra.base.library.http.callback.HttpCallback;

public class UserProfileApi {

    /**
     * Private so that callers can only obtain the shared instance through getInstance.
     */
    private UserProfileApi() {}

    /**
     * Returns the same instance on every call. The holder class is initialized only when it is
     * first referenced here, so the instance is created lazily, and the JVM's class-initialization
     * rules keep that creation to one.
     */
    public static UserProfileApi getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final UserProfileApi INSTANCE = new UserProfileApi();
    }

    /**
     * Sends a GET with the phone number as the query parameter "phone" and headers built without a
     * token. A null phone is passed to addParams unchanged.
     */
    public void checkUserExists(String tag, String phone, HttpCallback callback) {
        // The network is checked before any builder is touched. The first onError argument is null
        // because no call exists yet. Code -1 lets callers tell "offline" apart from the -100 used
        // for exceptions.
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(
                    EApplication.getInstance(),
                    EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null,
                    new Exception("network can not available"), -1);
            return;
        }
        try {
            // A caller-supplied tag is kept, so the request always carries some tag. With null,
            // the tag "checkUser" is used.
            if (tag == null) {
                tag = "checkUser";
            }
            HttpUtils.get()
                    .headers(RequestHeaders.createHeaders(null))
                    .url("http://203.0.113.10:21001/api/up/userprofile/login/exsitance")
                    .addParams("phone", phone)
                    .tag(tag)
                    .build()
                    .execute(callback);
        } catch (Exception e) {
            // Failures in building or starting the request are reported with code -100 instead of
            // propagating to the caller.
            callback.onError(null, e, -100);
        }
    }
    /**
     * Posts the caller's JSON string as-is, with no token. The body is not checked or built here,
     * so its shape is entirely the caller's responsibility.
     */
    public void register(String tag, String content, HttpCallback callback) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(
                    EApplication.getInstance(),
                    EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null,
                    new Exception("network can not available"), -1);
            return;
        }
        try {
            if (tag == null) {
                tag = "register";
            }
            HttpUtils.postString()
                    .url("http://203.0.113.10:21001/api/up/userprofile/common/register")
                    .content(content)
                    .headers(RequestHeaders.createHeaders(null))
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .tag(tag)
                    .build()
                    .execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }
    /**
     * Same shape as register, aimed at the name-login endpoint. The body comes from the caller and
     * the headers carry no token.
     */
    public void loginByName(String tag, String content, HttpCallback callback) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(
                    EApplication.getInstance(),
                    EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null,
                    new Exception("network can not available"), -1);
            return;
        }
        try {
            if (tag == null) {
                tag = "login";
            }
            HttpUtils.postString()
                    .url("http://203.0.113.10:21001/api/up/userprofile/common/login/name")
                    .content(content)
                    .headers(RequestHeaders.createHeaders(null))
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .tag(tag)
                    .build()
                    .execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }

    /**
     * Sends a POST whose body is an empty string, so the token in the headers is the only input to
     * the check.
     */
    public void checkLoginStatus(String tag, String token, HttpCallback callback) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(
                    EApplication.getInstance(),
                    EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null,
                    new Exception("network can not available"), -1);
            return;
        }
        try {
            if (tag == null) {
                tag = "checkLoginStatus";
            }
            HttpUtils.postString()
                    .content("")
                    .url("http://203.0.113.10:21001/api/up/userprofile/token/valid")
                    .headers(RequestHeaders.createHeaders(token))
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .tag(tag)
                    .build()
                    .execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }

    /**
     * Delegates entirely to checkLoginStatus, so a null tag becomes "checkLoginStatus" here too,
     * and the network check and error codes are the same.
     */
    public void getLoginStatus(String tag, String token, HttpCallback callback) {
        checkLoginStatus(tag, token, callback);
    }

    /**
     * Sends a GET with no parameters. The profile to fetch is identified only by the token in the
     * headers.
     */
    public void getProfile(String tag, String token, HttpCallback callback) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(
                    EApplication.getInstance(),
                    EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null,
                    new Exception("network can not available"), -1);
            return;
        }
        try {
            if (tag == null) {
                tag = "getProfile";
            }
            HttpUtils.get()
                    .url("http://203.0.113.10:21001/api/up/userprofile/common/profile/info")
                    .headers(RequestHeaders.createHeaders(token))
                    .tag(tag)
                    .build()
                    .execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }

    /**
     * Posts the caller's JSON body with headers built from null, like the calls made without a
     * login. Any identifying data must therefore be inside content.
     */
    public void resetPassword(String tag, String content, HttpCallback callback) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(
                    EApplication.getInstance(),
                    EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null,
                    new Exception("network can not available"), -1);
            return;
        }
        try {
            if (tag == null) {
                tag = "resetPassword";
            }
            HttpUtils.postString()
                    .url("http://203.0.113.10:21001/api/up/userprofile/profile/change/password")
                    .content(content)
                    .headers(RequestHeaders.createHeaders(null))
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .tag(tag)
                    .build()
                    .execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }

    /**
     * Unlike the other POST methods, this one builds its own body from the base64 argument. The
     * argument order here is base64 first, then token.
     */
    public void uploadAvatar(String tag, String base64, String token, HttpCallback callback) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(
                    EApplication.getInstance(),
                    EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null,
                    new Exception("network can not available"), -1);
            return;
        }
        // The tag default and the JSON building sit outside the try block. An exception thrown
        // there is not turned into onError with code -100.
        if (tag == null) {
            tag = "uploadAvatar";
        }
        // Wraps the string under the single key "base64". For example, base64 "QUJD" becomes
        // {"base64":"QUJD"}.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("base64", base64);
        String json = jsonObject.toString();
        try {
            HttpUtils.postString()
                    .url("http://203.0.113.10:21001/api/up/userprofile/protrait/upload")
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .content(json)
                    .tag(tag)
                    .headers(RequestHeaders.createHeaders(token))
                    .build()
                    .execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }

    /**
     * Takes the token before the content, the reverse of uploadAvatar's order. The body is the
     * caller's JSON, sent with token headers.
     */
    public void verifyRealNameByFace(String tag, String token, String content, HttpCallback callback) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(
                    EApplication.getInstance(),
                    EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null,
                    new Exception("network can not available"), -1);
            return;
        }
        try {
            // A null tag becomes "realNameAuth", which does not match the method name.
            if (tag == null) {
                tag = "realNameAuth";
            }
            HttpUtils.postString()
                    .url("http://203.0.113.10:21001/api/up/userprofile/realidentity/face/valid")
                    .content(content)
                    .headers(RequestHeaders.createHeaders(token))
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .tag(tag)
                    .build()
                    .execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }

    /**
     * Takes no input besides the tag. It sends a plain GET with headers built without a token.
     */
    public void getChallengeCode(String tag, HttpCallback callback) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(
                    EApplication.getInstance(),
                    EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null,
                    new Exception("network can not available"), -1);
            return;
        }
        try {
            if (tag == null) {
                tag = "getChallengeCode";
            }
            HttpUtils.get()
                    .url("http://203.0.113.10:21001/api/up/userprofile/chcode/generator")
                    .headers(RequestHeaders.createHeaders(null))
                    .tag(tag)
                    .build()
                    .execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }

    /**
     * Same request shape as loginByName but aimed at the certificate-login endpoint. The caller's
     * JSON body is sent without a token.
     */
    public void loginByCert(String tag, String content, HttpCallback callback) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(
                    EApplication.getInstance(),
                    EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null,
                    new Exception("network can not available"), -1);
            return;
        }
        try {
            if (tag == null) {
                tag = "loginByCert";
            }
            HttpUtils.postString()
                    .url("http://203.0.113.10:21001/api/up/userprofile/common/login/cert")
                    .content(content)
                    .headers(RequestHeaders.createHeaders(null))
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .tag(tag)
                    .build()
                    .execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }

    /**
     * Posts the caller's profile JSON with token headers. Callers must pass the token before the
     * JSON.
     */
    public void modifyUserInfo(String tag, String token, String profileInfoJson, HttpCallback callback) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(
                    EApplication.getInstance(),
                    EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null,
                    new Exception("network can not available"), -1);
            return;
        }
        try {
            if (tag == null) {
                tag = "modifyUserInfo";
            }
            HttpUtils.postString()
                    .url("http://203.0.113.10:21001/api/up/userprofile/profile/info/modify")
                    .content(profileInfoJson)
                    .headers(RequestHeaders.createHeaders(token))
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .tag(tag)
                    .build()
                    .execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }
}
