/*
 * Shows a web page in a WebView under a header titled from the name_key extra. initData creates
 * and attaches the cookie helper as presenter, styles the header, resolves the url extra through
 * HttpManager and loads it, then marks the user's agreement as read.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.mvp.webview.WebViewContract;
import cn.valnetia.electronic.signature.mvp.webview.WebViewCookieHelper;
import cn.valnetia.electronic.signature.view.base.BaseActivity;
import cn.valnetia.zensatra.base.library.http.HttpManager;

/**
 * 网页：用户协议及隐私申明等。extras: url, name_key (标题), hide_menu (隐藏右侧菜单)
 */
public class WebViewActivity extends BaseActivity<WebViewCookieHelper> implements WebViewContract {

    private WebView webView;

    @Override
    public void initViews(Context mContext, View view) {
        webView = findViewById(R.id.web_view);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to an external browser.
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void initData() {
        presenter = new WebViewCookieHelper(this);
        presenter.attachView(this);
        mHeader.setDrawableLeft(R.drawable.icon_white_back);
        mHeader.setTitleTextSize(18);
        mHeader.setActionLeftVisible(View.VISIBLE);
        mHeader.hideTitleBottomDiver();
        mHeader.setTitleColor(R.color.white);
        mHeader.setActionTextTitle(getName());
        // The right action stays visible unless hide_menu is true.
        if (getIntent().getBooleanExtra("hide_menu", false)) {
            mHeader.setActionRightVisible(View.INVISIBLE);
        }
        webView.loadUrl(HttpManager.resolveUrl(getIntent().getStringExtra("url")));
        // 协议页面打开即视为已阅读
        PrefProvider.getUserPref().setRead(true);
    }

    @Override
    public String getName() {
        String name = getIntent().getStringExtra("name_key");
        // A missing extra yields an empty title instead of null.
        return name == null ? "" : name;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }
}
