/*
 * Wraps each certificate server call (register, re-register, issue, renew, list, postpone, revoke,
 * bind a stamp image) in one singleton, and every method follows the same order. It checks
 * connectivity, defaults the tag, builds either a JSON POST or a GET, attaches headers built from
 * the token, and executes with the caller's Callback. Results and failures arrive only through
 * that Callback: offline calls show a bottom toast and report code -1, and exceptions while
 * building or sending report code -100. No state is kept between calls.
 */
package cn.valnetia.electronic.signature.network.api;

import cn.valnetia.baselibrary.utils.NetworkUtils;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.util.RequestHeaders;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.http.HttpUtils;
import cn.valnetia.zensatra.base.library.http.builder.GetBuilder;
import cn.valnetia.zensatra.base.library.http.builder.PostStringBuilder;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.MediaType;

/**
 * 证书 - 数字证书相关接口
 */
public class CertificateApi {

    /**
     * Private, so the instance created by Holder is the only one.
     */
    private CertificateApi() {
    }

    /**
     * Holder is initialized, and the instance created, on the first getInstance call; class
     * initialization guarantees a single creation.
     */
    private static class Holder {
        private static final CertificateApi INSTANCE = new CertificateApi();
    }

    public static CertificateApi getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 注册新证书
     * 新的证书注册申请
     *
     * @param tag      请求TAG标识
     * @param token    请求头使用，标识用户
     * @param content  提交注册使用填写的表单数据(json)
     * @param callback 回调响应,解析响应数据
     */
    public void commitRegisterInfo(String tag, String token, String content, Callback callback) {
        // Connectivity is checked before anything is built. When offline, the user sees a toast
        // and onError gets a null first argument and code -1, and no request is sent.
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null, new Exception("network can not available"), -1);
            return;
        }
        try {
            // A null tag defaults to the method name so the request still has an identifier.
            if (tag == null) {
                tag = "commitRegisterInfo";
            }
            // content is posted unchanged with a UTF-8 JSON media type, so the caller must
            // serialize the form to JSON text first.
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            PostStringBuilder builder = HttpUtils.postString().url("http://203.0.113.10:21001/api/biz/sign/biz/cert/register")
                    .mediaType(mediaType).content(content).tag(tag);
            // createHeaders(token) puts the user token into the headers; execute hands the
            // response to callback.
            builder.headers(RequestHeaders.createHeaders(token)).build().execute(callback);
        } catch (Exception e) {
            // Any exception from building or executing becomes onError with code -100, so the
            // method does not throw.
            callback.onError(null, e, -100);
        }
    }

    /**
     * 注册新证书 by get
     * 新的证书注册申请(无表单数据)
     *
     * @param tag      请求TAG标识
     * @param token    请求头使用，标识用户
     * @param callback 回调响应,解析响应数据
     */
    public void commitPersonalRegisterInfo(String tag, String token, Callback callback) {
        // Same offline handling as commitRegisterInfo: toast first, then onError with code -1.
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null, new Exception("network can not available"), -1);
            return;
        }
        try {
            if (tag == null) {
                // A null tag gets the same default as commitRegisterInfo, so requests from both
                // methods share that tag.
                tag = "commitRegisterInfo";
            }
            // This is a GET with no body and no parameters; the user is identified only by the
            // token header.
            GetBuilder builder = HttpUtils.get()
                    .url("http://203.0.113.10:21001/api/biz/sign/biz/cert/personal/register").tag(tag);
            builder.headers(RequestHeaders.createHeaders(token)).build().execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }

    /**
     * 注册新证书
     * 重新提交证书注册,更新最新的信息
     *
     * @param tag      请求TAG标识
     * @param token    请求头使用，标识用户
     * @param content  提交注册使用填写的表单数据(json)
     * @param callback 回调响应,解析响应数据
     */
    public void certReRegister(String tag, String token, String content, Callback callback) {
        // Same offline handling as the other methods: toast, then code -1.
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null, new Exception("network can not available"), -1);
            return;
        }
        try {
            if (tag == null) {
                tag = "certReRegister";
            }
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            // Same JSON POST flow as commitRegisterInfo, but sent to the retry-register endpoint.
            PostStringBuilder builder = HttpUtils.postString().url("http://203.0.113.10:21001/api/biz/sign/biz/cert/retry/register")
                    .mediaType(mediaType).content(content).tag(tag);
            builder.headers(RequestHeaders.createHeaders(token)).build().execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }

    /**
     * 签发企业证书 by postJson
     *
     * @param tag      请求TAG标识
     * @param token    请求头使用，标识用户
     * @param content  提交的表单数据(json)
     * @param callback 回调响应,解析响应数据
     */
    public void issueEnterpriseCert(String tag, String token, String content, Callback callback) {
        // Offline handling as above: toast, then onError with code -1.
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null, new Exception("network can not available"), -1);
            return;
        }
        try {
            if (tag == null) {
                tag = "issueEnterpriseCert";
            }
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            // Posts the caller's JSON to the paid issue endpoint; the personal variant, issueCert,
            // uses a different path.
            PostStringBuilder builder = HttpUtils.postString().url("http://203.0.113.10:21001/api/biz/sign/biz/cert/issue-paid")
                    .mediaType(mediaType).content(content).tag(tag);
            builder.headers(RequestHeaders.createHeaders(token)).build().execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }

    /**
     * 签发证书 by postJson
     * 申请证书签发(对私)
     *
     * @param tag      请求TAG标识
     * @param token    请求头使用，标识用户
     * @param content  提交的表单数据(json)
     * @param callback 回调响应,解析响应数据
     */
    public void issueCert(String tag, String token, String content, Callback callback) {
        // Offline handling as above: toast, then onError with code -1.
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null, new Exception("network can not available"), -1);
            return;
        }
        try {
            if (tag == null) {
                tag = "issueCert";
            }
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            // Posts to the personal paid-issue endpoint, which differs from the one
            // issueEnterpriseCert uses.
            PostStringBuilder builder = HttpUtils.postString().url("http://203.0.113.10:21001/api/biz/sign/biz/cert/personal-issue-paid")
                    .mediaType(mediaType).content(content).tag(tag);
            builder.headers(RequestHeaders.createHeaders(token)).build().execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }

    /**
     * 签发换新证书 by postJson
     *
     * @param tag      请求TAG标识
     * @param token    请求头使用，标识用户
     * @param content  提交的表单数据(json)
     * @param callback 回调响应,解析响应数据
     */
    public void displaceCert(String tag, String token, String content, Callback callback) {
        // Offline handling as above: toast, then onError with code -1.
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null, new Exception("network can not available"), -1);
            return;
        }
        try {
            if (tag == null) {
                tag = "displaceCert";
            }
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            // Posts to the plain issue endpoint, the path without the paid suffix.
            PostStringBuilder builder = HttpUtils.postString().url("http://203.0.113.10:21001/api/biz/sign/biz/cert/issue")
                    .mediaType(mediaType).content(content).tag(tag);
            builder.headers(RequestHeaders.createHeaders(token)).build().execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }

    /**
     * 获取证书列表信息 by get
     *
     * @param tag      请求TAG标识
     * @param token    请求头使用，标识用户
     * @param callback 回调响应,解析响应数据
     */
    public void getCertListFromServer(String tag, String token, Callback callback) {
        // Offline handling as above: toast, then onError with code -1.
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null, new Exception("network can not available"), -1);
            return;
        }
        try {
            if (tag == null) {
                tag = "getCertListFromServer";
            }
            // A GET under the order path with no parameters; the certificates returned depend only
            // on the token in the headers.
            GetBuilder builder = HttpUtils.get()
                    .url("http://203.0.113.10:21001/api/biz/sign/biz/order/user/cert").tag(tag);
            builder.headers(RequestHeaders.createHeaders(token)).build().execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }

    /**
     * 证书延期 by postJson
     *
     * @param tag      请求TAG标识
     * @param token    请求头使用，标识用户
     * @param content  提交延期证书使用的json
     * @param callback 回调响应,解析响应数据
     */
    public void certPostpone(String tag, String token, String content, Callback callback) {
        // Offline handling as above: toast, then onError with code -1.
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null, new Exception("network can not available"), -1);
            return;
        }
        try {
            if (tag == null) {
                tag = "certPostpone";
            }
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            // This JSON POST is the postpone call itself, while applyCertPostpone is a separate
            // GET that takes only a certificate ID.
            PostStringBuilder builder = HttpUtils.postString().url("http://203.0.113.10:21001/api/biz/sign/biz/cert/postpone")
                    .mediaType(mediaType).content(content).tag(tag);
            builder.headers(RequestHeaders.createHeaders(token)).build().execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }

    /**
     * 申请证书延期 by get
     *
     * @param tag      请求TAG标识
     * @param token    请求头使用，标识用户
     * @param certId   提交待延期证书的证书ID
     * @param callback 回调响应,解析响应数据
     */
    public void applyCertPostpone(String tag, String token, String certId, Callback callback) {
        // Offline handling as above: toast, then onError with code -1.
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null, new Exception("network can not available"), -1);
            return;
        }
        try {
            if (tag == null) {
                tag = "applyCertPostpone";
            }
            // certId travels as a query parameter rather than in a body, because this is a GET.
            GetBuilder builder = HttpUtils.get()
                    .url("http://203.0.113.10:21001/api/biz/sign/biz/cert/apply-postpone").addParams("certId", certId).tag(tag);
            builder.headers(RequestHeaders.createHeaders(token)).build().execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }

    /**
     * 注销证书 by get
     *
     * @param tag      请求TAG标识
     * @param token    请求头使用，标识用户
     * @param certId   提交待注销证书的证书ID
     * @param callback 回调响应,解析响应数据
     */
    public void revokeCert(String tag, String token, final String certId, Callback callback) {
        // Offline handling as above: toast, then onError with code -1.
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null, new Exception("network can not available"), -1);
            return;
        }
        try {
            if (tag == null) {
                tag = "revokeCert";
            }
            // Like applyCertPostpone, the certificate is named only by the certId query parameter
            // of a GET.
            GetBuilder builder = HttpUtils.get()
                    .url("http://203.0.113.10:21001/api/biz/sign/biz/cert/revoke").addParams("certId", certId).tag(tag);
            builder.headers(RequestHeaders.createHeaders(token)).build().execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }

    /**
     * 签章图片和证书绑定 by postJson
     *
     * @param tag          请求TAG标识
     * @param token        请求头使用，标识用户
     * @param content      提交绑定使用的json
     * @param callback     回调响应,解析响应数据
     */
    public void bindSignature(String tag, String token, String content, Callback callback) {
        // Offline handling as above: toast, then onError with code -1.
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null, new Exception("network can not available"), -1);
            return;
        }
        try {
            if (tag == null) {
                tag = "bindSignature";
            }
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            // Posts the binding JSON to the stamp-relation endpoint whose path ends in
            // cert-img/base64; content is sent as given.
            PostStringBuilder builder = HttpUtils.postString().url("http://203.0.113.10:21001/api/biz/sign/biz/stamp/rel/bind/cert-img/base64")
                    .mediaType(mediaType).content(content).tag(tag);
            builder.headers(RequestHeaders.createHeaders(token)).build().execute(callback);
        } catch (Exception e) {
            callback.onError(null, e, -100);
        }
    }
}
