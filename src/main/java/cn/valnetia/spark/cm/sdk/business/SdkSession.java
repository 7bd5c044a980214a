/*
 * Singleton holding the app id, SDK type, key and secret given to initConfig, readable through the
 * getters. init also sets up McmAppContext and reports app info, so it must run before any code
 * that needs the stored Context.
 */
package cn.valnetia.spark.cm.sdk.business;

import android.content.Context;

import cn.valnetia.spark.cm.sdk.McmAppContext;
import cn.valnetia.spark.cm.sdk.report.AppInfoReporter;

public class SdkSession {

    private static final SdkSession INSTANCE = new SdkSession();
    /**
     * Empty strings and -1 mean init has not run yet.
     */
    private String appId = "";
    private int sdkType = -1;
    private String appKey = "";
    private String appSecret = "";

    private SdkSession() {
    }

    public static SdkSession getInstance() {
        return INSTANCE;
    }

    protected synchronized void init(Context ctx, String appId, int sdkType, String appKey, String appSecret) throws IllegalArgumentException {
        if (ctx == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        // Storing the application Context rather than the one passed in avoids holding a reference
        // to an Activity.
        McmAppContext.init(ctx.getApplicationContext());
        this.appId = appId;
        this.sdkType = sdkType;
        this.appKey = appKey;
        this.appSecret = appSecret;
        AppInfoReporter.reportAppInfo(ctx, appId, 21101);
    }

    public String getAppId() {
        return this.appId;
    }

    public int getSdkType() {
        return this.sdkType;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public String getAppSecret() {
        return this.appSecret;
    }

}
