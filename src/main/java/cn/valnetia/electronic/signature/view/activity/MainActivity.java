/*
 * Hosts the home screen: a bottom menu with two tabs that swaps the home and "mine" fragments
 * inside the content container, and an upgrade prompt. initData builds the splash presenter and
 * asks it to check the login status. It then builds the menu, shows the home fragment and asks for
 * an upgrade check last. The presenter answers through skipToLogin, showDownload and the loading
 * methods. The force flag set by showDownload later decides in onCancelClick whether declining the
 * upgrade closes the activity.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.view.View;

import androidx.annotation.ColorRes;

import cn.valnetia.dialog.sweet.SweetAlertDialog;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.mvp.account.SplashPresenter;
import cn.valnetia.electronic.signature.mvp.account.SplashView;
import cn.valnetia.electronic.signature.util.FragmentSwitcher;
import cn.valnetia.electronic.signature.view.base.BaseActivity;
import cn.valnetia.electronic.signature.view.fragment.MainFragment;
import cn.valnetia.electronic.signature.view.fragment.MineFragment;
import cn.valnetia.widget.BottomMenuTabLayout;

import com.elven.util.library.util.ActivityUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity<SplashPresenter> implements SweetAlertDialog.OnSweetClickListener,SplashView, BottomMenuTabLayout.OnTabSelectedListener {

    private BottomMenuTabLayout bottomMenuTabLayout;

    /**
     * Holds whether the latest upgrade prompt was mandatory. Written by showDownload and read by
     * onCancelClick.
     */
    private boolean force = false;

    /**
     * Created on the first showDownload and reused for later prompts, so the click listener is
     * attached once.
     */
    private SweetAlertDialog alertDialog;

    @Override
    public void initViews(Context mContext, View mRootView) {
        // The swipe-back gesture is turned off so a swipe cannot finish the home screen.
        getSwipeBackLayout().setEnableGesture(false);
        bottomMenuTabLayout = findViewById(R.id.menu_bottom);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void initListeners() {
        bottomMenuTabLayout.addTabSelectedListener(this);
    }

    @Override
    public void initData() {
        // The presenter is created and attached before any call on it, because its checks call
        // back into this view.
        presenter = new SplashPresenter();
        presenter.attachView(this);
        presenter.checkLoginStatus();
        List<String> menuTitles = new ArrayList<>(3);
        // The icon arrays run parallel to menuTitles: index 0 is home and index 1 is mine.
        // onTabSelected relies on position 1 being the mine tab.
        final int[] normalIcons = new int[]{R.drawable.icon_home_normal,
                R.drawable.icon_me};
        final int[] checkedIcons = new int[]{R.drawable.icon_home_checked,
                R.drawable.icon_me_checked};
        menuTitles.add(getString(R.string.string_home_page));
        menuTitles.add(getString(R.string.string_mine));
        bottomMenuTabLayout.setMenuList(menuTitles, normalIcons, checkedIcons);
        // These are color resource ids, not resolved color values, and the menu resolves them
        // itself.
        @ColorRes final int normalColor = R.color.main_bottom_menu_unchecked_color;
        @ColorRes final int checkedColor = R.color.main_bottom_menu_checked_color;
        bottomMenuTabLayout.setTextColor(normalColor, checkedColor);
        bottomMenuTabLayout.setTextSize(12);
        bottomMenuTabLayout.checkMenuItem(0);
        bottomMenuTabLayout.show();
        // Shows MainFragment directly so the content matches tab 0, which was checked just above.
        skipToFragment(MainFragment.class.getName());
        // Runs after the menu and the first fragment exist, so an upgrade dialog appears over a
        // built screen.
        presenter.checkUpgrade();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The switch has only a default branch, so clicks not handled by super do nothing here.
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }


    @Override
    public String getName() {
        return "首页";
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
    public void skipToLogin() {
        startActivity(LoginActivity.class, null);
        finish();
        // Closes every open activity after this one finishes.
        ActivityUtils.finishAllActivities();
    }

    @Override
    public void finishActivity() {
        this.finish();
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }

    @Override
    public void showDownload(boolean forceUpgrade, String desc) {
        // Stored before the dialog is built so the cancel handler can see which kind of prompt is
        // showing.
        this.force = forceUpgrade;
        if (alertDialog == null) {
            alertDialog = new SweetAlertDialog(this, 0);
            alertDialog.setOnClickListener(this);
        }
        // A forced prompt uses alert type 3 and warns that the app cannot be used without
        // updating. An optional one uses type 0. Both are set not cancelable, so the buttons are
        // the only way out. A null desc is shown as an empty string.
        if (force) {
            alertDialog.changeAlertType(3);
            alertDialog.setTitleText(getString(R.string.string_sweet_tip)).setContentText("检测到有新版本需要更新，如果您不更新将无法正常使用APP")
                    .setDescText(desc == null ? "" : desc).setCancelText("暂不更新").setConfirmText("立即更新")
                    .showCancelButton(true).setCancelable(false);
        } else {
            alertDialog.changeAlertType(0);
            alertDialog.setTitleText(getString(R.string.string_sweet_tip)).setContentText("检测到有新版本可以更新")
                    .setDescText(desc == null ? "" : desc).setCancelText("暂不更新").setConfirmText("立即更新")
                    .showCancelButton(true).setCancelable(false);
        }
        alertDialog.show();
    }

    private void skipToFragment(String className) {
        // FragmentSwitcher picks the fragment by class name and places it in R.id.content.
        FragmentSwitcher.getInstance().showFragment(this, R.id.content, className);
    }

    private void removeAllFragments() {
        FragmentSwitcher.getInstance().clear();
    }

    @Override
    protected void onDestroy() {
        // The switcher's fragments are cleared before super.onDestroy runs.
        removeAllFragments();
        super.onDestroy();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Any position other than 1 shows the home fragment. For example, position 0 gives
        // MainFragment and position 1 gives MineFragment.
        if (tab.getPosition() != 1) {
            skipToFragment(MainFragment.class.getName());
        } else {
            skipToFragment(MineFragment.class.getName());
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        // Confirming starts the APK download in both forced and optional cases, after the dialog
        // is closed.
        sweetAlertDialog.cancel();
        presenter.downloadApk();
    }

    @Override
    public void onCancelClick(SweetAlertDialog sweetAlertDialog) {
        // Declining a forced update closes the dialog and finishes this activity. Declining an
        // optional one only closes the dialog.
        if(force){
            sweetAlertDialog.cancel();
            finish();
        }else{
            sweetAlertDialog.cancel();
        }
    }
}
