/*
 * Shows one short list of documents, chosen by the "type" argument. Type 0, and any unknown value,
 * lists unsigned files through FileAdapter; type 1 lists signing records through
 * SignRecordAdapter. initData builds the matching adapter, then a RecentBillPresenter that reports
 * back through refreshUnSignedData or refreshSignedData. A list of exactly two items gets an empty
 * bean appended as a footer row: tapping the footer opens FileActivity, and tapping any other row
 * opens PdfPreviewActivity with file and user details. A RefreshLayout kept in a static field is
 * shared by all instances and finished in hideLoading.
 */
package cn.valnetia.electronic.signature.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.PrecomputedTextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.baselibrary.utils.FastClickUtil;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.adapter.FileAdapter;
import cn.valnetia.electronic.signature.adapter.SignRecordAdapter;
import cn.valnetia.electronic.signature.bean.UserInfo;
import cn.valnetia.electronic.signature.bill.RecentBillPresenter;
import cn.valnetia.electronic.signature.bill.RecentBillView;
import cn.valnetia.electronic.signature.list.RecyclerItemClickListener;
import cn.valnetia.electronic.signature.list.SpaceItemDecoration;
import cn.valnetia.electronic.signature.network.response.SignRecordResponse;
import cn.valnetia.electronic.signature.network.response.SignatureResponse;
import cn.valnetia.electronic.signature.view.activity.FileActivity;
import cn.valnetia.electronic.signature.view.activity.PdfPreviewActivity;
import cn.valnetia.electronic.signature.view.base.BaseFragment;
import cn.valnetia.smartrefreshlibrary.layout.api.RefreshLayout;

import java.util.List;

public class FileFragment extends BaseFragment<RecentBillPresenter> implements RecentBillView, RecyclerItemClickListener.OnItemClickListener {
  private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Static, so every instance shares it. It is set by newInstance only while none is held, and
     * any instance's clear() or onDestroyView sets it back to null.
     */
    private static RefreshLayout mRefreshLayout;
    private FileAdapter adapter;
    private SignRecordAdapter recordAdapter;
    /**
     * 0 means unsigned files, 1 means signing records, and any other value is handled like 0; read
     * from the arguments in initData.
     */
    private int type;
    private AppCompatTextView noDataDesc;
    private View noDataLayout;
    /**
     * Later calls with a different RefreshLayout are ignored while one is held. The type goes into
     * the arguments Bundle rather than a field, so initData can read it back.
     */
    public static FileFragment newInstance( int type, RefreshLayout refreshLayout) {
        if (mRefreshLayout == null) {
            mRefreshLayout = refreshLayout;
        }

        FileFragment fragment = new FileFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getName() {
        return "";
    }


    @Override
    public void initViews(Context context, View parent) {
        mRecyclerView = parent.findViewById(R.id.list_view);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(0, 20, 0, 20));
        noDataLayout = parent.findViewById(R.id.no_data_layout);
        // Stays hidden until a refresh callback reports an empty list.
        noDataLayout.setVisibility(View.GONE);
        noDataDesc=parent.findViewById(R.id.no_data_desc);
    }

    @Override
    public void initListeners() {
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), mRecyclerView, this));
    }

    @Override
    public void initData() {
        // Needs the arguments set by newInstance; a FileFragment created without them has null
        // arguments and fails here.
        type = getArguments().getInt("type");
        // Only one adapter is created; the other stays null, so only the refresh method and click
        // branch matching this type may run.
        switch (type) {
            case 0:
                adapter = new FileAdapter(null, true);
                mRecyclerView.setAdapter(adapter);
                break;
            case 1:
                recordAdapter = new SignRecordAdapter(null, true);
                mRecyclerView.setAdapter(recordAdapter);
                break;
            default:
              adapter = new FileAdapter(null, true);
              mRecyclerView.setAdapter(adapter);
                break;
        }
        // The presenter is attached and started only after the adapter is set, because the refresh
        // callbacks write into that adapter.
        presenter = new RecentBillPresenter();
        presenter.attachView(this);
        presenter.setMode(type);
        presenter.loadData();
    }


    @Override
    public void hideLoading() {
        mLayerHelper.hideProgressDialog();
        // mRefreshLayout is null after onDestroyView or clear() on any instance.
        if (mRefreshLayout == null) return;
        mRefreshLayout.finishRefresh();
        mRefreshLayout.finishLoadMore();
    }

    public void showLoading(String message) {
        mLayerHelper.showProgressDialog(message);
    }

    public void showError(String message) {
        mLayerHelper.showAlert(1, null,message, getString(R.string.string_cancel), null);
    }

    public void refresh() {
        // No-op before initData has created the presenter.
        if(presenter==null) return;
        presenter.loadData();
    }


    @Override
    public void refreshUnSignedData(List<SignatureResponse.DataBeanX.DataBean> data) {
        // A null or empty list swaps the RecyclerView for the no-data layout with the
        // unsigned-specific message.
        if (data == null  || data.isEmpty()) {

            setText(noDataDesc,getString(R.string.string_no_unsign_data));
            noDataLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            return;
        }
        // Exactly two items get an empty bean appended to the caller's list as a footer row. For
        // example, 2 items become 3 rows with the last one as the footer, while 1 or 3 items get
        // no footer. The flag must match, because onItemClick uses it to recognise the footer.
        if(data.size()==2){
            data.add(new SignatureResponse.DataBeanX.DataBean());
            adapter.setNeedFooter(true);
        }else {
            adapter.setNeedFooter(false);
        }
        adapter.resetData(data);
        noDataLayout.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshSignedData(List<SignRecordResponse.DataBeanX.DataBean> data) {
        if (data == null  || data.isEmpty()) {
            setText(noDataDesc,getString(R.string.string_no_sign_data));
            noDataLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            return;
        }
        // Same footer rule as the unsigned list: two records become three rows, and the last row
        // opens the full record list.
        if(data.size()==2){
            data.add(new SignRecordResponse.DataBeanX.DataBean());
            recordAdapter.setNeedFooter(true);
        }else {
            recordAdapter.setNeedFooter(false);
        }
        recordAdapter.resetData(data);
        noDataLayout.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * The text layout is measured through a PrecomputedTextCompat future; a null executor selects
     * the library's default one. A null view or null text is ignored.
     */
    private void setText(AppCompatTextView textView, String title) {
        if (textView != null  && title!=null ) {
            textView.setTextFuture(PrecomputedTextCompat.getTextFuture(title,
                    textView.getTextMetricsParamsCompat(),null));
        }
    }

    public void clear() {
        // Clears the static layout for every instance, not just this one.
        mRefreshLayout = null;
    }

    @Override
    public void leftBtnClick() {
    }

    @Override
    public void rightBtnClick() {
    }

    @Override
    public void onItemClick(View view, int position) {
        // Rapid repeated taps are dropped before any lookup.
        if(FastClickUtil.isFastClick()) return;
        try {
            Intent fileIntent = new Intent(getActivity(), PdfPreviewActivity.class);
            String currentUserId = PrefProvider.getUserPref().getCurrentUserId();
            UserInfo userInfo = PrefProvider.getUserPref().getUserInfo(currentUserId);
            String nameKey;
            // Uses the stored user name, or the display name when that is null. A missing UserInfo
            // throws and ends in the catch block below.
            if (userInfo.getName() != null) {
                nameKey = userInfo.getName();
            } else {
                nameKey = PrefProvider.getUserPref().getDisplayName();
            }
            // A status of exactly 1 is passed on as verified; every other status counts as
            // unverified.
            boolean isVerify = 1 == userInfo.getStatus();
            String avatarUrl = userInfo.getPortraitUrl();
            String fileId ;
            String fileDate;
            String sender;
            String fileName;
            boolean isSigned = false;
            switch (type) {
                case 0:
                    // The footer is always the last row. Example: 2 items plus the footer make
                    // size 3, so position 2 opens FileActivity with type 0 instead of a preview.
                    if (adapter.isNeedFooter() && position == adapter.getDataBeanList().size() - 1) {
                        goToFileActivity(0);
                        return;
                    }
                    SignatureResponse.DataBeanX.DataBean unsignedBean = adapter.getDataBeanList().get(position);
                    fileId = unsignedBean.getFileId();
                    fileDate = unsignedBean.getDate();
                    sender = unsignedBean.getSentUserName();
                    fileName = unsignedBean.getFileName();
                    break;
                case 1:

                    if (recordAdapter.isNeedFooter() && position == recordAdapter.getDataBeanList().size() - 1) {
                        goToFileActivity(1);
                        return;
                    }
                    SignRecordResponse.DataBeanX.DataBean recordBean = recordAdapter.getDataBeanList().get(position);
                    fileId = recordBean.getFileId();
                    fileDate = recordBean.getDate();
                    sender = recordBean.getSentUserName();
                    fileName = recordBean.getFileName();
                    // Only rows from the signing-record list are marked as signed.
                    isSigned = true;
                    break;
                 default:

                     // An unknown type uses the unsigned list, matching the adapter choice in
                     // initData.
                     if (adapter.isNeedFooter() && position == adapter.getDataBeanList().size() - 1) {
                         goToFileActivity(0);
                         return;
                     }
                     SignatureResponse.DataBeanX.DataBean defaultBean = adapter.getDataBeanList().get(position);
                     fileId = defaultBean.getFileId();
                     fileDate = defaultBean.getDate();
                     sender = defaultBean.getSentUserName();
                     fileName = defaultBean.getFileName();
                    break;
            }

            // Extras handed to PdfPreviewActivity under these keys.
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_signed", isSigned);
            bundle.putBoolean("user_verified_result", isVerify);
            bundle.putString("avatar_url", avatarUrl);
            bundle.putString("file_id", fileId);
            bundle.putString("name_key", nameKey);
            bundle.putString("file_name", fileName);
            bundle.putString("file_date", fileDate);
            bundle.putString("sender", sender);
            fileIntent.putExtras(bundle);
            startActivity(fileIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the full list; file_type_key is 0 for unsigned files and 1 for signing records,
     * matching this fragment's type.
     */
    private void goToFileActivity( int fileType) {
        Bundle bundle = new Bundle();
        bundle.putInt("file_type_key", fileType);
        startActivity(FileActivity.class, bundle);
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    @Override
    public void onDestroyView() {
        // Clears the shared static before the view is torn down, so later hideLoading calls skip
        // the refresh layout.
        mRefreshLayout=null;

        super.onDestroyView();
    }

    @Override
    public int getToolBarId() {
        return 0;

    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_file;
    }

}
