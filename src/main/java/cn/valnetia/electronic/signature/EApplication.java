package cn.valnetia.electronic.signature;

import android.app.Application;

public class EApplication extends Application {
    private static EApplication instance;

    /**
     * Set by the splash screen once it has run; until then BaseActivity sends every other screen
     * back to the splash screen.
     */
    private static boolean debugEnabled;

    /** Class name of the screen last brought to the foreground. */
    public static String appTag;

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static EApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
