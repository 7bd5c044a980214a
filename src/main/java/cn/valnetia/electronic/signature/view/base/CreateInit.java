package cn.valnetia.electronic.signature.view.base;

import android.content.Context;
import android.view.View;

/**
 * 创建NewActivity与创建NewFragment的共有方法
 */
public interface CreateInit {


    /**
     * Shared by activities and fragments. BaseActivity returns false here and passes null as the
     * view to initViews.
     */
    boolean isFragmentActivity();

    /**
     * 获取页面名称
     *
     * @return 页面名称
     */
    String getName();

    /**
     * 返回布局id
     *
     * @return 布局id
     */
    int getLayoutId();

    /**
     * 返回工具栏id
     *
     * @return 工具栏id
     */
    int getToolBarId();

    /**
     * 初始化控件
     */
    void initViews(Context context, View view);

    /**
     * 设置监听
     */
    void initListeners();

    /**
     * 初始化数据
     */
    void initData();


}
