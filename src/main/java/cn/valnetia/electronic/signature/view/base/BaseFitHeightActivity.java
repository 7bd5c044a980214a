/*
 * Base activity with swipe-back support that sizes its layout by screen height and gates startup
 * on app data. onCreate sends the user to SplashActivity and finishes when the data is not loaded
 * yet. Otherwise it runs setContentViewBefore, setContentView, initViews, initHeaderView,
 * initListeners and initData in that order. Resume and pause report to MobclickAgent and reapply
 * the status bar, and onDestroy unregisters the activity and detaches its presenter.
 */
package cn.valnetia.electronic.signature.view.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import cn.valnetia.baselibrary.utils.ActivityManager;
import cn.valnetia.baselibrary.utils.FastClickUtil;
import cn.valnetia.dialog.sweet.SweetAlertDialog;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.c.b.BasePresenter;
import cn.valnetia.electronic.signature.e.ActivityTracker;
import cn.valnetia.electronic.signature.view.activity.SplashActivity;
import cn.valnetia.electronic.signature.widget.CustomActionBar;

import com.elven.util.library.statusbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;
import me.jessyan.autosize.internal.CustomAdapt;

public abstract class BaseFitHeightActivity<V extends BasePresenter> extends SwipeBackActivity implements View.OnClickListener, CreateInit, PublishActivityCallBack, CustomActionBar.ActionBarListener, CustomAdapt {
    /**
     * Holds the simple name of the concrete subclass, not of this base class.
     */
    public final String TAG = getClass().getSimpleName();
    public V presenter;
    public PresentationLayerFuncHelper mLayerHelper;

    public CustomActionBar mHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this check fails, mLayerHelper, mHeader and presenter stay null. onBackPressed and
        // onDestroy guard against that.
        if (checkHasLoading(this)) {
            Log.e("", "BaseActivity savedInstanceState = [" + "onCreate" + "]");
            mLayerHelper = new PresentationLayerFuncHelper(this);
            setContentViewBefore();
            setContentView(getLayoutId());
            // initViews gets null as its view argument; subclasses look views up through
            // findViewById.
            initViews(this, null);
            initHeaderView(getToolBarId());
            initListeners();
            initData();
            PushAgent.getInstance(this).onAppStart();
        }

    }

    private void setStatusBar() {
        ImmersionBar.with(this).init();
    }

    @Override
    public void onClick(View v) {
        if (FastClickUtil.isFastClick())
            return;
    }

    /**
     * setContentView之前的一些设置
     */
    public void setContentViewBefore() {
    }

    public void setDialogListener(SweetAlertDialog.OnSweetClickListener listener) {
        // Needs the mLayerHelper created in onCreate, so it must not run before onCreate or on an
        // instance that was sent to the splash screen.
        mLayerHelper.setListener(listener);
    }

    /**
     * 深色字体
     */

    protected void setDarkStatusFont() {
        ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
    }

    /**
     * 白色字体，默认不做处理
     */
    protected void setLightStatusFont() {
    }


    /**
     * 判断页面是否都加载完成
     *
     * @param activity 当前 Activity
     * @return true 加载完成
     */
    private boolean checkHasLoading(AppCompatActivity activity) {
        //判断所有数据是否都加载完成，未完成时跳转到启动页
        if (EApplication.isDataLoaded() || activity instanceof SplashActivity) {
            // SplashActivity is let through even before data loads, so the splash redirect cannot
            // loop back to itself.
            return true;
        } else {
            Intent intent = new Intent();
            intent.setClass(activity, SplashActivity.class);
            startActivity(intent);
            finish();
        }
        return false;
    }


    /**
     * 设置自定义标题(可重写)
     */
    public void initHeaderView(int actionBarId) {
        // A toolbar id of 0 means the subclass has no custom header.
        if (actionBarId == 0) {
            return;
        }
        mHeader = findViewById(actionBarId);
        // mHeader stays null when the layout has no view with that id, and then no header listener
        // is set.
        if (mHeader != null) {
            setHeader();
            mHeader.setActionBarListener(this);
        }
    }

    /**
     * 设置标题相关属性，可重写
     */
    public void setHeader() {
        // The default left text is the empty string from getLeftTxt; subclasses override either
        // method.
        this.mHeader.setActionLeftTxt(getLeftTxt());
    }

    /**
     * 获取左边按钮文字
     */
    public String getLeftTxt() {
        return "";
    }

    @Override
    public void leftBtnClick() {
        finish();
    }

    @Override
    public void rightBtnClick() {

    }


    @Override
    public void startActivity(Class<?> targetClass, Bundle bundle) {
        // Extras are copied only when a bundle is given.
        Intent intent = new Intent(this, targetClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    @Override
    public void startActivityForResult(Class<?> targetClass, int requestCode, Bundle bundle) {
        Intent intent = new Intent(this, targetClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }

    public boolean isFragmentActivity() {
        return false;
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        // Stored before super.onResume, so it always names the activity now in front.
        EApplication.currentActivity = this.getClass().getName();
        super.onResume();
        // The status bar is set up again on every resume.
        setStatusBar();//重新设置
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    @Override
    public void onBackPressed() {
        // While a progress dialog is showing, Back only hides it and the activity stays open.
        if (mLayerHelper != null && mLayerHelper.isShowing()) {
            mLayerHelper.hideProgressDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.unregister(this);
        ActivityManager.getInstance().removeActivity(this);
        ImmersionBar.with(this).destroy();

        // presenter is null when a subclass never assigned one or onCreate redirected to the
        // splash screen.
        if (presenter != null) {
            this.presenter.detachView();
        }
        super.onDestroy();
    }

    @Override
    public float getSizeInDp() {
        // With isBaseOnWidth false, AutoSize maps the screen height to 667 dp; on a 1334 px tall
        // screen, 1 dp becomes 2 px.
        return 667;
    }

    @Override
    public boolean isBaseOnWidth() {
        return false;//以高度为基准适配
    }
}
