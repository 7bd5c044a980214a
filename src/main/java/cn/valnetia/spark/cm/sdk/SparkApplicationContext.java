/*
 * Holds the process-wide Context for the SDK and registers the Spongy Castle provider at position
 * 1, ahead of the other security providers. init must run before either getter, or
 * getExampleApplicationContext throws on the null context.
 */
package cn.valnetia.spark.cm.sdk;

import android.content.Context;

import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class SparkApplicationContext {

    private static Context sparkApplication;
    public static void init(Context application){
        final BouncyCastleProvider bcp = new BouncyCastleProvider();
        Security.insertProviderAt(bcp, 1);
        sparkApplication = application;
    }

    public static Context getInstance(){
        return sparkApplication;
    }

    public static Context getExampleApplicationContext(){
        return sparkApplication.getApplicationContext();
    }
}
