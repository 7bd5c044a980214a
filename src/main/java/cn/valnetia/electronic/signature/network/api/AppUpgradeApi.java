/*
 * Sends the client's version JSON as a POST to the server's version-verify endpoint through one
 * lazily created instance. The result reaches the caller only through the supplied Callback: a
 * missing network gives code -1, and an exception while building or sending gives code -100.
 */
package cn.valnetia.electronic.signature.network.api;

import cn.valnetia.baselibrary.utils.NetworkUtils;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.util.RequestHeaders;
import cn.valnetia.zensatra.base.library.http.HttpUtils;
import cn.valnetia.zensatra.base.library.http.builder.PostStringBuilder;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.MediaType;

/**
 * APP应用相关接口实现
 * 检查版本是否最新 checkAppUpgrade
 */
public class AppUpgradeApi {

    /**
     * The JVM creates INSTANCE only when getInstance first touches Holder, and class
     * initialization runs once even with concurrent callers.
     */
    private static class Holder {
        private static final AppUpgradeApi INSTANCE = new AppUpgradeApi();
    }

    private AppUpgradeApi() {
    }

    public static AppUpgradeApi getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 获取APp版本信息
     *
     * @param tag      请求Tag(标识一个请求)
     * @param content  客户端版本信息json
     * @param callback responseParser 回调对象解析response数据
     */
    public void checkAppUpgrade(String tag, String content, Callback callback) {

        // No toast is shown here, unlike the other API classes; the error carries the localized
        // network-unavailable text. The first argument is null because no request exists yet.
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            callback.onError(null, new Exception(EApplication.getInstance().getString(R.string.string_network_can_not_available)),-1);
            return;
        }
        try {
            // A null tag falls back to the method name, so the request still carries an
            // identifier.
            if (tag == null) {
                tag = "checkAppUpgrade";
            }
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            PostStringBuilder builder = HttpUtils.postString().url("http://203.0.113.10:21001/api/biz/ca/support/manager/versioncontrol/verify")
                    .mediaType(mediaType).content(content).tag(tag);
            builder.headers(RequestHeaders.createHeaders(null)).build().execute(callback);
        } catch (Exception e) {
            // Exceptions are reported instead of propagating, so this method never throws to its
            // caller.
            callback.onError(null, e, -100);
        }
    }
}
