/*
 * Shows one paged list of documents, either unsigned files or signed records, chosen by the int
 * extra "file_type_key". initData builds only the adapter for that list, then creates a
 * BillListPresenter, sets its mode to the same type and loads the first page. The BillListView
 * callbacks below take each page and switch between the list and a no-data layout. Pull-to-refresh
 * reloads from the start and pull-up asks for the next page. Tapping a row joins the current
 * account's profile with that row's file fields and opens PdfPreviewActivity.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.PrecomputedTextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.adapter.FileAdapter;
import cn.valnetia.electronic.signature.adapter.SignRecordAdapter;
import cn.valnetia.electronic.signature.bean.UserInfo;
import cn.valnetia.electronic.signature.list.RecyclerItemClickListener;
import cn.valnetia.electronic.signature.list.SpaceItemDecoration;
import cn.valnetia.electronic.signature.network.response.SignRecordResponse;
import cn.valnetia.electronic.signature.network.response.SignatureResponse;
import cn.valnetia.electronic.signature.bill.BillListPresenter;
import cn.valnetia.electronic.signature.bill.BillListView;
import cn.valnetia.electronic.signature.view.base.BaseActivity;
import cn.valnetia.smartrefreshlibrary.layout.api.RefreshLayout;
import cn.valnetia.smartrefreshlibrary.layout.listener.OnRefreshLoadMoreListener;

import java.util.List;

// 文档界面
public class FileActivity extends BaseActivity<BillListPresenter> implements BillListView, RecyclerItemClickListener.OnItemClickListener, OnRefreshLoadMoreListener {
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    /**
     * Created only when type is not 1, so it stays null while the signed list is shown.
     */
    private FileAdapter adapter;
    /**
     * Created only when type is 1; in every other case it stays null.
     */
    private SignRecordAdapter recordAdapter;

    private RefreshLayout mRefreshLayout;
    /**
     * 1 selects the signed-record list; 0 or any other value selects the unsigned-file list.
     */
    private int type;

    // 无数据时显示的布局
    private View noDataLayout;
    private AppCompatTextView noDataDesc;


    @Override
    public int getLayoutId() {
        return R.layout.activity_file;
    }

    @Override
    public String getName() {
        return getString(R.string.string_file);
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }

    @Override
    public void initViews(Context mContext, View view) {
        mRecyclerView = findViewById(R.id.list_view);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(0, 20, 0, 30));
        noDataLayout = findViewById(R.id.no_data_layout);
        // Hidden at start; only the data callbacks show it, when a result has nothing to list.
        noDataLayout.setVisibility(View.GONE);
        noDataDesc =  findViewById(R.id.no_data_desc);
        mRefreshLayout =  findViewById(R.id.refreshLayout);
    }

    @Override
    public void initListeners() {
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadMoreListener(this);
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, mRecyclerView, this));
    }

    @Override
    public void initData() {
        Bundle bundle = getIntent().getExtras();
        // Without extras, type keeps its default 0 and the unsigned list is used.
        if (bundle != null) {
            type = bundle.getInt("file_type_key", 0);
        }
        switch (type) {
            case 0:
                adapter = new FileAdapter(null, false);
                mRecyclerView.setAdapter(adapter);
                break;
            case 1:
                recordAdapter = new SignRecordAdapter(null, false);
                mRecyclerView.setAdapter(recordAdapter);
                break;
            default:
                adapter = new FileAdapter(null, false);
                mRecyclerView.setAdapter(adapter);
                break;
        }


        mHeader.setDrawableLeft(R.drawable.icon_white_back);
        mHeader.setTitleTextSize(18);
        mHeader.setActionLeftVisible(View.VISIBLE);
        mHeader.hideTitleBottomDiver();
        mHeader.setTitleColor(R.color.white);
        mHeader.setActionTextTitle(getName());
        mHeader.hideTitleBottomDiver();
        mHeader.setActionRightVisible(View.INVISIBLE);

        // setMode must come before loadData so that the first request fetches the list matching
        // the adapter set above.
        presenter = new BillListPresenter();
        presenter.attachView(this);
        presenter.setMode(type);
        presenter.loadData();
    }

    @Override
    public void hideLoading() {
        // Both refresh states are finished because this one callback ends a pull-to-refresh and a
        // load-more alike.
        mLayerHelper.hideProgressDialog();
        mRefreshLayout.finishRefresh();
        mRefreshLayout.finishLoadMore();
    }

    public void showLoading(String text) {
        mLayerHelper.showProgressDialog(text);
    }

    public void showError(String msg) {
        mLayerHelper.showAlert(1, null, msg, getString(R.string.string_cancel), null);
    }

    @Override
    public void refreshUnSignedData(List<SignatureResponse.DataBeanX.DataBean> data) {
        // On an empty result the adapter is not reset; only the list is hidden behind the no-data
        // text.
        if (data == null || data.isEmpty()) {
            setText(noDataDesc, getString(R.string.string_no_unsign_data));
            noDataLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            adapter.resetData(data);

            noDataLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void loadMoreUnSignedData(List<SignatureResponse.DataBeanX.DataBean> data) {
        // Rows are appended first, so the empty view shows only when this page is empty and
        // nothing was loaded before; e.g. 10 rows and then an empty page keeps the list visible.
        adapter.loadMore(data);
        if ((data == null || data.isEmpty()) && adapter.getItemCount() == 0) {
            setText(noDataDesc, getString(R.string.string_no_unsign_data));
            noDataLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            noDataLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refreshSignedData(List<SignRecordResponse.DataBeanX.DataBean> data) {
        // Resets before the emptiness check, so an empty page also replaces the rows that were
        // shown.
        recordAdapter.resetData(data);
        if (data == null || data.isEmpty()) {
            setText(noDataDesc, getString(R.string.string_no_sign_data));
            noDataLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            noDataLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void loadMoreSignedData(List<SignRecordResponse.DataBeanX.DataBean> data) {
        // Unlike the unsigned case, rows are appended only when this page has data or the adapter
        // already holds rows.
        if ((data == null || data.isEmpty()) && recordAdapter.getItemCount() == 0) {
            setText(noDataDesc, getString(R.string.string_no_sign_data));
            noDataLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            recordAdapter.loadMore(data);
            noDataLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Precomputes the text layout with the view's own metrics off the UI thread; a null view or
     * text is ignored.
     */
    private void setText(AppCompatTextView textView, String text) {
        if (textView == null || text == null) return;
        textView.setTextFuture(PrecomputedTextCompat.getTextFuture(text, textView.getTextMetricsParamsCompat(), null));
    }

    @Override
    public void skipToLogin() {
        startActivity(LoginActivity.class, null);
    }

    @Override
    public void noMore() {
        // Marks load-more as finished with no more data, so further pull-ups stop asking for
        // pages.
        mRefreshLayout.finishLoadMoreWithNoMoreData();
    }

    @Override
    public void onItemClick(View view, int position) {
        // A failure anywhere below, such as no stored profile for the account or a position past
        // the adapter's list, is printed and the tap does nothing.
        try {
            Intent intent = new Intent(this, PdfPreviewActivity.class);
            String accountId = PrefProvider.getUserPref().getAccountId();
            UserInfo user = PrefProvider.getUserPref().getUserInfo(accountId);
            String name;
            // Uses the profile name, falling back to the stored user name when the profile has
            // none.
            if (user.getName() != null) name = user.getName(); else name = PrefProvider.getUserPref().getUserName();

            int status = user.getStatus();
            String iconUrl = user.getPortraitUrl();
            boolean verified;
            // Only status 1 counts as verified; any other status passes false.
            if (1 == status) {
                verified = true;
            } else {
                verified = false;
            }

            String fileId = null, fileDate = null, fileSender = null, fileName = null;
            boolean isSign = false; // 如果是从ＦＩＬＥ界面进入的，都是未签

            // Position indexes the adapter chosen in initData for the same type, so the row read
            // here matches the row tapped.
            switch (type) {
                case 0:
                    SignatureResponse.DataBeanX.DataBean file = adapter.getDataBeanList().get(position);
                    fileId = file.getFileId();
                    fileDate = file.getDate();
                    fileSender = file.getSentUserName();
                    fileName = file.getFileName();
                    break;
                case 1:
                    SignRecordResponse.DataBeanX.DataBean record = recordAdapter.getDataBeanList().get(position);
                    fileId = record.getFileId();
                    fileDate = record.getDate();
                    fileSender = record.getSentUserName();
                    fileName = record.getFileName();
                    isSign = true; // 若是从已签列表进入的，都是已签！
                    break;
                default:
                    SignatureResponse.DataBeanX.DataBean defaultFile = adapter.getDataBeanList().get(position);
                    fileId = defaultFile.getFileId();
                    fileDate = defaultFile.getDate();
                    fileSender = defaultFile.getSentUserName();
                    fileName = defaultFile.getFileName();
                    break;
            }

            // All values go to the preview as extras under these keys; fields of a missing row
            // stay null.
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_signed", isSign);
            bundle.putBoolean("user_verified_result", verified);
            bundle.putString("avatar_url", iconUrl);
            bundle.putString("file_id", fileId);
            bundle.putString("name_key", name);
            bundle.putString("file_name", fileName);
            bundle.putString("file_date", fileDate);
            bundle.putString("sender", fileSender);
            intent.putExtras(bundle);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // A refresh asks the presenter for the data again; the result arrives through the refresh
        // callbacks.
        presenter.loadData();
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        // The next page arrives through the loadMore callbacks, or through noMore when there is
        // none.
        presenter.loadNextPage();
    }
}
