/*
 * Drives one PKI request screen: the request arrives as Intent extras, and the screen shows what
 * will be handled and passes the user's confirmation to PkiSignPresenter. initViews binds the
 * widgets first, because getParameters, called from initData, already changes their visibility and
 * text. getParameters reads the extras, closes the screen early when data is empty, and calls
 * setUI to choose titles, button labels and layout by the action code. For dataType 5, setUI calls
 * setData, which turns data into rows. On submit, action decides whether the presenter logs in or
 * signs. Both alert dialog buttons close the screen.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.PrecomputedTextCompat;

import cn.valnetia.dialog.sweet.SweetAlertDialog;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.mvp.pki.view.PkiSignPresenter;
import cn.valnetia.electronic.signature.mvp.pki.view.PkiView;
import cn.valnetia.electronic.signature.view.base.BaseActivity;
import cn.valnetia.widget.ToastUtil;

import com.elven.util.library.util.ActivityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PkiActivity extends BaseActivity<PkiSignPresenter> implements SweetAlertDialog
    .OnSweetClickListener,
        PkiView {

    /**
     * Operation code from "api_operation", -1 when the extra is absent. Both setUI and the submit
     * handler branch on it, so the two must stay in step when a code is added.
     */
    private int action;
    private String data;
    private String fingerprint;
    private String desc;
    private String title = "";
    /**
     * Code from "data_type", -1 when absent. Values 1 to 4 show data as a single text. Value 5
     * means data is a JSON array shown row by row by setData. Any other value leaves both data
     * layouts as the layout file defines them.
     */
    private int dataType;
    private View dataDetailLayout;
    private AppCompatTextView descTV;
    private AppCompatTextView dataSourceTV;
    private AppCompatTextView dataTitle;
    private Button submit;
    private LinearLayout dataLayout;
    private View contentLayout;
    private String requestId;
    private String callBackUrl;
    private Button cancelBtn;
    /**
     * From "operationType", -1 when absent. A value of 1 makes setUI run even when action is not
     * 0.
     */
    private int operationType;

    @Override
    public int getLayoutId() {
        return R.layout.activity_pki;
    }

    @Override
    public String getName() {
        return "PKI操作";
    }

    @Override
    public void initViews(Context context, View view) {
        dataDetailLayout = findViewById(R.id.data_detail);
        descTV = findViewById(R.id.data_desc);
        dataSourceTV = findViewById(R.id.data);
        dataTitle = findViewById(R.id.data_title);
        submit = findViewById(R.id.btn_submit);
        cancelBtn = findViewById(R.id.btn_cancel);
        dataLayout = findViewById(R.id.envelope_seal_data);
        contentLayout = findViewById(R.id.data_layout);
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }

    @Override
    public void initListeners() {
        dataDetailLayout.setOnClickListener(this);
        submit.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        // Registers this activity as the SweetAlertDialog click listener, so the alerts raised by
        // showAlert close the screen from onClick or onCancelClick.
        setDialogListener(this);
    }

    @Override
    public void initData() {
        //初始化头部布局
        mHeader.setDrawableLeft(R.drawable.icon_white_back);
        mHeader.setTitleTextSize(18);
        mHeader.setActionLeftVisible(View.VISIBLE);
        mHeader.hideTitleBottomDiver();
        mHeader.setTitleColor(R.color.white);
        //设置标题
        mHeader.setActionTextTitle(getName());
        mHeader.hideTitleBottomDiver();
        mHeader.setActionRightVisible(View.INVISIBLE);

        //获取参数
        getParameters();
        // The presenter is created only after getParameters, so nothing in getParameters or setUI
        // may use it.
        presenter = new PkiSignPresenter(this);
        presenter.attachView(this);
    }

    private void getParameters() {
        Intent intent = getIntent();
        requestId = intent.getStringExtra("requestId");
        action = intent.getIntExtra("api_operation", -1);
        fingerprint = intent.getStringExtra("fingerprint");
        dataType = intent.getIntExtra("data_type", -1);
        data = intent.getStringExtra("data");
        callBackUrl = intent.getStringExtra("call_back_url");

        // "confirm" defaults to false. INVISIBLE hides the content but keeps its space. setUI
        // later sets GONE for action 0.
        if (intent.getBooleanExtra("confirm", false)) {
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.INVISIBLE);
        }

        // An empty or missing payload shows a toast and finishes. The return skips reading
        // description and running setUI, so the views keep their layout defaults.
        if (data == null || data.length() == 0) {
            Toast.makeText(PkiActivity.this, R.string.string_data_can_not_be_empty, Toast
                    .LENGTH_SHORT).show();
            finish();
            return;
        }

        desc = intent.getStringExtra("description");
        cancelBtn.setText(R.string.string_cancel_opertion);
        operationType = intent.getIntExtra("operationType", -1);
        // 登录
        if (action == 0) {
            // setUI can run here and again below when action is 0 and operationType is 1. The
            // second run applies the same settings again.
            setUI();
        }
        if (operationType == 1) {
            setUI();
        } else if (operationType == 2) {
            intent.getStringExtra("data");
        }
    }

    /**
     * Skips a null view or null text. Otherwise it hands the view a PrecomputedTextCompat future,
     * so the text layout is measured ahead of drawing rather than on first layout.
     */
    private void setText(AppCompatTextView textView, String text) {
        if (textView == null || text == null) {
            return;
        }
        textView.setTextFuture(PrecomputedTextCompat.getTextFuture(text, textView
                .getTextMetricsParamsCompat(), null));
    }

    /**
     * Turns the action and dataType codes into visible UI. Each handled action sets the header
     * title, the submit label, the data caption and the description. Action 0 instead switches to
     * the login look.
     */
    private void setUI() {

        submit.setVisibility(View.VISIBLE);
        cancelBtn.setVisibility(View.VISIBLE);


        // Login hides the data area entirely and shows the auth logo in its place.
        if (action == 0) {
            contentLayout.setVisibility(View.GONE);
            findViewById(R.id.auth_logo).setVisibility(View.VISIBLE);
            submit.setText(R.string.string_login_now);
            title = getString(R.string.string_scan_login);
            mHeader.setActionTextTitle(title);
            cancelBtn.setText(R.string.string_cancel_login);
            cancelBtn.setVisibility(View.VISIBLE);
        }
        //P1签名
        else if (1 == action) {
            title = getString(R.string.string_p1_signature);
            submit.setText(R.string.string_sign_immediately);
            dataTitle.setText(R.string.string_sign_data);
            setText(descTV, desc);
            mHeader.setActionTextTitle(title);
            // The same dataType split repeats for actions 1, 2, 3 and 5. Codes 1 to 4 put the raw
            // string into dataSourceTV. Code 5 swaps to the row container filled by setData.
            if (1 == dataType || 2 == dataType ||
                    3 == dataType || 4 == dataType) {
                dataSourceTV.setText(data);
                dataLayout.setVisibility(View.GONE);
                dataDetailLayout.setVisibility(View.VISIBLE);
            } else if (5 == dataType) {
                dataLayout.setVisibility(View.VISIBLE);
                dataDetailLayout.setVisibility(View.GONE);
                setData();
            }
        }
        //P7签名
        else if (2 == action) {
            title = getString(R.string.string_p7_signature);
            submit.setText(R.string.string_sign_immediately);
            dataTitle.setText(R.string.string_sign_data);
            setText(descTV, desc);
            mHeader.setActionTextTitle(title);
            if (1 == dataType || 2 == dataType ||
                    3 == dataType || 4 == dataType) {
                dataSourceTV.setText(data);
                dataLayout.setVisibility(View.GONE);
                dataDetailLayout.setVisibility(View.VISIBLE);
            } else if (5 == dataType) {
                dataLayout.setVisibility(View.VISIBLE);
                dataDetailLayout.setVisibility(View.GONE);
                setData();
            }
        }
        //加密
        else if (3 == action) {
            title = getString(R.string.string_encrypt);
            submit.setText(R.string.string_enc_immediately);
            dataTitle.setText(R.string.string_enc_data);
            setText(descTV, desc);
            mHeader.setActionTextTitle(title);
            if (1 == dataType || 2 == dataType ||
                    3 == dataType || 4 == dataType) {
                dataSourceTV.setText(data);
                dataLayout.setVisibility(View.GONE);
                dataDetailLayout.setVisibility(View.VISIBLE);
            } else if (5 == dataType) {
                dataLayout.setVisibility(View.VISIBLE);
                dataDetailLayout.setVisibility(View.GONE);
                setData();
            }
        } else if (4 == action) {
            if (1 == dataType) {

            }
        }
        //信封签章
        else if (5 == action) {
            title = getString(R.string.string_envelope_seal);
            submit.setText(R.string.string_seal_immediately);
            dataTitle.setText(R.string.string_seal_data);
            setText(descTV, desc);
            mHeader.setActionTextTitle(title);
            if (1 == dataType || 2 == dataType ||
                    3 == dataType || 4 == dataType) {
                dataSourceTV.setText(data);
                dataLayout.setVisibility(View.GONE);
                dataDetailLayout.setVisibility(View.VISIBLE);
            } else if (5 == dataType) {
                dataLayout.setVisibility(View.VISIBLE);
                dataDetailLayout.setVisibility(View.GONE);
                setData();
            }
        } else if (6 == action) {
            if (1 == dataType) {

            }
        } else if (7 == action) {
            if (1 == dataType) {

            }
        } else if (8 == action) {

        }
    }

    /**
     * Parses data as a JSON array of objects and inflates one row per object into dataLayout. A
     * row takes its label from "label", and its value depends on "type". For example,
     * [{"label":"Name","type":"text","value":"Ann"}] gives one row "Name / Ann". Any parse error
     * stops the loop, but the rows already added stay on screen because the try wraps the whole
     * loop.
     */
    private void setData() {
        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Reset for every item, so a missing key stays null and setText then leaves that
                // view untouched.
                String label = null, value = null, type = null, text = null;
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    if (jsonObject.has("label")) {
                        label = jsonObject.getString("label");
                    }
                    if (jsonObject.has("value")) {
                        value = jsonObject.getString("value");
                    }
                    if (jsonObject.has("text")) {
                        text = jsonObject.getString("text");
                    }
                    if (jsonObject.has("type")) {
                        type = jsonObject.getString("type");
                    }
                    View itemLayout = LayoutInflater.from(PkiActivity.this).inflate(R.layout
                                    .view_scan_info_list_item, dataLayout,
                            false);
                    AppCompatTextView titleTextView = itemLayout
                            .findViewById(R.id.scan_info_label);
                    AppCompatTextView valueTextView = itemLayout
                            .findViewById(R.id.scan_info_value);

                    setText(titleTextView, label);

                    // A type outside these branches, or no type at all, leaves the value view
                    // empty and still adds the row.
                    if ("text".equals(type)) {
                        setText(valueTextView, value);
                    } else if ("singleSelect".equals(type) || "multiSelect".equals(type)) {
                        // Select types need an "options" array. Each option's "text" is joined
                        // with a trailing space, so [{"text":"A"},{"text":"B"}] becomes "A B ". A
                        // missing "options" or "text" throws and ends setData.
                        JSONArray options = jsonObject.getJSONArray("options");
                        String selectValue = "";
                        for (int j = 0; j < options.length(); j++) {
                            JSONObject object = options.getJSONObject(j);
                            selectValue += object.getString("text") + " ";
                        }
                        setText(valueTextView, selectValue);
                    } else if ("file".equals(type)) {
                        setText(valueTextView, text);
                    }
                    dataLayout.addView(itemLayout);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_submit:
                //登录
                if (action == 0) {
                    presenter.login(data, callBackUrl);
                }
                // P1签名
                else if (action == 1) {
                    // The action code is passed through, so the same presenter method tells the
                    // signing kinds apart.
                    presenter.startSigning(data, requestId, action, dataType, callBackUrl);
                }
                // P7签名
                else if (action == 2) {
                    // Action 2 goes through startSigning with the same arguments as the P1
                    // path.
                    presenter.startSigning(data, requestId, action, dataType, callBackUrl);

                }
                // 加密
                else if (action == 3) {

                } else if (action == 4) {

                }
                // 信封签章
                else if (action == 5) {

                } else if (action == 6) {

                } else if (action == 7) {

                } else if (action == 8) {

                } else {
                    ToastUtil.showBottomToast(PkiActivity.this, R.string.string_unknown_type);
                    finish();
                }
            default:
                break;
        }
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
    public void setDialogListener(SweetAlertDialog.OnSweetClickListener listener) {
        super.setDialogListener(listener);
    }

    @Override
    public void showAlert(int type, String title) {
        // Type 2 alerts get only a confirm button and all other types only a cancel button. Either
        // button ends in onClick or onCancelClick, which finish the screen.
        if (type != 2) {
            mLayerHelper.showAlert(type, null, title, getString(R.string.string_cancel), null);
        } else {
            mLayerHelper.showAlert(type, null, title, null, getString(R.string.string_confirm));
        }
    }

    @Override
    public void skipToLogin() {
        startActivity(LoginActivity.class, null);
        // Starts login first, then finishes the open activities, so no screen of the old session
        // stays on the back stack.
        ActivityUtils.finishAllActivities(true);
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        // Exceptions here are swallowed. finish runs only if cancel returns normally.
        try {
            sweetAlertDialog.cancel();
            finish();
        } catch (Exception e) {

        }
    }

    @Override
    public void onCancelClick(SweetAlertDialog sweetAlertDialog) {
        try {
            sweetAlertDialog.cancel();
            finish();
        } catch (Exception e) {

        }
    }
}
