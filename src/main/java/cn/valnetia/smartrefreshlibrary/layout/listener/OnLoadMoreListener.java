/*
 * Receives the RefreshLayout, so the handler can end loading through finishLoadMore.
 */
package cn.valnetia.smartrefreshlibrary.layout.listener;

import cn.valnetia.smartrefreshlibrary.layout.api.RefreshLayout;

public interface OnLoadMoreListener {
    void onLoadMore(RefreshLayout refreshLayout);
}
