/*
 * Keeps the server host, port, app ID and secret in static fields written by initConfig.
 * initConfig also sets up SparkApplicationContext with the application context and passes host and
 * port to ServerConfigHelper. Until initConfig runs, the getters return empty strings and port -1.
 * Only initConfig is synchronized.
 */
package cn.valnetia.spark.cm.sdk.business.unitid;

import android.content.Context;

import cn.valnetia.spark.cm.sdk.SparkApplicationContext;
import cn.valnetia.spark.cm.sdk.b.ServerConfigHelper;

public class CollaborationServer {

    private static String host = "";

    private static int port = -1;

    private static String appId = "";

    private static String appSecret = "";

    /**
     * 初始化配置信息
     *
     * @param context   上下文
     * @param host      服务IP
     * @param port      服务端口
     * @param appId     appId。
     * @param appSecret appSecret。
     */
    public static synchronized void initConfig(Context context, String host, int port, String appId, String appSecret) throws IllegalArgumentException {
        // A null context is rejected before any static field or the shared context changes. Host,
        // port, app ID and secret are stored without checks.
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }

        //noinspection ConstantConditions
        SparkApplicationContext.init(context.getApplicationContext());

        CollaborationServer.host = host;
        CollaborationServer.port = port;
        CollaborationServer.appId = appId;
        CollaborationServer.appSecret = appSecret;

        ServerConfigHelper.configure(context, host, port);
    }

    public static String getHost() {
        return host;
    }

    public static int getPort() {
        return port;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppSecret() {
        return appSecret;
    }
}
