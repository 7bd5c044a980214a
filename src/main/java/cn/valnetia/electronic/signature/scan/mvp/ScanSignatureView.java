/*
 * Screen operations ScanSignaturePresenter drives: loading state, error alerts, the login redirect
 * on a 401 code, and display of the bill.
 */
package cn.valnetia.electronic.signature.scan.mvp;

import cn.valnetia.electronic.signature.base.BaseView;
import cn.valnetia.electronic.signature.network.response.SignatureFileResponse;

public interface ScanSignatureView extends BaseView {

	//显示等待中
	void showLoading(String tip);

	//隐藏等待中
	void hideLoading();

	//显示错误提示框
	void showErrorAlert(String msg);

	//去登陆
	void skipToLogin();

	//显示账单详情
	void showInfo(SignatureFileResponse fileResponse);
}
