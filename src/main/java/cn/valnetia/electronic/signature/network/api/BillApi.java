/*
 * Wraps three bill requests behind a lazily created singleton. Each method first checks
 * connectivity. It then builds a request with RequestCanceller, adds headers derived from the
 * caller's access token and a tag, and hands the caller's ResultCallback to execute. Failures
 * before the request goes out come back through that same callback, with code -1 when offline and
 * -100 when building or starting the request throws. Both list methods post a caller-supplied JSON
 * string unchanged, while verification sends a GET carrying the file id.
 */
package cn.valnetia.electronic.signature.network.api;

import cn.valnetia.baselibrary.utils.NetworkUtils;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.util.RequestHeaders;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.net.RequestCanceller;
import cn.valnetia.zensatra.base.library.net.callback.ResultCallback;

import okhttp3.MediaType;

public class BillApi {
    private BillApi() {
    }

    /**
     * The holder class is initialized only on the first getInstance call, so the instance is
     * created lazily, and JVM class initialization builds it exactly once even with concurrent
     * callers.
     */
    private static class Holder {
        private static final BillApi INSTANCE = new BillApi();
    }

    /*-------------------------------------单例模式------------------------------*/
    public static BillApi getInstance() {
        return Holder.INSTANCE;
    }
    /*-------------------------------------单例模式------------------------------*/


    /**
     * 获取未签署账单列表
     *
     * @param tag
     * @param content
     * @param accessToken
     */
    public void fetchUnsignedBills(String tag, String content, String accessToken, ResultCallback call) {
        // When offline, nothing is sent. The user sees a bottom toast, and onError runs
        // synchronously with a null first argument and code -1, so the error can reach the caller
        // before this method returns.
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            call.onError(null, new Exception("network can not available"), -1);
        } else {
            try {
                // A null tag falls back to a fixed string, so the request always carries a
                // non-null tag.
                if (tag == null) {
                    tag = "getUnSignedBills";
                }
                // The content is posted unchanged as the JSON body, so paging and filter fields
                // are whatever the caller serialized.
                RequestCanceller.postString().url("http://203.0.113.10:21001/api/biz/sign/biz/waiting/file/page")
                        .content(content)
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .headers(RequestHeaders.createHeaders(accessToken)).tag(tag).build().execute(call);
            } catch (Exception e) {
                // Only exceptions thrown while building or executing the request land here,
                // reported as -100 to tell them apart from the -1 offline case.
                call.onError(null, e, -100);
            }
        }
    }


    /**
     * 获取已签署账单列表
     *
     * @param tag
     * @param content
     * @param accessToken
     */
    public void fetchSignedBills(String tag, String content, String accessToken, ResultCallback call) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            call.onError(null, new Exception("network can not available"), -1);
        } else {
            try {
                if (tag == null) {
                    tag = "getSignedBills";
                }
                // Same shape as fetchUnsignedBills, differing only in the endpoint path and the
                // default tag.
                RequestCanceller.postString().url("http://203.0.113.10:21001/api/biz/sign/biz/already/file/page")
                        .content(content)
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .headers(RequestHeaders.createHeaders(accessToken)).tag(tag).build().execute(call);
            } catch (Exception e) {
                call.onError(null, e, -100);
            }
        }
    }

    /**
     * 验证签名
     *
     * @param tag
     * @param fileID
     * @param accessToken
     */
    public void verifySignature(String tag, String fileID, String accessToken, ResultCallback call) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            call.onError(null, new Exception("network can not available"), -1);
        } else {
            try {
                if (tag == null) {
                    tag = "verifySignature";
                }
                // A GET with fileID sent as the fileId query parameter and no body or media type.
                RequestCanceller.get().url("http://203.0.113.10:21001/api/up/sign/biz/pdf/verify")
                        .addParam("fileId", fileID)
                        .headers(RequestHeaders.createHeaders(accessToken)).tag(tag).build().execute(call);
            } catch (Exception e) {
                call.onError(null, e, -100);
            }
        }
    }
}
