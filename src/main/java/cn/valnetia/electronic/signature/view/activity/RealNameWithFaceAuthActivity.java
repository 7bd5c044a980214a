/*
 * Collects a real name and ID card number, checks them on the device, and hands them to the
 * presenter to start a face liveness check. initViews binds the views, initListeners sends clicks
 * to onClick, and initData creates the presenter and asks it to load the user name, which comes
 * back through setUserName; setData fills the two inputs. The ID card camera reports back through
 * onActivityResult, which passes the image path to the presenter for compression. Before
 * startFaceLiveness is called, setFaceConfig rewrites the face SDK's shared config with only the
 * Eye liveness type and random order off.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.bean.UserInfo;
import cn.valnetia.electronic.signature.mvp.realname.RealNameAuthPresenter;
import cn.valnetia.electronic.signature.mvp.realname.RealNameAuthView;
import cn.valnetia.electronic.signature.util.IdCardValidator;
import cn.valnetia.electronic.signature.view.base.BaseActivity;
import cn.valnetia.liveness.FaceConfig;
import cn.valnetia.liveness.FaceSDKManager;
import cn.valnetia.liveness.LivenessTypeEnum;
import cn.valnetia.widget.ToastUtil;

import com.elven.util.library.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

import me.zensatra.camera.camera.CameraHelper;

/**
 * Implements RealNameAuthView so the presenter can drive the loading dialog, the input fields, the
 * shown user name, closing the page and the jump to login.
 */
public class RealNameWithFaceAuthActivity extends BaseActivity<RealNameAuthPresenter> implements RealNameAuthView {

    // 姓名
    private String realName;
    //身份证号码
    private String idCard;
    //真实姓名
    private EditText etRealName;
    //身份证号码
    private EditText etIdNum;
    /**
     * Both user name views receive the same text in setUserName.
     */
    private AppCompatTextView userNameTV;
    private AppCompatTextView userNameTipTV;
    private AppCompatTextView ocrTV;

    /**
     * Clicking real_name_verify makes this form visible and hides userInfoLayout; nothing here
     * switches them back.
     */
    private ConstraintLayout realNameLayout;
    private ConstraintLayout userInfoLayout;

    //开始实名认证
    private Button realNameVerify;
    //实名信息提交
    private Button realNameSubmit;

    @Override
    public void initViews(Context context, View v) {
        userNameTipTV = findViewById(R.id.user_name_tip);
        realNameLayout = findViewById(R.id.real_name_layout);
        realNameSubmit = findViewById(R.id.realname_submit);
        etRealName = findViewById(R.id.et_realname);
        etIdNum = findViewById(R.id.et_idNum);
        realNameVerify = findViewById(R.id.real_name_verify);
        userInfoLayout = findViewById(R.id.user_info);
        userNameTV = findViewById(R.id.user_name);
        ocrTV = findViewById(R.id.ocr_tv);
    }

    @Override
    public void initListeners() {
        realNameSubmit.setOnClickListener(this);
        realNameVerify.setOnClickListener(this);
        ocrTV.setOnClickListener(this);
    }

    /**
     * Checks run in a fixed order (empty name, empty ID, then IdCardValidator), and the first
     * failure shows its toast and returns false, so only one message appears. The caller trims
     * first, so input made only of spaces counts as empty.
     */
    private boolean validateParams(String realName, String idCard) {
        if (TextUtils.isEmpty(realName)) {
            ToastUtil.showBottomToast(this, getString(R.string.string_input_real_name));
            return false;
        }

        if (TextUtils.isEmpty(idCard)) {
            ToastUtil.showBottomToast(this, getString(R.string.string_input_your_id));
            return false;
        }
        IdCardValidator idCardValidator = new IdCardValidator();
        if (!idCardValidator.isValid(idCard)) {
            ToastUtil.showBottomToast(this, R.string.string_invalidate_id_num);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The ocr_tv branch opens the ID camera with request code 1, which onActivityResult
        // accepts.
        switch (v.getId()) {
            case R.id.ocr_tv:
                CameraHelper.openIDCamera(this, 1);
                break;
            case R.id.real_name_verify:
                realNameLayout.setVisibility(View.VISIBLE);
                userInfoLayout.setVisibility(View.GONE);
                break;
            case R.id.realname_submit:
                //提交个人信息内容进行实名认证

                realName = etRealName.getText().toString().trim();
                // The trimmed values are kept in fields before validation, so they hold the last
                // attempt even when it fails.
                idCard = etIdNum.getText().toString().trim();
                if (!validateParams(realName, idCard)) {
                    return;
                }
                String userId = PrefProvider.getUserPref().getCurrentUserId();
                UserInfo userInfo = PrefProvider.getUserPref().getUserInfo(userId);
                if (userInfo != null) {
                    String accountName = userInfo.getName();
                    // A stored user with a non-empty name must match the entered name exactly
                    // (case-sensitive equals). When there is no stored UserInfo, or its name is
                    // empty, this check is skipped.
                    if (!TextUtils.isEmpty(accountName) && !accountName.equals(realName)) {
                        ToastUtil.showBottomToast(this,R.string. string_can_not_real_name_auth);
                        return;
                    }
                }
                // The face config is written before the liveness run is started, so that the run
                // finds these settings in place.
                setFaceConfig();
                presenter.startFaceLiveness(realName,idCard);
                break;
        }
    }


    /**
     * 设置人脸配置
     */
    private void setFaceConfig() {
        // The config comes from the FaceSDKManager singleton and is stored back into it at the
        // end, so these values stay in effect for any later use of the SDK in the process.
        List<LivenessTypeEnum> livenessList = new ArrayList<>();
        livenessList.add(LivenessTypeEnum.Eye);
        // 配置活体检测
        FaceConfig config = FaceSDKManager.getInstance().getFaceConfig();
        config.setLivenessTypeList(livenessList);
        config.setLivenessRandom(false);

        // 配置人脸参数
        config.setBlurnessValue(0.5F);
        config.setBrightnessValue(40.0F);
        config.setCropFaceValue(400);
        config.setHeadPitchValue(10);
        config.setHeadRollValue(10);
        config.setHeadYawValue(10);
        config.setMinFaceSize(200);
        config.setNotFaceValue(0.6F);
        config.setOcclusionValue(0.5F);
        config.setCheckFaceQuality(true);
        config.setFaceDecodeNumberOfThreads(2);
        FaceSDKManager.getInstance().setFaceConfig(config);
    }

    @Override
    public void initData() {
        mHeader.setDrawableLeft(R.drawable.white_arrow_normal_left);
        mHeader.setTitleTextSize(18);
        mHeader.hideTitleBottomDiver();
        mHeader.setTitleColor(R.color.white);
        mHeader.setActionTextTitle(getName());
        mHeader.setActionRightVisible(View.INVISIBLE);
        mHeader.setRightActionTextColor(R.color.white);
        // The presenter is created here, and onClick and onActivityResult depend on it existing.
        presenter = new RealNameAuthPresenter(this);
        presenter.attachView(this);
        presenter.loadUserName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path = CameraHelper.getImagePath(data);
        if (!TextUtils.isEmpty(path) && (requestCode == 1 || requestCode == 2)) {
            presenter.compressImage(path);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String getName() {
        return getString(R.string.string_real_name_auth);
    }

    @Override
    public void showLoading(String message) {
        mLayerHelper.showProgressDialog(message);
    }

    @Override
    public void hideLoading() {
        mLayerHelper.hideProgressDialog();
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void skipToLogin() {
        startActivity(LoginActivity.class, null);
        ActivityUtils.finishAllActivities(true);
    }


    @Override
    public void setData(String realName, String idCard) {
        // A null value is written as an empty string, so the field is cleared.
        etRealName.setText(realName == null ? "" : realName);
        etIdNum.setText(idCard == null ? "" : idCard);
    }

    @Override
    public void setUserName(String userName) {
        userNameTV.setText(userName);
        userNameTipTV.setText(userName);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_realname_with_face_auth;
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }

}
