/*
 * Lets the current account turn fingerprint unlock on or off with one switch. initViews shows the
 * flag stored under the account id plus "fingerprint", and initData hides the switch row and shows
 * a notice when FingerprintHelper reports no support. Each change of the switch is saved for the
 * current account through setFingerprintEnabled and confirmed with a toast.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatTextView;

import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.mvp.main.MainPresenter;
import cn.valnetia.electronic.signature.mvp.main.MainView;
import cn.valnetia.electronic.signature.util.fingerprint.FingerprintHelper;
import cn.valnetia.electronic.signature.view.base.BaseActivity;
import cn.valnetia.widget.ToastUtil;

public class FingerprintActivity extends BaseActivity<MainPresenter> implements CompoundButton.OnCheckedChangeListener, MainView {

    private Switch mSwitch;
    private AppCompatTextView introduceTV;
    private View switchLayout;
    @Override
    public int getLayoutId() {
        return R.layout.activity_fingerprint;
    }

    @Override
    public String getName() {
        return getString(R.string.string_fingerprint_setting);
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }

    @Override
    public void initViews(Context mContext, View view) {
        switchLayout = findViewById(R.id.view_layout);
        mSwitch = findViewById(R.id.switch_button);
        introduceTV = findViewById(R.id.app_introduce);
        // Set before initListeners registers the listener, so showing the stored value saves nothing.
        String accountId = PrefProvider.getUserPref().getAccountId();
        mSwitch.setChecked(PrefProvider.getUserPref().getBoolean(accountId + "fingerprint", false));
    }

    @Override
    public void initListeners() {
        mSwitch.setOnCheckedChangeListener(this);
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
        mHeader.setActionRightVisible(View.INVISIBLE);
        mHeader.setActionTextTitle(getName());

        presenter = new MainPresenter();
        presenter.attachView(this);
        FingerprintHelper helper = new FingerprintHelper(EApplication.getInstance());
        // When fingerprints are unsupported the whole switch row is removed and only the notice
        // text stays, so the flag cannot be changed here.
        if (helper.isFingerprintSupported()) {
            switchLayout.setVisibility(View.VISIBLE);
        } else {
            switchLayout.setVisibility(View.GONE);
            introduceTV.setText("您的手机不支持指纹识别功能，无法开启指纹识别");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The account id is read on each change, so the setting goes to whichever account is
        // signed in at that moment.
        String accountId = PrefProvider.getUserPref().getAccountId();
        // Toast and saved value follow the new switch state: checked turns fingerprint on,
        // unchecked turns it off.
        if (isChecked) {
            ToastUtil.showBottomToast(this, "指纹识别已开启");
            PrefProvider.getUserPref().setFingerprintEnabled(accountId, true);
        } else {
            ToastUtil.showBottomToast(this, "指纹识别已关闭");
            PrefProvider.getUserPref().setFingerprintEnabled(accountId, false);
        }
    }
}
