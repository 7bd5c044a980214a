// STAND-IN for the Umeng push/analytics/share SDK (com.umeng): the served com.umeng.sdk:push 4.2.0 and analytics clients work only with the vendor's push servers and load Android-only native libraries (libtnet, libcocklogic) that the JVM host cannot load.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.entity.UMessage;

import java.util.UUID;

/**
 * Stand-in for Umeng's PushAgent. There is no push server:
 * register gives this install a device token of its own, and deliver / deliverClick hand a message
 * to the registered message or click handler on the main thread, as a received push would.
 */
public class PushAgent {

    private static PushAgent instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();

    private PushAgent(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** One agent per application (a test host starts a new application for each run). */
    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void onAppStart() {
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        this.messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        this.clickHandler = handler;
    }

    public void register(final IUmengRegisterCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("push_agent", Context.MODE_PRIVATE);
        String token = prefs.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_token", token).apply();
        }
        final String deviceToken = token;
        mainHandler.post(() -> callback.onSuccess(deviceToken));
    }

    public void enable(final IUmengCallback callback) {
        mainHandler.post(callback::onSuccess);
    }

    /** Binds the device to alias (kept as "alias_" + type, as the service keeps it for this device). */
    public void addAlias(final String alias, String type, final UTrack.ICallBack callback) {
        if (alias != null) {
            context.getSharedPreferences("push_agent", Context.MODE_PRIVATE).edit().putString("alias_" + type, alias).apply();
        }
        mainHandler.post(() -> callback.onMessage(alias != null, alias));
    }

    /** Hands a received message to the message handler. */
    public void deliver(final UMessage message) {
        mainHandler.post(() -> messageHandler.handleMessage(context, message));
    }

    /** Hands a clicked notification's message to the click handler. */
    public void deliverClick(final UMessage message) {
        mainHandler.post(() -> clickHandler.handleMessage(context, message));
    }
}
