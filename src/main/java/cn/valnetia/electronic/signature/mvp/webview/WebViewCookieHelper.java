/*
 * Presenter that clears every WebView cookie on request and holds the web view activity it was
 * built for.
 */
package cn.valnetia.electronic.signature.mvp.webview;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.view.activity.WebViewActivity;

public class WebViewCookieHelper extends BasePresenter<WebViewContract> {

    private WebViewActivity activity;

    public WebViewCookieHelper(WebViewActivity activity) {
        super(true);
        this.activity = activity;
    }

    //清除所有Cookie并同步
    public void clearCookies(boolean isResetPsdLogout) {
        // With a false flag nothing happens; otherwise all cookies are removed and sync flushes
        // the cookie store so the removal persists.
        if (isResetPsdLogout) {
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }
    }
}
