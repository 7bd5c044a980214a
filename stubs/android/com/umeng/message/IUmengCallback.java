// STAND-IN for the Umeng push/analytics/share SDK (com.umeng): the served com.umeng.sdk:push 4.2.0 and analytics clients work only with the vendor's push servers and load Android-only native libraries (libtnet, libcocklogic) that the JVM host cannot load.
package com.umeng.message;

/**
 * Stand-in for the Umeng push switch callback.
 */
public interface IUmengCallback {

    void onSuccess();

    void onFailure(String errCode, String errDesc);
}
