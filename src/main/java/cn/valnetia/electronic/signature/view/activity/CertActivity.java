/*
 * Shows the user's certificates in one list that switches between pending (importable) and issued
 * ones. It also offers pull-to-refresh, a skeleton placeholder during loading, and a bottom dialog
 * for applying for a personal or enterprise certificate. initData creates and attaches the
 * presenter, shows the skeleton and asks for a reload. The presenter answers through
 * refreshCertificate, hideLoading and endRefresh. refreshCertificate picks which of the default
 * image, radio group, list and empty-state views are visible, then passes the checked tab's list
 * to refreshUnIssuedCertView or refreshIssuedCertView. Tab clicks rerun refreshCertificate with
 * the lists the presenter already holds, without reloading.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.PrecomputedTextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.dialog.BottomSelectListDialog;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.adapter.IssuedCertificateAdapter;
import cn.valnetia.electronic.signature.adapter.NotIssuedCertificateAdapter;
import cn.valnetia.electronic.signature.bean.CertificateInfo;
import cn.valnetia.electronic.signature.cert.presenter.CertListPresenter;
import cn.valnetia.electronic.signature.cert.presenter.CertificateListView;
import cn.valnetia.electronic.signature.config.CertificateType;
import cn.valnetia.electronic.signature.list.SpaceItemDecoration;
import cn.valnetia.electronic.signature.view.base.BaseActivity;
import cn.valnetia.smartrefreshlibrary.layout.SmartRefreshLayout;
import cn.valnetia.smartrefreshlibrary.layout.api.RefreshLayout;
import cn.valnetia.smartrefreshlibrary.layout.listener.OnRefreshListener;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;

import com.elven.util.library.util.ActivityUtils;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;

import java.util.ArrayList;
import java.util.List;

public class CertActivity extends BaseActivity<CertListPresenter> implements CertificateListView, OnRefreshListener {
    /**
     * 表示是否是第一次加载证书列表，第一次加载的时候要对两个radiobutton进行初始化。
     * 如果不是第一次加载，表示当前是刷新列表，采用上次切换的状态来刷新
     */
    private boolean isFirstLoad = true;
    /**
     * Built on the first showSkeletonScreen call and reused after that; hideSkeletonScreen only
     * hides it while isFirstLoad is still true.
     */
    private SkeletonScreen skeletonScreen;
    private RadioGroup radioGroup;
    private RadioButton pendingSignRB, signedRB;
    private ImageView defaultView;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private SmartRefreshLayout refreshLayout;
    private View noDataView;
    private AppCompatTextView noDataDesc;
    /**
     * Both adapters are created on the first non-empty list of their kind, and later lists are
     * pushed into them through resetData.
     */
    private NotIssuedCertificateAdapter notIssuedCertificateAdapter;
    private IssuedCertificateAdapter certificateAdapter;
    private BottomSelectListDialog dialog;
    /**
     * The order matters: chooseCertType maps dialog index 0 to a personal certificate and index 1
     * to an enterprise certificate.
     */
    private List<String> certTypes;

    @Override
    public int getLayoutId() {
        return R.layout.activity_certificate_layout;
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }

    @Override
    public void initViews(Context ctx, View rootView) {
        noDataView = findViewById(R.id.no_data_layout);
        // The empty-state view, default image and radio group all start hidden; refreshCertificate
        // decides which of them to show once data arrives.
        noDataView.setVisibility(View.GONE);
        noDataDesc = findViewById(R.id.no_data_desc);

        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        defaultView = findViewById(R.id.default_image);
        defaultView.setVisibility(View.GONE);
        mRecyclerView = findViewById(R.id.cert_list);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(0, 60, 0, 30));
        mRecyclerView.setLayoutManager(mLayoutManager);
        radioGroup = findViewById(R.id.menu_layout);
        radioGroup.setVisibility(View.GONE);
        pendingSignRB = findViewById(R.id.rbtn_unsignd);
        signedRB = findViewById(R.id.rbtn_signed);
        // Pending is the checked tab before any data exists; on the first load refreshCertificate
        // may switch it to issued.
        pendingSignRB.setChecked(true);
    }

    @Override
    public void initListeners() {
        // Both radio buttons report to onClick, which sets the checked pair explicitly and redraws
        // from cached data.
        pendingSignRB.setOnClickListener(this);
        signedRB.setOnClickListener(this);
    }

    @Override
    public void initData() {
        mHeader.setDrawableLeft(R.drawable.icon_white_back);
        mHeader.setTitleTextSize(18);
        mHeader.setActionLeftVisible(View.VISIBLE);
        mHeader.hideTitleBottomDiver();
        mHeader.setTitleColor(R.color.white);
        mHeader.setActionTextTitle(getName());
        mHeader.hideTitleBottomDiver();
        mHeader.setActionRightVisible(View.VISIBLE);
        mHeader.setDrawableRight(R.drawable.icon_net_cert_add);
        // The presenter must be attached before reloadCertList so that its callbacks to this view
        // have a target.
        presenter = new CertListPresenter(this);
        presenter.attachView(this);
        showSkeletonScreen();
        presenter.reloadCertList();

        // Only read when the right header button opens the type dialog, so it is fine to fill it
        // after the reload request.
        certTypes = new ArrayList<>(2);
        certTypes.add(getString(R.string.string_personal_cert));
        certTypes.add(getString(R.string.string_enterprise_cert));
    }

    //显示骨架屏
    private void showSkeletonScreen() {
        // The first call binds a shimmering skeleton to the list, showing one placeholder item
        // from view_cert_item_seat_layout; later calls show the same screen again.
        if (skeletonScreen == null) {
            skeletonScreen = Skeleton.bind(mRecyclerView)
                    .adapter(notIssuedCertificateAdapter)
                    .shimmer(true)
                    .angle(30)
                    .color(R.color.light_gray_split_line)
                    .frozen(true)
                    .duration(1200)
                    .load(R.layout.view_cert_item_seat_layout)
                    .count(1)
                    .show();
        } else {
            skeletonScreen.show();
        }
    }

    //隐藏骨架屏
    private void hideSkeletonScreen() {
        // isFirstLoad is cleared by refreshCertificate, so this hides the skeleton only if
        // hideLoading arrives before the first list result.
        if (skeletonScreen != null && isFirstLoad) {
            skeletonScreen.hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public String getName() {
        return getString(R.string.string_certificate);
    }

    @Override
    public void rightBtnClick() {
        //点击加号，选择个人证书还是企业证书
        chooseCertType();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rbtn_signed://已签发
                skipToIssued();
                break;
            case R.id.rbtn_unsignd://待签发
                skipToUnissued();
                break;
        }
    }

    /**
     * 选择需要申请的证书类型，是个人证书还是企业证书
     */
    private void chooseCertType() {
        // The dialog and its item listener are created once; later taps reuse the same dialog. Any
        // index other than 0 or 1 is ignored.
        if (dialog == null) {
            dialog = new BottomSelectListDialog(this, certTypes);
            dialog.show();
            dialog.setOnItemSelectedListener(index -> {
                switch (index) {
                    case 0:
                        //个人证书
                        applyCert(CertificateType.PERSONAL_CERT);
                        break;
                    case 1:
                        //企业证书
                        applyCert(CertificateType.ENTERPRISE_CERT);
                        break;
                }
            });
        }
        dialog.show();
    }

    /**
     * 调用申请证书方法
     *
     * @param type 证书类型
     */
    private void applyCert(CertificateType type) {
        presenter.applyForCert(type);
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // Pull-to-refresh runs the same reload as startup; the spinner is stopped when the
        // presenter calls endRefresh.
        presenter.reloadCertList();
    }

    @Override
    protected void onDestroy() {
        // Stops any running refresh or load-more animation and cancels a still-open type dialog
        // before the activity is torn down.
        refreshLayout.finishRefresh();
        refreshLayout.finishLoadMore();
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void hideLoading() {
        mLayerHelper.hideProgressDialog();
        // Hiding loading also ends the first-load skeleton, through the isFirstLoad check in
        // hideSkeletonScreen.
        hideSkeletonScreen();
    }

    @Override
    public void showLoading(String message) {
        mLayerHelper.showProgressDialog(message);
    }

    @Override
    public void showError(String errorMessage) {
        mLayerHelper.showAlert(1, null, errorMessage, getString(R.string.string_cancel), null);
    }

    @Override
    public void startEnterpriseActivity() {
        startActivity(EnterpriseActivity.class, null);
    }

    @Override
    public void refreshCertificate(List<CertificateInfo> importableCerts, List<Certificate> certs) {
        // A null list and an empty list are treated the same way.
        boolean existImportableCert = (importableCerts != null && !importableCerts.isEmpty());
        boolean existImportedCert = (certs != null && !certs.isEmpty());
        //第一次加载时，初始化两个按钮的选中状态
        if (isFirstLoad) {
            // The issued tab is chosen only when nothing is importable and something is issued.
            // For example, 0 importable and 2 issued opens issued; 1 importable and 3 issued opens
            // pending.
            if (!existImportableCert && existImportedCert) {
                signedRB.setChecked(true);
                pendingSignRB.setChecked(false);
            } else {
                pendingSignRB.setChecked(true);
                signedRB.setChecked(false);
            }
        }
        // Cleared on every call, so later refreshes and tab switches keep whichever tab the user
        // is on.
        isFirstLoad = false;
        if (!existImportableCert && !existImportedCert) {//如果都为空，则显示默认界面，不显示按钮
            radioGroup.setVisibility(View.GONE);
            defaultView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
        } else {//不都为空，显示按钮和证书列表，无证书列表则提示用户
            radioGroup.setVisibility(View.VISIBLE);
            defaultView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);

            // The pending tab wins the check; if neither button is checked, the list is left
            // untouched.
            if (pendingSignRB.isChecked()) {
                refreshUnIssuedCertView(importableCerts);
            } else if (signedRB.isChecked()) {
                //已经获取到证书信息
                refreshIssuedCertView(certs);
            }
        }
    }

    /**
     * 刷新待签发证书列表
     *
     * @param importableCerts 待签发证书列表
     */
    private void refreshUnIssuedCertView(List<CertificateInfo> importableCerts) {
        // setAdapter runs each time because the list may currently hold the other tab's adapter.
        if (!importableCerts.isEmpty()) {
            if (notIssuedCertificateAdapter == null) {
                notIssuedCertificateAdapter = new NotIssuedCertificateAdapter(presenter, importableCerts);
            } else {
                notIssuedCertificateAdapter.resetData(importableCerts);
            }
            mRecyclerView.setAdapter(notIssuedCertificateAdapter);
        } else {//如果为空，列表显示空页面
            // The radio group stays visible so the user can still switch to the issued tab from
            // this empty state.
            radioGroup.setVisibility(View.VISIBLE);
            defaultView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            setText(noDataDesc ,getString(R.string.string_no_pending_issue));
        }
    }

    /**
     * 刷新已签发证书列表
     *
     * @param certs 已签发证书列表
     */
    private void refreshIssuedCertView(List<Certificate> certs) {
        if (!certs.isEmpty()) {
            if (certificateAdapter == null) {
                certificateAdapter = new IssuedCertificateAdapter(this, presenter, certs);
            } else {
                certificateAdapter.resetData(certs);
            }
            // Switching tabs swaps adapters on the same RecyclerView, so each adapter keeps its
            // own data between switches.
            mRecyclerView.setAdapter(certificateAdapter);
        } else {//如果为空，列表显示空页面
            // The empty state keeps the tabs visible and hides only the list, with a message
            // specific to issued certificates.
            radioGroup.setVisibility(View.VISIBLE);
            defaultView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            noDataDesc.setText(R.string.string_has_not_issued_cert);
        }
    }

    /**
     * Returns without doing anything for a null view or null text. Otherwise it builds a
     * precomputed-text future from the view's own text metrics and hands it to setTextFuture.
     */
    private void setText(AppCompatTextView view, String text) {
        if (view == null || text == null) {
            return;
        }
        view.setTextFuture(
                PrecomputedTextCompat.getTextFuture(
                        text,
                        view.getTextMetricsParamsCompat(),
                        null));
    }

    @Override
    public void endRefresh() {
        // Only the refresh animation is ended here; load-more is finished only in onDestroy.
        refreshLayout.finishRefresh();
    }

    @Override
    public void skipToLogin() {
        // The login screen is started first, then all activities are finished, so this list does
        // not stay on the back stack.
        startActivity(LoginActivity.class, null);
        ActivityUtils.finishAllActivities(true);
    }

    @Override
    public void skipToIssued() {
        // The checked pair is set before refreshCertificate because that method reads isChecked to
        // choose the list. The data comes from the presenter's cached lists, with no new request.
        signedRB.setChecked(true);
        pendingSignRB.setChecked(false);
        refreshCertificate(presenter.getImportableCerts(), presenter.getCertificates());
    }

    @Override
    public void skipToUnissued() {
        signedRB.setChecked(false);
        pendingSignRB.setChecked(true);
        refreshCertificate(presenter.getImportableCerts(), presenter.getCertificates());
    }
}
