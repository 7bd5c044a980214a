/*
 * Screen callbacks the real-name presenter uses for loading, OCR results, closing and redirecting
 * to login.
 */
package cn.valnetia.electronic.signature.mvp.realname;

import cn.valnetia.electronic.signature.base.BaseView;

public interface RealNameAuthView extends BaseView {
    void setUserName(String userName);

    void showLoading(String loadingMsg);

    void hideLoading();
    void setData(String name,String idcard);
    void finishActivity();
    void skipToLogin();
}
