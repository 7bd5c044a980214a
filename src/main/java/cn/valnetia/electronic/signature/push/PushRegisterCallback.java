/*
 * Reacts to push registration with the Umeng SDK. On success it logs the device token and asks
 * PushAgent2 to enable the push service. It also reports the token with the platform name to the
 * backend, using the stored user authorization. The outcomes of enabling and of the report are
 * only logged. A registration failure is logged too and triggers no retry.
 */
package cn.valnetia.electronic.signature.push;

import cn.valnetia.push.PushAgent2;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.network.api.DeviceApi;
import cn.valnetia.electronic.signature.network.callback.CommonCallback;
import cn.valnetia.electronic.signature.network.response.CommonResponse;

import com.google.gson.JsonObject;
import com.umeng.message.IUmengCallback;
import com.umeng.message.IUmengRegisterCallback;

import okhttp3.Call;

public class PushRegisterCallback implements IUmengRegisterCallback {

    //注册成功时回调，传递设备token
    @Override
    public void onSuccess(String deviceToken) {
        Logger.e("deviceToken = " + deviceToken);

        //开启推送服务
        PushAgent2.enable(EApplication.getInstance(), new IUmengCallback() {
            @Override
            public void onSuccess() {
                Logger.e("推送服务开启成功");
            }

            @Override
            public void onFailure(String errCode, String errDesc) {
                Logger.e("推送服务开启失败--->" + errCode + "\t" + errDesc);
            }
        });

        //上报设备token
        reportDeviceToken(deviceToken);
    }

    //上传设备token
    private void reportDeviceToken(String deviceToken) {
        // Authorization is read from the stored user preferences at the moment of the report, so
        // it reflects whichever user is stored then.
        String authorization = PrefProvider.getUserPref().getAuthorization();
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("deviceToken", deviceToken);
        requestBody.addProperty("phoneSystem", "android");

        // The body serializes to a JSON object with two string properties: deviceToken, and
        // phoneSystem set to android.
        DeviceApi.getInstance().reportDeviceInfo(null, authorization, requestBody.toString(), new CommonCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Appending an empty string turns a null exception message into the text null, so
                // the logger always receives a string.
                Logger.e(e.getMessage() + "");
            }

            @Override
            public void onResponse(CommonResponse response, int id) {
                Logger.e("device report result:" + response.getMessage());
            }
        });
    }

    //注册失败时回调
    @Override
    public void onFailure(String errCode, String errDesc) {
        Logger.e("register failed: " + errCode + " " + errDesc);
    }
}
