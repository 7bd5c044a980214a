/*
 * Base for the app's activities: onCreate first checks that the splash screen has been shown, and
 * otherwise opens SplashActivity and finishes. Only after that check passes does it create the
 * dialog helper and run the CreateInit steps in order: pre-content hook, layout, views, header,
 * listeners, data. The lifecycle methods report to the analytics agent and re-apply the immersive
 * status bar on each resume. On destroy they release the helper's dialog, the presenter and other
 * resources.
 */
package cn.valnetia.electronic.signature.view.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import cn.valnetia.baselibrary.utils.ActivityManager;
import cn.valnetia.baselibrary.utils.FastClickUtil;
import cn.valnetia.dialog.sweet.SweetAlertDialog;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.util.InputMethodFixer;
import cn.valnetia.electronic.signature.view.activity.SplashActivity;
import cn.valnetia.electronic.signature.widget.CustomActionBar;

import com.elven.util.library.statusbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;
import me.jessyan.autosize.internal.CustomAdapt;

public abstract class BaseActivity<V extends BasePresenter> extends SwipeBackActivity implements View.OnClickListener,
        CreateInit, PublishActivityCallBack, CustomActionBar.ActionBarListener, CustomAdapt {

    /**
     * Null when checkHasLoading redirected to the splash screen, which is why onBackPressed and
     * onDestroy test it before use.
     */
    public PresentationLayerFuncHelper mLayerHelper;

    /**
     * Kept so subclasses can read the restore bundle from their init methods, which take no bundle
     * argument; assigned before anything else in onCreate.
     */
    private Bundle savedInstanceState;

    public CustomActionBar mHeader;

    /**
     * Not assigned in this class; onDestroy detaches it only if a subclass has set it.
     */
    public V presenter;

    public final String TAG = this.getClass().getSimpleName();


    public Bundle getSavedInstanceState() {
        return savedInstanceState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);
        // When this returns false the activity has already been sent to the splash screen and
        // finished, so none of the setup below runs.
        if (checkHasLoading(this)) {

            Log.e("", "BaseActivity savedInstanceState = [" + "onCreate" + "]");

            mLayerHelper = new PresentationLayerFuncHelper(this);

            setContentViewBefore();

            // The header is looked up only after setContentView, since findViewById needs the
            // inflated layout; initViews receives null for its view argument here.
            setContentView(getLayoutId());
            initViews(this, null);

            initHeaderView(getToolBarId());
            initListeners();
            initData();
            PushAgent.getInstance(this).onAppStart();
        }
    }

    @Override
    public float getSizeInDp() {
        // AutoSize adapts this activity by height, because isBaseOnWidth returns false, against
        // the size returned here.
        return 667;
    }

    @Override
    public boolean isBaseOnWidth() {
        return false;
    }

    public void setContentViewBefore() {

    }

    private void setStatusBar() {
        ImmersionBar.with(this).init();
    }

    @Override
    public void onClick(View v) {
        // 阻止短时间内快速点击
        if (FastClickUtil.isFastClick()) {
            return;
        }
    }

    public void setDialogListener(SweetAlertDialog.OnSweetClickListener listener) {
        mLayerHelper.setListener(listener);
    }

    protected void setLightStatusFont() {
    }

    protected void setDarkStatusFont() {
        ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
    }

    @Override
    public boolean isFragmentActivity() {
        return false;
    }


    /**
     * Lets the activity proceed if the splash has already been shown or if it is the splash
     * itself; any other activity is replaced by SplashActivity.
     */
    private boolean checkHasLoading(AppCompatActivity activity) {
        if (EApplication.isSplashShown()) {
            return true;
        }
        //如果是启动页面
        if (activity instanceof SplashActivity) {
            return true;
        }
        //跳转到启动页并关闭当前页面
        Intent mIntent = new Intent();
        mIntent.setClass(activity, SplashActivity.class);
        startActivity(mIntent);
        finish();
        return false;
    }

    public void initHeaderView(int toolbar_id) {
        // An id of 0 means the activity has no toolbar; a non-zero id missing from the layout also
        // leaves mHeader null and skips setup.
        if (toolbar_id == 0)
            return;
        mHeader = this.findViewById(toolbar_id);
        if (mHeader == null)
            return;
        setHeader();
        mHeader.setActionBarListener(this);
    }

    /**
     * 显示页眉文本
     */
    public void setHeader() {
        // Uses getLeftTxt, which is empty unless a subclass overrides it.
        mHeader.setActionLeftTxt(getLeftTxt());
    }

    public String getLeftTxt() {
        return "";
    }

    @Override
    public void leftBtnClick() {
        // The left header button acts as back by finishing the activity.
        finish();
    }

    @Override
    public void rightBtnClick() {

    }

    @Override
    public void startActivity(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(this, clazz);
        // A null bundle starts the target with no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    @Override
    public void startActivityForResult(Class<?> clazz, int requestCode, Bundle bundle) {
        Intent intent = new Intent(this, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        // Records the class name of the activity now in front; set on every resume so it follows
        // navigation between screens.
        EApplication.appTag = this.getClass().getName();
        super.onResume();
        // Reinitialised on each resume, after super.onResume.
        setStatusBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        // A showing dialog absorbs the back press: it is dismissed and the activity stays open,
        // and only the next press goes back.
        if (mLayerHelper != null && mLayerHelper.isShowing()) {
            mLayerHelper.hideProgressDialog();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs before super.onDestroy; the helper's dialog is cancelled so it is not left
        // attached to a finished window, and detaching stops the presenter from calling back into
        // a destroyed view.
        InputMethodFixer.fixInputMethodLeak(this);
        ActivityManager.getInstance().removeActivity(this);
        ImmersionBar.with(this).destroy();
        if (mLayerHelper != null) {
            mLayerHelper.hideProgressDialog();
        }
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }
}
