/*
 * Asks the backend to send an SMS through a lazily created singleton. sendSms packs the phone
 * number and type into a JSON object and posts it to the login SMS path. It runs the same offline
 * check as the other API classes, reporting code -1, and reports -100 if building or starting the
 * request throws.
 */
package cn.valnetia.electronic.signature.network.api;

import cn.valnetia.baselibrary.utils.NetworkUtils;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.util.RequestHeaders;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.net.RequestCanceller;
import cn.valnetia.zensatra.base.library.net.callback.ResultCallback;

import com.google.gson.JsonObject;

import okhttp3.MediaType;

public class SmsApi {
    private SmsApi(){

    }

    private static class Holder {
        private static final SmsApi INSTANCE = new SmsApi();
    }

    /*-------------------------------------单例模式------------------------------*/
    public static SmsApi getInstance() {
        return Holder.INSTANCE;
    }
    /*-------------------------------------单例模式------------------------------*/



    /**
     * 发送短信
     * @param tag
     * @param phone
     * @param type
     * @param call
     */
    public void sendSms(String tag, final String phone, String type, ResultCallback call){
        if (!NetworkUtils.isNetworkAvailable(EApplication.getInstance())) {
            ToastUtil.showBottomToast(EApplication.getInstance(), EApplication.getInstance().getString(R.string.string_network_can_not_available));
            call.onError(null, new Exception("network can not available"), -1);
        }else {
            // Without braces, only the assignment on the next line depends on this check.
            if (tag == null)
                tag = "sendSms";
            // Both values are added as JSON strings, and Gson stores a null argument as JSON null.
            JsonObject json = new JsonObject();
            json.addProperty("phone", phone);
            json.addProperty("type", type);
            try{
                RequestCanceller.postString()
                        .url("http://203.0.113.10:21001/api/up/userprofile/login/sms/send")
                        .content(json.toString())
                        .headers(RequestHeaders.createHeaders(null))
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .tag(tag).build().execute(call);
            }catch (Exception e){
                call.onError(null, e ,-100);
            }
        }
    }
}
