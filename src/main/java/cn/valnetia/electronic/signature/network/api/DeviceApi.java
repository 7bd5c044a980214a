/*
 * Reports the device description to the server as a JSON POST through a lazily created singleton.
 * The steps run in the same order as in the certificate API. A missing network shows a bottom
 * toast and reports code -1; otherwise the tag is defaulted, the request is built with token
 * headers and executed, and any exception is reported with code -100.
 */
package cn.valnetia.electronic.signature.network.api;

import cn.valnetia.baselibrary.utils.NetworkUtils;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.util.RequestHeaders;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.http.HttpUtils;
import cn.valnetia.zensatra.base.library.http.builder.PostStringBuilder;
import cn.valnetia.zensatra.base.library.http.callback.Callback;

import okhttp3.MediaType;

/**
 * 设备相关接口
 *
 * 1. 上报设备信息 by postJson
 */
public class DeviceApi {

    private DeviceApi() {
    }

    /**
     * The single instance is created when getInstance first reads Holder, and class initialization
     * runs it once.
     */
    private static class Holder {
        private static final DeviceApi INSTANCE = new DeviceApi();
    }

    public static DeviceApi getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 上报设备信息 by postJson
     *
     * @param tag          请求TAG标识
     * @param token        请求头使用，标识用户
     * @param deviceInfo   被上报的设备信息
     * @param callback     回调响应,解析响应数据
     */
    public void reportDeviceInfo(String tag, String token, String deviceInfo, Callback callback) {
        // Checked before building the request; when offline, onError gets a null first argument
        // because no request exists yet.
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            callback.onError(null, new Exception("network can not available"), -1);
            return;
        }
        try {
            // A null tag becomes the method name so the request is still tagged.
            if (tag == null) {
                tag = "reportDeviceInfo";
            }
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            // deviceInfo is sent verbatim as the body, so it must already be JSON text.
            PostStringBuilder builder = HttpUtils.postString().url("http://203.0.113.10:21001/api/biz/sign/biz/device/add")
                    .mediaType(mediaType).content(deviceInfo).tag(tag);
            builder.headers(RequestHeaders.createHeaders(token)).build().execute(callback);
        } catch (Exception e) {
            // Exceptions from building or executing are reported with code -100 rather than
            // thrown.
            callback.onError(null, e, -100);
        }
    }
}
