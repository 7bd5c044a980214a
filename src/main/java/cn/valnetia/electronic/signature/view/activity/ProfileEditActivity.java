/*
 * Edits a single user profile field, chosen by the "profile_type" extra naming a ProfileModifyType
 * constant. initViews binds the widgets and reads all the extras through getParameter. initData
 * then titles the screen and shows either the text field (nickname, email, address) or the gender
 * radio group, and only after that creates the presenter. On submit, the input is trimmed and
 * checked, then sent through the presenter method that matches the type. finishActivity returns
 * result code 4117 with a flag asking the caller to refresh.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatTextView;

import cn.valnetia.baselibrary.utils.GeneralUtils;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.presenter.profile.ModifyUserPresenter;
import cn.valnetia.electronic.signature.presenter.profile.ModifyUserView;
import cn.valnetia.electronic.signature.config.ProfileModifyType;
import cn.valnetia.electronic.signature.util.KeyboardUtil;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.view.base.BaseActivity;
import cn.valnetia.widget.ToastUtil;

import com.elven.util.library.util.ActivityUtils;

/**
 * 资料修改
 */
public class ProfileEditActivity extends BaseActivity<ModifyUserPresenter> implements
        ModifyUserView {

    /**
     * The literal text "null", compared without case, so a stored value spelled "null" or "NULL"
     * is not prefilled into the edit field.
     */
    private final String NULL = "null";

    //传递过来的参数
    //昵称
    private String nickname;
    //邮箱
    private String email;
    //性别 0女 1男
    private int gender;
    //地址
    private String address;

    //布局控件
    private RadioGroup radioGroup;
    private RadioButton radioMan;
    private RadioButton radioWoman;
    private AppCompatTextView descTV;
    private EditText contentET;
    private Button submit;

    /**
     * Stays null when "profile_type" is missing or unknown. initData relies on that to stop early.
     */
    private ProfileModifyType profileModifyType;

    @Override
    public int getLayoutId() {
        return R.layout.activity_profile_edit;
    }

    @Override
    public void initViews(Context context, View view) {
        radioGroup = findViewById(R.id.radio_group);
        radioMan = findViewById(R.id.radio_man);
        radioWoman = findViewById(R.id.radio_woman);
        descTV = findViewById(R.id.tip_tv);
        contentET = findViewById(R.id.et_content);
        submit = findViewById(R.id.submit_btn);

        // Extras are read here rather than in initData so that the fields and the type are set
        // before initData uses them.
        getParameter();
    }

    private void getParameter() {
        Intent intent = getIntent();
        nickname = intent.getStringExtra("nickname");
        email = intent.getStringExtra("email");
        gender = intent.getIntExtra("gender", -1);
        address = intent.getStringExtra("address");
        try {
            // A missing extra makes Enum.valueOf throw NullPointerException, and an unknown name
            // makes it throw IllegalArgumentException. Both land in the catch, which shows a toast
            // and finishes.
            String valueName = intent.getStringExtra("profile_type");
            profileModifyType = ProfileModifyType.valueOf(valueName);
        } catch (Exception e) {
            ToastUtil.showBottomToast(this, getString(R.string.string_parameter_not_validate));
            Logger.e(e, "", "");
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }

    @Override
    public void initListeners() {
        submit.setOnClickListener(this);
    }

    @Override
    public void initData() {
        mHeader.setDrawableLeft(R.drawable.white_arrow_normal_left);
        mHeader.setTitleTextSize(18);
        mHeader.setTitleColor(R.color.white);
        mHeader.hideTitleBottomDiver();
        mHeader.setActionRightVisible(View.INVISIBLE);
        // getParameter has already finished the screen when the type is missing or unknown.
        if (profileModifyType == null) return;

        // Each type decides which input is visible and prefills it from the matching extra, unless
        // that extra is empty or the text "null".
        switch (profileModifyType) {
            //修改昵称
            case NICKNAME:
                mHeader.setActionTextTitle(getString(R.string.string_nickname_modify));
                descTV.setText(R.string.string_nickname);
                if (GeneralUtils.isNotNullOrEmpty(nickname) && !NULL.equalsIgnoreCase(nickname)) {
                    contentET.setText(nickname);
                }
                contentET.setHint(R.string.string_input_nickname_please);
                contentET.setVisibility(View.VISIBLE);
                radioGroup.setVisibility(View.GONE);
                break;

            //修改邮箱
            case EMAIL:
                mHeader.setActionTextTitle(getString(R.string.string_email_modify));
                if (GeneralUtils.isNotNullOrEmpty(email) && !NULL.equalsIgnoreCase(email)) {
                    contentET.setText(email);
                }
                contentET.setHint(R.string.string_input_email_please);
                descTV.setText(R.string.string_email);
                contentET.setVisibility(View.VISIBLE);
                radioGroup.setVisibility(View.GONE);
                break;

            //修改性别
            case GENDER:
                // Only 0 checks the woman button. Every other value, including the -1 used when
                // the extra is absent, checks the man button.
                switch (gender) {
                    case 0:
                        //女
                        radioMan.setChecked(false);
                        radioWoman.setChecked(true);
                        break;
                    //男
                    case 1:
                        radioMan.setChecked(true);
                        radioWoman.setChecked(false);
                    default:
                        radioMan.setChecked(true);
                        radioWoman.setChecked(false);
                        break;
                }
                mHeader.setActionTextTitle(getString(R.string.string_gender_modify));
                descTV.setText(R.string.string_choose_gender);
                contentET.setVisibility(View.GONE);
                radioGroup.setVisibility(View.VISIBLE);
                break;

            //修改地址
            case ADDRESS:
                mHeader.setActionTextTitle(getString(R.string.string_address_modify));
                if (GeneralUtils.isNotNullOrEmpty(address) && !NULL.equalsIgnoreCase(address)) {
                    contentET.setText(address);
                }
                contentET.setHint(R.string.string_input_your_address);
                descTV.setText(R.string.string_address);
                contentET.setVisibility(View.VISIBLE);
                radioGroup.setVisibility(View.GONE);
                break;

            default:
                mHeader.setActionTextTitle(getName());
                break;
        }

        // The presenter is created only after a valid type is known. The early return above leaves
        // it unset.
        presenter = new ModifyUserPresenter();
        presenter.attachView(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The keyboard is hidden before any branch, so it closes even when validation fails.
        KeyboardUtil.hideKeyboard(this);
        switch (view.getId()) {
            case R.id.submit_btn:
                switch (profileModifyType) {
                    case NICKNAME:
                        // Trimmed first, so input made only of spaces counts as empty and is
                        // rejected with the hint text as the message.
                        String nickname = contentET.getText().toString().trim();
                        if (GeneralUtils.isNullOrEmpty(nickname)) {
                            ToastUtil.showBottomToast(ProfileEditActivity.this, R.string
                                    .string_input_nickname_please);
                            return;
                        }
                        presenter.updateName(nickname);
                        break;

                    case EMAIL:
                        String email = contentET.getText().toString().trim();
                        if (GeneralUtils.isNullOrEmpty(email)) {
                            ToastUtil.showBottomToast(ProfileEditActivity.this, R.string
                                    .string_input_email_please);
                            return;
                        }
                        // Only emptiness is checked here. The email format is not checked on this
                        // screen.
                        presenter.updateEmail(email);
                        break;

                    case GENDER:
                        //判断是否选择了性别
                        int gender = 1;
                        if (radioMan.isChecked()) {
                            gender = 1;
                        } else {
                            gender = 0;
                        }
                        presenter.updateField(gender);
                        break;

                    case ADDRESS:
                        String address = contentET.getText().toString().trim();
                        if (GeneralUtils.isNullOrEmpty(address)) {
                            ToastUtil.showBottomToast(ProfileEditActivity.this, R.string
                                    .string_input_your_address);
                            return;
                        }
                        // The address text is sent through updateSignature.
                        presenter.updateSignature(address);
                        break;

                    default:
                        break;
                }

                break;
            default:
                break;
        }
    }

    @Override
    public String getName() {
        return getString(R.string.string_user_profile_edit);
    }

    @Override
    public void showLoading(String message) {
        mLayerHelper.showProgressDialog(message);
    }

    @Override
    public void showErrorAlert(String message) {
        // Error alerts use type 1 with only a cancel button.
        mLayerHelper.showAlert(1, null, message, getString(R.string
                .string_cancel), null);
    }

    @Override
    public void hideLoading() {
        mLayerHelper.hideProgressDialog();
    }

    @Override
    public void finishActivity() {
        // Result code 4117 with "need_update_key" set to true tells the calling screen to reload
        // the profile.
        Intent intent = new Intent();
        intent.putExtra("need_update_key", true);
        setResult(4117, intent);
        finish();
    }

    /**
     * 跳转到登录界面。
     */
    @Override
    public void skipToLogin() {
        // Opens login, then finishes all open activities, so the back stack is cleared.
        startActivity(LoginActivity.class, null);
        ActivityUtils.finishAllActivities(true);
    }
}
