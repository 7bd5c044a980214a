/*
 * Shows the user's orders with a shimmering skeleton on first load, pull-to-refresh, paging,
 * payment-result alerts and a route to each order's details. initViews turns load-more off until
 * the first non-null refresh. initData creates OrderPresenter and the adapter, shows the skeleton
 * and starts auto-refresh. The presenter reports back through refreshData, loadMore, showNoData,
 * hideLoading, showPayResultAlert and showSnackBarTip. hideLoading removes the skeleton only once,
 * guarded by isFirstLoad. Tapping the no-data layout restarts auto-refresh. Confirming a dialog
 * opens CertActivity when it is not already in the stack.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.PrecomputedTextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.dialog.sweet.SweetAlertDialog;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.adapter.OrderAdapter;
import cn.valnetia.electronic.signature.bean.OrderInfo;
import cn.valnetia.electronic.signature.list.SpaceItemDecoration;
import cn.valnetia.electronic.signature.presenter.OrderListView;
import cn.valnetia.electronic.signature.presenter.OrderPresenter;
import cn.valnetia.electronic.signature.view.base.BaseActivity;
import cn.valnetia.smartrefreshlibrary.layout.SmartRefreshLayout;
import cn.valnetia.smartrefreshlibrary.layout.api.RefreshLayout;
import cn.valnetia.smartrefreshlibrary.layout.constant.SpinnerStyle;
import cn.valnetia.smartrefreshlibrary.layout.footer.BallPulseFooter;
import cn.valnetia.smartrefreshlibrary.layout.listener.OnLoadMoreListener;
import cn.valnetia.smartrefreshlibrary.layout.listener.OnRefreshListener;

import com.elven.util.library.util.ActivityUtils;
import com.elven.util.library.util.SnackbarUtils;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;

import java.util.List;

public class OrderActivity extends BaseActivity<OrderPresenter> implements SweetAlertDialog.OnSweetClickListener,OrderAdapter.OnItemClickListener, OrderListView, OnLoadMoreListener, OnRefreshListener {

    private RecyclerView mRecyclerView;

    private SmartRefreshLayout refreshLayout;

    private OrderAdapter mOrderAdapter;

    private RecyclerView.LayoutManager mLayoutManager;

    private AppCompatTextView noDataTip;

    private SkeletonScreen skeletonScreen;

    private View noDataLayout;

    /**
     * Set to false the first time hideLoading hides the skeleton, so later hideLoading calls do
     * not touch it again.
     */
    private boolean isFirstLoad = true;

    @SuppressLint("ResourceAsColor")
    @Override
    public void initViews(Context mContext, View mRootView) {
        noDataLayout = findViewById(R.id.no_data_layout);
        noDataTip = findViewById(R.id.no_data_desc);
        setText(noDataTip,getString(R.string.string_no_order_tip));
        mRecyclerView = findViewById(R.id.order_list_view);
        mLayoutManager = new LinearLayoutManager(this);
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(0,
                60,0,30);
        mRecyclerView.addItemDecoration(spaceItemDecoration);
        mRecyclerView.setLayoutManager(mLayoutManager);

        refreshLayout = findViewById(R.id.refreshLayout);
        // Load-more stays off until refreshData receives a non-null list. showNoData turns it off
        // again.
        refreshLayout.setEnableLoadMore(false);
        // Paging shows a ball-pulse footer tinted with the main color.
        refreshLayout.setRefreshFooter(new BallPulseFooter(this)
                .setSpinnerStyle(SpinnerStyle.Scale)
                .setAnimatingColor(getResources().getColor(R.color.main_color))
        );
    }

    private void setText(AppCompatTextView textView, String str) {
        if (null != textView && null != str) {
            textView.setTextFuture(PrecomputedTextCompat.getTextFuture(str, textView.getTextMetricsParamsCompat(),null));
        }
    }


    @Override
    public void initListeners() {
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);
        // The no-data layout is wired to onClick(View), which retries by restarting auto-refresh.
        noDataLayout.setOnClickListener(this);
        // Registers this activity with the base class as the dialog listener, so dialog buttons
        // reach onClick(SweetAlertDialog) and onCancelClick.
        setDialogListener(this);
    }

    @Override
    public void initData() {

        //设置左边返回按钮
        mHeader.setDrawableLeft(R.drawable.icon_white_back);

        //设置标题字体大小
        mHeader.setTitleTextSize(18);
        //显示左侧按钮
        mHeader.setActionLeftVisible(View.VISIBLE);
        //隐藏标题下边线
        mHeader.hideTitleBottomDiver();
        //设置标题字体颜色
        mHeader.setTitleColor(R.color.white);
        //设置标题内容
        mHeader.setActionTextTitle(getName());

        mHeader.hideTitleBottomDiver();

        mHeader.setActionRightVisible(View.INVISIBLE);

        presenter = new OrderPresenter(this);
        presenter.attachView(this);
        // The adapter receives the presenter and starts with no orders. The item-click listener is
        // attached right after.
        mOrderAdapter = new OrderAdapter(presenter,null);
        mRecyclerView.setAdapter(mOrderAdapter);
        mOrderAdapter.setListener(this);
        // The skeleton is shown before auto-refresh starts, so the placeholder covers the list
        // until the first hideLoading.
        showSkeletonScreen();
        presenter.startAutoRefresh();
    }

    private void showSkeletonScreen() {
        if( null == skeletonScreen) {
            // The skeleton shows 3 placeholder rows of the seat layout with a 30° shimmer lasting
            // 1200 ms, and the list is frozen while it shows. Passing mOrderAdapter lets hide
            // restore the real adapter.
            skeletonScreen = Skeleton.bind(mRecyclerView)
                    .adapter(mOrderAdapter)
                    .shimmer(true)
                    .angle(30)
                    .color(R.color.light_gray_split_line)
                    .frozen(true)
                    .duration(1200)
                    .load(R.layout.view_order_item_seat_layout)
                    .count(3)
                    .show();
        }else{
            skeletonScreen.show();
        }
    }

    private void hideSkeletonScreen(){
        // The skeleton is hidden only on the first load. Later calls, including ones after
        // showSkeletonScreen's else branch, leave it as it is.
        if(null != skeletonScreen && isFirstLoad) {
            isFirstLoad = false;
            skeletonScreen.hide();
        }
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_order_list;
    }


    @Override
    public String getName() {
        return getString(R.string.string_order_list);
    }

    @Override
    public void refreshData(List<OrderInfo> infos) {
        // Any non-null list turns load-more on, even an empty one. An empty list shows the no-data
        // view but is still diffed, so the adapter is cleared too. A null list only swaps in the
        // no-data view and leaves the adapter and load-more state unchanged.
        if(null != infos) {
            refreshLayout.setEnableLoadMore(true);
            if(infos.isEmpty()) {
                noDataLayout.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            }else{
                noDataLayout.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            // The diff is taken before resetData so it compares the adapter's old orders with the
            // new ones, with move detection on.
            DiffUtil.Callback callback = new OrderAdapter.OrderCallback(mOrderAdapter.getOrderInfos(), infos);
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback, true);
            mOrderAdapter.resetData(infos);
            diffResult.dispatchUpdatesTo(mOrderAdapter);
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void loadMore(List<OrderInfo> infos) {
        if(null != infos) {
            if(infos.isEmpty() && mOrderAdapter.getItemCount() == 0) {
                noDataLayout.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            }else{
                noDataLayout.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            // An empty page is still handed to the adapter. The no-data view replaces the list
            // only when no orders were loaded before.
            mOrderAdapter.loadMore(infos);
        } else if (mOrderAdapter.getItemCount() == 0) {
            // A null page changes the view only when nothing is loaded yet. Otherwise the current
            // list stays on screen.
            noDataLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showNoData(String tip) {
        // The presenter's tip replaces the default empty-list text, and paging stays off until the
        // next non-null refreshData.
        setText(noDataTip,tip);
        noDataLayout.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        refreshLayout.setEnableLoadMore(false);
    }

    @Override
    public void showLoading(String msg) {
        mLayerHelper.showProgressDialog(msg);
    }

    @Override
    public void setDialogListener(SweetAlertDialog.OnSweetClickListener clickListener) {
        super.setDialogListener(clickListener);
    }

    @Override
    public void showPayResultAlert(int type, String msg) {
        // Types 1 and 3 show an alert with only a cancel button. Type 2 offers both "not now" and
        // "issue now" buttons. Any other type shows nothing.
        switch (type) {
            case 1:
                mLayerHelper.showAlert(type, null, msg, getString(R.string.string_cancel), null);
                break;
            case 2:
                mLayerHelper.showAlert(type, null, msg, getString(R.string.string_not_now_issue), getString(R.string.string_issues_now));
                break;
            case 3:
                mLayerHelper.showAlert(type, null, msg, getString(R.string.string_cancel), null);
                break;
            default:
                break;
        }
    }

    @Override
    public void hideLoading() {
        mLayerHelper.hideProgressDialog();
        // Both refresh indicators end after a 600 ms delay, then the first-load skeleton is
        // removed.
        refreshLayout.finishRefresh(600);
        refreshLayout.finishLoadMore(600);
        hideSkeletonScreen();
    }

    @Override
    public void skipToLogin() {
        startActivity(LoginActivity.class,null);
        ActivityUtils.finishAllActivities(true);
    }

    @Override
    public void showSnackBarTip(String msg) {
        // The snackbar is attached to the window's content root, and a null message is shown as
        // empty text.
        SnackbarUtils.with(findViewById(android.R.id.content))
                .setBgResource(R.drawable.snackbar_custom_bg)
                .setMessage(msg == null ? "" : msg)
                .setMessageColor(Color.WHITE)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        presenter.refreshOrders();
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        presenter.loadNextPage();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // After the base handling, any click routed here, such as a tap on the no-data layout,
        // restarts auto-refresh.
        presenter.startAutoRefresh();
    }


    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        // Confirm closes the dialog, opens CertActivity only if it is not already in the activity
        // stack, then finishes this screen. Any exception along the way is swallowed.
        try{
            sweetAlertDialog.cancel();
            if(!ActivityUtils.isActivityExistsInStack(CertActivity.class)) {
                startActivity(CertActivity.class,null);
            }
            this.finish();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCancelClick(SweetAlertDialog sweetAlertDialog) {
        try{
            sweetAlertDialog.cancel();
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Only a null order list is checked. position indexes straight into the adapter's list.
        if(null != mOrderAdapter.getOrderInfos()) {
            Bundle bundle = new Bundle();
            // The detail screen receives the order id under the "order_id" key.
            bundle.putCharSequence("order_id", mOrderAdapter.getOrderInfos().get(position).getOrderId());
            startActivity(OrderDetailActivity.class, bundle);
        }
    }
}
