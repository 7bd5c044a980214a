/*
 * Writes the host package name, the given app ID and the SDK code as one error-level log line
 * under a fixed tag. This code performs no network call.
 */
package cn.valnetia.spark.cm.sdk.report;

import android.content.Context;

import cn.valnetia.spark.cm.sdk.utils.LogUtils;

/**
 * 应用信息上报。上报地址不在本工程中，这里只记录上报内容。
 */
public class AppInfoReporter {

    public static void reportAppInfo(Context context, String appId, int sdkCode) {
        LogUtils.e("unitid_mcm_sdk", "app info: package=" + context.getPackageName()
                + ", appId=" + appId + ", sdk=" + sdkCode);
    }
}
