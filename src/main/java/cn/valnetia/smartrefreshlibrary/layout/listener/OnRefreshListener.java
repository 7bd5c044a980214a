/*
 * Receives the RefreshLayout, so the handler can end the refresh through finishRefresh.
 */
package cn.valnetia.smartrefreshlibrary.layout.listener;

import cn.valnetia.smartrefreshlibrary.layout.api.RefreshLayout;

public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
