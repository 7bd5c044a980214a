// STAND-IN for the Umeng push/analytics/share SDK (com.umeng; not on Maven Central).
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Umeng share's WeChat callback screen (the Umeng SDK is not on Maven Central): there
 * is no WeChat SDK to answer, so it closes at once.
 */
public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
