package cn.valnetia.electronic.signature;

import android.app.Application;

public class EApplication extends Application {
    private static EApplication instance;

    public static EApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
