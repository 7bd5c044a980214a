package cn.valnetia.smartrefreshlibrary.layout.api;

import android.view.View;

/**
 * 上拉加载时显示在内容下方的视图。
 */
public interface RefreshFooter {

    View getView();

    /**
     * 上拉露出的比例（0 到 1 以上），用于按 SpinnerStyle 缩放或平移。
     */
    void onMoving(float percent);

    void onLoadingStart();

    void onLoadingFinish();

    /**
     * @param noMoreData true 时显示“没有更多数据”
     */
    void setNoMoreData(boolean noMoreData);
}
