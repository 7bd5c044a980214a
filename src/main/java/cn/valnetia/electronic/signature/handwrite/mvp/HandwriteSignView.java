/*
 * Callbacks HandwriteSignPresenter uses to show progress, report errors and close the page after a
 * successful bind.
 */
package cn.valnetia.electronic.signature.handwrite.mvp;

import cn.valnetia.electronic.signature.base.BaseView;

public interface HandwriteSignView extends BaseView {

	//显示操作等待框
	void showLoading(String message);

	//隐藏等待框
	void hideLoading();

	//显示错误提示框
	void showErrorAlert(String msg);

	//关闭页面
	void finishActivity();
}
