/*
 * Inflates the subclass layout, then in onViewCreated creates the dialog helper before any
 * subclass hook runs, so every hook can use mLayerHelper. The header is looked up between
 * initViews and initListeners, so initViews must not use mHeader. Header button clicks are routed
 * to the fragment itself, and startActivity overloads take a class plus an optional Bundle.
 */
package cn.valnetia.electronic.signature.view.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.widget.CustomActionBar;

/**
 * Fragment 基类：子类给出布局与页眉 id 以及 CreateInit 的各个初始化方法。
 * 视图创建后依次执行 initViews(context, rootView) → 页眉初始化 → initListeners → initData；
 * 视图销毁时关闭对话框并解除 presenter 与视图的绑定。
 */
public abstract class BaseFragment<P extends BasePresenter> extends Fragment implements View.OnClickListener,
        CreateInit, PublishActivityCallBack, CustomActionBar.ActionBarListener {

    public PresentationLayerFuncHelper mLayerHelper;

    public CustomActionBar mHeader;

    public P presenter;

    public final String TAG = this.getClass().getSimpleName();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLayerHelper = new PresentationLayerFuncHelper(getActivity());
        initViews(getActivity(), view);
        initHeaderView(view, getToolBarId());
        initListeners();
        initData();
    }

    /**
     * 页眉 id 为 0 或布局中没有该视图时不设置页眉，mHeader 保持为 null
     */
    private void initHeaderView(View rootView, int toolbarId) {
        if (toolbarId == 0)
            return;
        mHeader = rootView.findViewById(toolbarId);
        if (mHeader != null) {
            // Header clicks reach leftBtnClick and rightBtnClick, which subclasses supply through
            // ActionBarListener.
            mHeader.setActionBarListener(this);
        }
    }

    @Override
    public boolean isFragmentActivity() {
        return true;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void startActivity(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(getActivity(), clazz);
        // bundle 为 null 时不带参数启动
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    @Override
    public void startActivityForResult(Class<?> clazz, int requestCode, Bundle bundle) {
        Intent intent = new Intent(getActivity(), clazz);
        // A null bundle starts without extras; the result comes back to this fragment's
        // onActivityResult with requestCode.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onDestroyView() {
        // Dismisses a progress dialog still showing so it does not outlive the view.
        if (mLayerHelper != null) {
            mLayerHelper.hideProgressDialog();
        }
        if (presenter != null) {
            // Detaching stops the presenter from calling a view that no longer exists; presenter
            // stays null if a subclass never set it.
            presenter.detachView();
        }
        super.onDestroyView();
    }
}
