/*
 * Callbacks MessageListPresenter drives: refreshData replaces the list and gets null when a
 * response has no list, loadMore appends a page, and noMore follows an empty page.
 */
package cn.valnetia.electronic.signature.presenter.message;

import cn.valnetia.electronic.signature.bean.MessageInfo;
import cn.valnetia.electronic.signature.base.BaseView;

import java.util.List;

/**
 * @description 消息列表页
 */

public interface MessageListView extends BaseView {
    void showLoading(String tip);

    void hideLoading();

    void refreshData(List<MessageInfo> messageInfoList);

    void loadMore(List<MessageInfo> messageInfoList);

    void noMore();

    void skipToLogin();

    void showErrorAlert(String error);
}
