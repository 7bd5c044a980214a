package cn.valnetia.smartrefreshlibrary.layout.listener;

/**
 * 同时监听刷新和加载。
 */
public interface OnRefreshLoadMoreListener extends OnRefreshListener, OnLoadMoreListener {
}
