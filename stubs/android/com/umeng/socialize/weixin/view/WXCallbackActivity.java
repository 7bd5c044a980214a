// STAND-IN for the Umeng push/analytics/share SDK (com.umeng): the served com.umeng.sdk:push 4.2.0 and analytics clients work only with the vendor's push servers and load Android-only native libraries (libtnet, libcocklogic) that the JVM host cannot load.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Umeng share's WeChat callback screen: there
 * is no WeChat SDK to answer, so it closes at once.
 */
public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
