/*
 * Drives the home screen: a pager of two FileFragment lists (pending, then signed) under a tab
 * bar, plus entries for verification, certificates, messages and scanning. initViews hides the
 * verification and certificate entries, the tabs and the pager, and showView later reveals them,
 * with a fade the first time. initData needs the views from initViews, because it hands the shared
 * refresh layout to both lists and wires the adapter to the pager. It also creates the
 * MinePresenter that onResume, onRefresh and the avatar listener call. The page field tracks the
 * selected tab, so refreshes reach the visible list.
 */
package cn.valnetia.electronic.signature.view.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.ViewPager;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.adapter.TabPagerAdapter;
import cn.valnetia.electronic.signature.mvp.account.MinePresenter;
import cn.valnetia.electronic.signature.mvp.account.MineView;
import cn.valnetia.electronic.signature.glide.GlideUtil;
import cn.valnetia.electronic.signature.view.activity.CertActivity;
import cn.valnetia.electronic.signature.view.activity.LoginActivity;
import cn.valnetia.electronic.signature.view.activity.MessageActivity;
import cn.valnetia.electronic.signature.view.activity.RealNameWithFaceAuthActivity;
import cn.valnetia.electronic.signature.view.activity.ScanCodeActivity;
import cn.valnetia.electronic.signature.view.base.BaseFragment;
import cn.valnetia.smartrefreshlibrary.layout.api.RefreshLayout;
import cn.valnetia.smartrefreshlibrary.layout.listener.OnRefreshListener;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment of file list::pending:: and ::signed::
 */
public class MainFragment extends BaseFragment<MinePresenter> implements ViewPager.OnPageChangeListener,MineView, OnRefreshListener {

    /**
     * Tab titles, index-aligned with fragments, so tab i shows list i.
     */
    private List<String> menuList;//menu of the file list
    private TabLayout tabLayout;//Tab Layout of list menu
    private ViewPager viewPager;//ViewPager combined of list menu pages

    private RefreshLayout mRefreshLayout;//RefreshLayout of two list fragments
    private TabPagerAdapter adapter;
    /**
     * Index 0 is the pending list and index 1 the signed list; the adapter, the tabs and page all
     * rely on this order.
     */
    private List<FileFragment> fragments;//fragment list
    /**
     * Index of the selected tab, updated by onPageSelected; it starts at 0, the pending list.
     */
    private int page = 0;//page of the fragments

    private ImageView avatarIV;//avatar ImageView
    private ImageView scanIV;//scan image
    private ImageView messageIV;//message center
    private View verifyLayout;//verification layout
    private View certLayout;//cert layout
    private AppCompatTextView verifyTitleTV;
    private AppCompatTextView verifyDescTV;

    /**
     * Stays true until showView first runs; it selects the animated reveal and keeps onResume from
     * showing views or refreshing before that first reveal.
     */
    private boolean isFirst = true;//use for the visible control


    @Override
    public void initViews(Context context, View rootView) {
        tabLayout = rootView.findViewById(R.id.menu_list);
        // The tabs, the pager and both entries start hidden and appear only through showView.
        tabLayout.setVisibility(View.GONE);

        verifyLayout = rootView.findViewById(R.id.verify_layout);
        verifyLayout.setVisibility(View.GONE);
        certLayout = rootView.findViewById(R.id.cert_layout);
        certLayout.setVisibility(View.GONE);
        messageIV = rootView.findViewById(R.id.image_message);
        avatarIV = rootView.findViewById(R.id.avatar_image);
        scanIV = rootView.findViewById(R.id.scan_image);

        viewPager = rootView.findViewById(R.id.viewpager);
        viewPager.setVisibility(View.GONE);
        mRefreshLayout = rootView.findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableHeaderTranslationContent(false);

        this.verifyTitleTV = rootView.findViewById(R.id.title_tv);
        this.verifyDescTV =  rootView.findViewById(R.id.desc_tv);
    }

    @Override
    public void initListeners() {
        certLayout.setOnClickListener(this);
        verifyLayout.setOnClickListener(this);
        mRefreshLayout.setOnRefreshListener(this);
        scanIV.setOnClickListener(this);
        messageIV.setOnClickListener(this);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Certificate state is requested on every resume, including the first.
        presenter.initCertificate();
        // On later resumes the views are shown again without animation and the visible list
        // reloads, so changes made in other screens appear here.
        if (! isFirst){
            showView();
            if (null != fragments && fragments.size() > 0) fragments.get(page).refresh();// refresh data
        }
    }

    @Override
    public void initData() {
        fragments = new ArrayList<>(2);
        menuList = new ArrayList<>(2);
        String title = getString(R.string.string_pending_sign);
        menuList.add(title);
        // Both lists get the same refresh layout, so any pull lands in onRefresh here, which then
        // picks the list by page.
        fragments.add(FileFragment.newInstance(0, mRefreshLayout));
        title = getString(R.string.string_signed);
        menuList.add(title);
        fragments.add(FileFragment.newInstance(1, mRefreshLayout));
        // Created only here, after the views exist; onResume and onRefresh use it, so initData
        // must run before them.
        presenter = new MinePresenter();
        presenter.attachView(this);
        presenter.showLocalProfile();

        // A limit of 1 keeps the neighbouring page alive, so with two pages both lists stay built.
        viewPager.setOffscreenPageLimit(1);
        adapter = new TabPagerAdapter(menuList, fragments, getChildFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);// combined to Tab
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    public void showLoading(String msg) {
        mLayerHelper.showProgressDialog(msg);
    }

    @Override
    public void hideLoading() {
        mLayerHelper.hideProgressDialog();
    }

    @Override
    public int getToolBarId() {
        return 0;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void leftBtnClick() {

    }

    @Override
    public void rightBtnClick() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.verify_layout){//real name verify
            startActivity(RealNameWithFaceAuthActivity.class,null);
        }else if (id == R.id.cert_layout){//cert manager
            startActivity(CertActivity.class,null);
        }else if (id == R.id.image_message){//message center
            startActivity(MessageActivity.class,null);
        }else if (id == R.id.scan_image){//scan qr code
            startActivity(ScanCodeActivity.class,null);
        }
    }

    /**
     * swipe refreshing of two file fragments
     */
    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // A pull reloads the profile and then only the list of the selected tab; the other list
        // keeps its data until it is pulled on its own tab or the fragment resumes.
        presenter.fetchProfile();
        if (fragments != null && fragments.size() > 1) fragments.get(page).refresh();
    }

    @Override
    public void onPageSelected(int position) {
        // The shared refresh layout is reset so the previous list's no-more-data state does not
        // carry over to the newly shown list.
        page = position;
        mRefreshLayout.resetNoMoreData();
    }


    @Override
    public void onDestroyView() {
        // Each list is cleared before the views go, which needs fragments to exist, so initData
        // must have run.
        for (FileFragment fileFragment : fragments)  fileFragment.clear();
        super.onDestroyView();
    }

    /**
     * Set verification status
     * true: already verified, the verification entry is disabled
     */
    @Override
    public void setVerifiedStatus(boolean status) {
        // On false the entry is only re-enabled; a verified title and tip set by an earlier call
        // stay in place.
        if (status) {
            verifyLayout.setEnabled(false);
            verifyTitleTV.setText(getString(R.string.string_verified));
            verifyDescTV.setText(getString(R.string.string_verify_tip));
        } else verifyLayout.setEnabled(true);

    }

    @Override
    public void setAvatar(String logoUrl) {
        if (null != logoUrl){
            // On success the presenter's forced-avatar-update flag is set to true, and on failure
            // to false; both callbacks return false, so Glide still puts its own result or error
            // image into avatarIV.
            GlideUtil.loadCircleThumbnailImage(getContext(), logoUrl, 0.1f,
                    avatarIV, -1, R.drawable.default_avatar, new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            presenter.setForceAvatarUpdate(false);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            presenter.setForceAvatarUpdate(true);
                            return false;
                        }
                    } ,true);
        }else avatarIV.setImageResource(R.drawable.default_avatar);
    }

    @Override
    public void showView() {
        // The first call fades the four views in from alpha 0 with staggered starts: verification
        // 0–100 ms, certificates 100–300 ms, tabs 200–400 ms, pager 300–500 ms. Later calls only
        // make them visible.
        if (isFirst) {
            isFirst = false;
            verifyLayout.setAlpha(0.0f);
            verifyLayout.setVisibility(View.VISIBLE);
            verifyLayout.animate().alphaBy(1.0f).setDuration(100).start();
            certLayout.setAlpha(0.0f);
            certLayout.setVisibility(View.VISIBLE);
            certLayout.animate().alphaBy(1.0f).setDuration(200).setStartDelay(100).start();
            tabLayout.setAlpha(0.0f);
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.animate().alphaBy(1.0f).setDuration(200).setStartDelay(200).start();
            viewPager.setAlpha(0.0f);
            viewPager.setVisibility(View.VISIBLE);
            viewPager.animate().alphaBy(1.0f).setDuration(200).setStartDelay(300).start();
        }else {
            verifyLayout.setVisibility(View.VISIBLE);
            certLayout.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Running fades are stopped so no animation keeps going while the fragment is stopped; a
        // cancelled fade stays at the alpha it had reached.
        cancelAnimate();
    }

    private void cancelAnimate(){
        verifyLayout.animate().cancel();
        certLayout.animate().cancel();
        tabLayout.animate().cancel();
        viewPager.animate().cancel();
    }

    @Override
    public void skipToLogin() {
        // Only starts LoginActivity; this screen itself is not finished here.
        startActivity(LoginActivity.class,null);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
