package cn.valnetia.electronic.signature;

import android.app.Application;

import com.umeng.message.PushAgent;

import cn.valnetia.electronic.signature.push.PushClickHandler;
import cn.valnetia.electronic.signature.push.PushMessageHandler;
import cn.valnetia.electronic.signature.push.PushRegisterCallback;
import cn.valnetia.spark.cm.sdk.business.MobileCertificateManager;

public class EApplication extends Application {
    private static EApplication instance;

    /**
     * Set by the splash screen once it has run; until then BaseActivity sends every other screen
     * back to the splash screen.
     */
    private static boolean splashShown;

    /** Class name of the screen last brought to the foreground. */
    public static String appTag;

    public static boolean isSplashShown() {
        return splashShown;
    }

    public static void setSplashShown(boolean shown) {
        splashShown = shown;
    }

    public static EApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MobileCertificateManager.getInstance().initConfig(this, "unitid_signature", 0, "YOUR_APP_KEY", "YOUR_APP_SECRET");
        PushAgent pushAgent = PushAgent.getInstance(this);
        pushAgent.setMessageHandler(new PushMessageHandler(this));
        pushAgent.setNotificationClickHandler(new PushClickHandler());
        pushAgent.register(new PushRegisterCallback());
    }
}
