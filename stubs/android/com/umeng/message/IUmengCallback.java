// STAND-IN for the Umeng push/analytics/share SDK (com.umeng; not on Maven Central).
package com.umeng.message;

/**
 * Stand-in for the Umeng push switch callback (the Umeng SDK is not on Maven Central).
 */
public interface IUmengCallback {

    void onSuccess();

    void onFailure(String s, String s1);
}
