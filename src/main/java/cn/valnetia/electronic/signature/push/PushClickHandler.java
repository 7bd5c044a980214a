/*
 * Handles taps on push notifications from the Umeng SDK. Launching the app, opening a URL and
 * opening an activity all defer to the SDK's default behaviour. A custom action instead shows the
 * message's custom payload as a long toast.
 */
package cn.valnetia.electronic.signature.push;

import android.content.Context;
import android.widget.Toast;

import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

public class PushClickHandler extends UmengNotificationClickHandler {
    /**
     * 收到通知之后，点击了通知，默认动作是打开app
     */
    @Override
    public void launchApp(Context context, UMessage uMessage) {
        super.launchApp(context, uMessage);
    }

    /**
     * 收到通知之后，点击了通知，如果自定义的消息链接，则打开网页
     */
    @Override
    public void openUrl(Context context, UMessage uMessage) {
        super.openUrl(context, uMessage);
    }

    /**
     * 收到通知之后，点击了通知，如果自定义的消息动作是打开自定义页面
     */
    @Override
    public void openActivity(Context context, UMessage uMessage) {
        super.openActivity(context, uMessage);
    }

    /**
     * 自定义消息的动作由开发者处理
     */
    @Override
    public void dealWithCustomAction(Context context, UMessage uMessage) {
        // The custom payload is shown as raw text, with no parsing.
        Toast.makeText(context, uMessage.custom, Toast.LENGTH_LONG).show();
    }
}
