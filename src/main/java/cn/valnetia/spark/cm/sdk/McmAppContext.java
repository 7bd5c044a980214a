/*
 * Stores the process-wide Context passed to init and registers the SpongyCastle provider as the
 * top-priority JCA provider. Until init runs, getInstance returns null and
 * getExampleApplicationContext throws.
 */
package cn.valnetia.spark.cm.sdk;

import android.content.Context;

import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class McmAppContext {

    private static Context sparkApplication;
    private static BouncyCastleProvider provider;

    public static void init(Context application) {
        // The provider is inserted only once; repeated init calls just replace the stored Context.
        if (provider == null) {
            provider = new BouncyCastleProvider();
            Security.insertProviderAt(provider, 1);
        }
        sparkApplication = application;
    }

    public static Context getInstance() {
        return sparkApplication;
    }

    public static Context getExampleApplicationContext() {
        return sparkApplication.getApplicationContext();
    }
}
