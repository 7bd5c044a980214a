/*
 * Exposes two PDF signing requests through a lazily created singleton. generateHash posts a
 * caller-serialized JSON request to the hash generation path, and appendSignature posts another to
 * the append path. Both follow the shared flow: a connectivity check reported as code -1, a
 * default tag for null, token headers, and code -100 when building or starting the request throws.
 * Nothing here chains the two calls, so any order between them is left to the caller.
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

public class SignatureApi {
    private SignatureApi() {
    }

    /**
     * Initialized on the first getInstance call only, giving one lazily built instance.
     */
    private static class Holder {
        private static final SignatureApi INSTANCE = new SignatureApi();
    }



    /*-------------------------------------单例模式------------------------------*/
    public static SignatureApi getInstance() {
        return Holder.INSTANCE;
    }
    /*-------------------------------------单例模式------------------------------*/


    /**
     * 申请电子签名
     *
     * @param tag
     * @param accessToken
     * @param generateHashBean
     * @param call
     */
    public void generateHash(String tag, String accessToken, String generateHashBean, ResultCallback call) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            call.onError(null, new Exception("network can not available"), -1);
        } else {
            try {
                if (tag == null) {
                    tag = "generateHash";
                }
                // The JSON string is forwarded without parsing, so its field names must match what
                // the server expects.
                RequestCanceller.postString().headers(RequestHeaders.createHeaders(accessToken))
                        .url("http://203.0.113.10:21001/api/up/sign/biz/pdf/sh/gen")
                        .content(generateHashBean)
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .tag(tag).build().execute(call);
            } catch (Exception ex) {
                call.onError(null, ex, -100);
            }
        }

    }


    /**
     * 合成签名
     *
     * @param tag
     * @param accessToken
     * @param appendSignatureBean
     * @param call
     */
    public void appendSignature(String tag, String accessToken, String appendSignatureBean, ResultCallback call) {
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            call.onError(null, new Exception("network can not available"), -1);
        } else {
            try {
                if (tag == null) {
                    // A null tag falls back to the string signature, which does not match the
                    // method name.
                    tag = "signature";
                }
                RequestCanceller.postString().headers(RequestHeaders.createHeaders(accessToken))
                        .url("http://203.0.113.10:21001/api/up/sign/biz/pdf/p1/append")
                        .content(appendSignatureBean)
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .tag(tag).build().execute(call);
            } catch (Exception ex) {
                // Exceptions from building or starting the request are reported as -100; the
                // offline case above uses -1.
                call.onError(null, ex, -100);
            }
        }

    }

}
