/*
 * Fetches the page of effective messages through a lazily created singleton. getMessage checks
 * connectivity and fills in a default tag when none is given. It then posts the caller's JSON
 * content with token headers. Errors go to the callback with code -1 when offline or -100 when the
 * request cannot be built or started.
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

/**
 * @desc：消息管理Api
 */
public class MessageApi {
    private MessageApi(){
    }

    /**
     * Defers creating the single instance until the first getInstance call.
     */
    private static class Holder {
        private static final MessageApi INSTANCE = new MessageApi();
    }

    public static MessageApi getInstance() {
        return MessageApi.Holder.INSTANCE;
    }

    /**
     * 获取公告页数据
     * @param tag
     * @param content
     * @param accessToken
     * @param call
     */
    public void getMessage(String tag, String content,String accessToken,ResultCallback call){
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            call.onError(null,new Exception("network can not available"), -1);
        }else{
            try {
                if (tag == null){
                    tag ="getMessage";
                }
                // The content string is sent unchanged as the JSON body; this class neither builds
                // nor checks it.
                RequestCanceller.postString().url("http://203.0.113.10:21001/api/biz/ca/mkt/message/get-message-effective-page").content(content)
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .headers(RequestHeaders.createHeaders(accessToken)).tag(tag).build().execute(call);
            }catch (Exception ex){
                call.onError(null,ex, -100);
            }
        }
    }
}
