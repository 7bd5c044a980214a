/*
 * Contract for a layout with pull-to-refresh and pull-to-load-more. Callers register listeners,
 * then end each refresh or load with a finish method, either at once or after a delay in
 * milliseconds. Every method returns a RefreshLayout, so calls can be chained.
 */
package cn.valnetia.smartrefreshlibrary.layout.api;

import cn.valnetia.smartrefreshlibrary.layout.listener.OnLoadMoreListener;
import cn.valnetia.smartrefreshlibrary.layout.listener.OnRefreshListener;

/**
 * 下拉刷新、上拉加载的布局。
 */
public interface RefreshLayout {

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener);

    RefreshLayout finishRefresh();

    /**
     * @param delayed 延迟多少毫秒结束
     */
    RefreshLayout finishRefresh(int delayed);

    RefreshLayout finishLoadMore();

    RefreshLayout finishLoadMore(int delayed);

    /**
     * 结束加载并标记没有更多数据：之后上拉只显示提示，不再回调 onLoadMore，直到 resetNoMoreData。
     */
    RefreshLayout finishLoadMoreWithNoMoreData();

    RefreshLayout resetNoMoreData();

    RefreshLayout setEnableLoadMore(boolean enabled);

    RefreshLayout setRefreshFooter(RefreshFooter footer);

    /**
     * false 时下拉只露出头部，内容不跟着移动。
     */
    RefreshLayout setEnableHeaderTranslationContent(boolean enabled);
}
