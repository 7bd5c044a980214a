/*
 * Customizes how the Umeng SDK presents incoming push messages. Notification messages keep the
 * SDK's default handling. Custom messages are tracked as clicked and shown as a bottom toast,
 * posted to the main looper so the toast is shown on the UI thread. When a notification's
 * builder_id is 1, getNotification returns one built from the push_notification_view layout; any
 * other id uses the SDK's default style.
 */
package cn.valnetia.electronic.signature.push;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.widget.ToastUtil;

import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

/**
 * 推送消息处理：自定义消息以Toast显示，builder_id为1的通知使用自定义布局
 */
public class PushMessageHandler extends UmengMessageHandler {
    private Context context;
    private Handler handler;

    public PushMessageHandler(Context context) {
        this.context = context;
        // The handler is bound to the main looper of the constructor's context, so every posted
        // Runnable runs on the UI thread.
        this.handler = new Handler(context.getMainLooper());
    }

    /**
     * 收到通知消息时回调：开发者可以通过获取的message的相关字段做相应的处理
     */
    @Override
    public void dealWithNotificationMessage(Context context, UMessage uMessage) {
        super.dealWithNotificationMessage(context, uMessage);
    }

    /**
     * 收到自定义消息时回调：开发者可以通过获取的message的相关字段做相应的处理
     */
    @Override
    public void dealWithCustomMessage(final Context context, final UMessage uMessage) {
        // The click is recorded before the toast, both inside the posted Runnable, so the custom
        // text is tracked and shown in that order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                //统计消息点击
                UTrack.getInstance(context).trackMsgClick(uMessage);
                ToastUtil.showBottomToast(context, uMessage.custom);
            }
        });
    }

    /**
     * 该回调主要针对自定义样式的通知消息
     */
    @Override
    public Notification getNotification(Context context, UMessage uMessage) {
        switch (uMessage.builder_id) {
            case 1:
                return buildNotification(uMessage);//自定义样式
            default:
                return super.getNotification(context, uMessage);
        }
    }

    public Notification buildNotification(UMessage msg) {
        // The builder targets the channel id default, and its content comes from the RemoteViews
        // filled below rather than from the builder's standard title and text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
        RemoteViews myNotificationView = new RemoteViews(context.getPackageName(), R.layout.push_notification_view);
        myNotificationView.setTextViewText(R.id.notification_title, msg.title);
        myNotificationView.setTextViewText(R.id.notification_text, msg.text);
        // The large and small icons are resolved by helpers inherited from the SDK's message
        // handler, using the same message.
        myNotificationView.setImageViewBitmap(R.id.notification_large_icon, getLargeIcon(context, msg));
        builder.setContent(myNotificationView);
        // Auto-cancel removes the notification once the user taps it; the ticker text comes from
        // the message.
        builder.setSmallIcon(getSmallIconId(context, msg))
                .setTicker(msg.ticker)
                .setAutoCancel(true);
        return builder.build();
    }

}
