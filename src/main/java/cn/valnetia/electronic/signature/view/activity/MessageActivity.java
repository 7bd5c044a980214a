/*
 * Shows a paged list of messages with pull-to-refresh and load-more, and falls back to a no-data
 * view when nothing is loaded. initData sets up the header, creates the presenter and an adapter
 * with no data, then asks the presenter for a delayed first load. The refresh gesture calls
 * presenter.refresh and the load-more gesture calls presenter.loadNextPage. The presenter answers
 * through refreshData, loadMore, noMore, hideLoading and showErrorAlert. refreshData diffs the
 * adapter's current list against the new one, while loadMore appends a page. The divider line is
 * shown only while the list itself is visible.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.PrecomputedTextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.adapter.MessageAdapter;
import cn.valnetia.electronic.signature.bean.MessageInfo;
import cn.valnetia.electronic.signature.list.SpaceItemDecoration;
import cn.valnetia.electronic.signature.presenter.message.MessageListPresenter;
import cn.valnetia.electronic.signature.presenter.message.MessageListView;
import cn.valnetia.electronic.signature.view.base.BaseActivity;
import cn.valnetia.smartrefreshlibrary.layout.SmartRefreshLayout;
import cn.valnetia.smartrefreshlibrary.layout.api.RefreshLayout;
import cn.valnetia.smartrefreshlibrary.layout.listener.OnLoadMoreListener;
import cn.valnetia.smartrefreshlibrary.layout.listener.OnRefreshListener;

import com.elven.util.library.util.ActivityUtils;

import java.util.List;

public class MessageActivity extends BaseActivity<MessageListPresenter> implements MessageListView , OnLoadMoreListener, OnRefreshListener {

    private SmartRefreshLayout refreshLayout;

    private RecyclerView mRecyclerView;

    private RecyclerView.LayoutManager mLayoutManager;

    private MessageAdapter adapter;

    private View lineView;

    private View noDataView;

    private AppCompatTextView noDataDesc;

    @Override
    public void initViews(Context mContext, View mRootView) {
        noDataView = findViewById(R.id.no_data_layout);
        // The no-data view and the divider start hidden until the first result decides which view
        // to show.
        noDataView.setVisibility(View.GONE);
        mRecyclerView = findViewById(R.id.notice_list);
        mLayoutManager = new LinearLayoutManager(this);
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(0,
                60,0,60);
        mRecyclerView.addItemDecoration(spaceItemDecoration);
        noDataDesc = findViewById(R.id.no_data_desc);
        lineView = findViewById(R.id.line);
        lineView.setVisibility(View.GONE);
        // setText hands the hint to the view as precomputed text, off the UI thread.
        setText(noDataDesc,getString(R.string.string_no_notice));
        refreshLayout = findViewById(R.id.refreshLayout);


    }

    @Override
    public void initListeners() {
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);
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

        // INVISIBLE hides the right action but keeps its space in the header layout.
        mHeader.setActionRightVisible(View.INVISIBLE);

        presenter = new MessageListPresenter();
        presenter.attachView(this);
        // The adapter starts with no data, so the first refreshData diffs against whatever
        // getMessageInfoList returns for an empty adapter.
        adapter = new MessageAdapter(null);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // The first load is left to the presenter's delayed call rather than started directly.
        presenter.loadDelayed();
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }


    @Override
    public String getName() {
        return getString(R.string.string_message);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_message;
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        presenter.refresh();
        // Clears the no-more-data state set by noMore, so paging works again after a refresh.
        refreshLayout.resetNoMoreData();
    }

    @Override
    public void noMore() {
        // The footer stays in its no-more-data state until the next refresh resets it.
        refreshLayout.finishLoadMoreWithNoMoreData();
    }

    @Override
    public void showLoading(String msg) {
        mLayerHelper.showProgressDialog(msg);
    }

    @Override
    public void hideLoading() {
        refreshLayout.finishRefresh();
        // Load-more is ended with a 500 ms delay, so its footer animation does not cut off
        // abruptly.
        refreshLayout.finishLoadMore(500);
        mLayerHelper.hideProgressDialog();
    }

    @Override
    public void showErrorAlert(String error) {
        refreshLayout.finishRefresh();
        refreshLayout.finishLoadMore(500);
        // Errors also stop both refresh animations, then show an alert of type 1 with only a
        // cancel button.
        mLayerHelper.showAlert(1, null,
                error, getString(R.string.string_cancel), null);
    }

    @Override
    public void refreshData(List<MessageInfo> messages) {
        // A null or empty refresh hides the list and shows the no-data view, but leaves the
        // adapter's old items in place.
        if (null == messages || messages.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            // The diff is computed before resetData so it compares the adapter's previous list
            // with the new one. The true flag also detects moved rows.
            DiffUtil.Callback callback = new MessageAdapter.MessageCallback(adapter.getMessageInfoList(), messages);
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback, true);
            adapter.resetData(messages);
            diffResult.dispatchUpdatesTo(adapter);
            lineView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void loadMore(List<MessageInfo> messages) {
        // The no-data view appears only when the page is empty and the adapter already holds
        // nothing. For example, an empty page after 10 loaded messages keeps the list visible, and
        // the empty page is still passed to adapter.loadMore.
        if ((null == messages || messages.isEmpty()) && adapter.getItemCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            adapter.loadMore(messages);
            lineView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void skipToLogin() {
        startActivity(LoginActivity.class, null);
        ActivityUtils.finishAllActivities(true);
    }

    private void setText(AppCompatTextView noDataDesc, String str) {
        if (null != noDataDesc && null != str) {
            // The null executor makes PrecomputedTextCompat use its default background executor.
            // The view waits on the future when it next measures.
            noDataDesc.setTextFuture(PrecomputedTextCompat.getTextFuture(str, noDataDesc.getTextMetricsParamsCompat(),null));
        }
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        presenter.loadNextPage();
    }
}
