/*
 * View contract for the web view screen, adding nothing to BaseView.
 */
package cn.valnetia.electronic.signature.mvp.webview;

import cn.valnetia.electronic.signature.base.BaseView;

public interface WebViewContract extends BaseView{
}
