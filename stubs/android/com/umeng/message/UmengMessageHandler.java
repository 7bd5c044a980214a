// STAND-IN for the Umeng push/analytics/share SDK (com.umeng): the served com.umeng.sdk:push 4.2.0 and analytics clients work only with the vendor's push servers and load Android-only native libraries (libtnet, libcocklogic) that the JVM host cannot load.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.umeng.message.entity.UMessage;

/**
 * Stand-in for Umeng's message handler. The stand-in
 * PushAgent hands each message to handleMessage: custom messages go to dealWithCustomMessage,
 * the others are posted as a notification on the "default" channel.
 */
public class UmengMessageHandler {

    private static int notificationId = 1;

    public void handleMessage(Context context, UMessage message) {
        if ("custom".equals(message.display_type)) {
            dealWithCustomMessage(context, message);
        } else {
            dealWithNotificationMessage(context, message);
        }
    }

    public void dealWithCustomMessage(Context context, UMessage message) {
    }

    public void dealWithNotificationMessage(Context context, UMessage message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("default", "default",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(notificationId++, getNotification(context, message));
    }

    public Notification getNotification(Context context, UMessage message) {
        return new NotificationCompat.Builder(context, "default")
                .setSmallIcon(getSmallIconId(context, message))
                .setLargeIcon(getLargeIcon(context, message))
                .setContentTitle(message.title)
                .setContentText(message.text)
                .setTicker(message.ticker)
                .setAutoCancel(true)
                .build();
    }

    /** The app's own icon. */
    public int getSmallIconId(Context context, UMessage message) {
        int icon = context.getApplicationInfo().icon;
        return icon != 0 ? icon : android.R.drawable.sym_def_app_icon;
    }

    public Bitmap getLargeIcon(Context context, UMessage message) {
        return BitmapFactory.decodeResource(context.getResources(), getSmallIconId(context, message));
    }
}
