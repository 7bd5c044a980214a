/*
 * Form that asks for an electronic invoice for an order, with buyer name, buyer tax number and
 * email. initData reads "order_id" and "bill_update" from the launching intent's extras. In update
 * mode it asks the presenter for the existing record, which comes back through refreshData and
 * fills the fields. The email field is also filled in advance from presenter.getUserEmail. On
 * submit, the same flag decides between sending a new invoice request and changing the existing
 * one.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.network.response.BillResponse;
import cn.valnetia.electronic.signature.presenter.BillView;
import cn.valnetia.electronic.signature.presenter.ReceiptPresenter;
import cn.valnetia.electronic.signature.view.base.BaseActivity;

import com.elven.util.library.util.ActivityUtils;

/**
 * 获取电子发票页面
 */
public class ReceiptActivity extends BaseActivity<ReceiptPresenter> implements BillView {
    //购货单位
    private EditText consumerET;
    //消费者税号
    private EditText consumerTaxET;
    private EditText emailET;
    //提交信息
    private Button commitBtn;
    /**
     * Null when the intent has no extras; it is passed to the presenter as it is.
     */
    private String orderId;
    /**
     * False unless the "bill_update" extra is true. When true, it makes initData load the stored
     * record and makes submit call modifyReceipt instead of sendReceipt.
     */
    private boolean isUpdate;

    @Override
    public void initViews(Context context, View v) {
        consumerET = findViewById(R.id.consumer_et);
        consumerTaxET = findViewById(R.id.consumer_tax_et);
        emailET = findViewById(R.id.email_et);
        commitBtn = findViewById(R.id.commit_btn);
    }

    @Override
    public void initListeners() {
        commitBtn.setOnClickListener(this);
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
        presenter = new ReceiptPresenter();
        presenter.attachView(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            orderId = bundle.getString("order_id");
            isUpdate = bundle.getBoolean("bill_update", false);
        }
        if (isUpdate) {
            presenter.loadReceiptDetail(orderId);
        }
        // The stored user email is only a starting value. refreshData replaces it only when the
        // loaded record has a non-null email.
        String email = presenter.getUserEmail();
        if (email != null) {//设置邮箱
            emailET.setText(email);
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
    public void showErrorAlert(String error) {
        mLayerHelper.showAlert(1, null, error, getString(R.string.string_cancel), null);
    }

    @Override
    public void refreshData(BillResponse.DataBean data) {
        if (data != null) {
            // setText skips null values, so a record that lacks a field leaves what is already
            // shown.
            setText(emailET, data.getEmail());
            setText(consumerET, data.getConsumer());
            setText(consumerTaxET, data.getConsumerTax());
        }
    }

    private void setText(EditText editText, String value) {
        if (editText != null && value != null) {
            editText.setText(value);
        }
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
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.commit_btn) {
            String email = emailET.getText().toString().trim();
            String consumer = consumerET.getText().toString().trim();
            String consumerTax = consumerTaxET.getText().toString().trim();
            // No checks happen here; the trimmed strings, empty ones included, go straight to the
            // presenter.
            if (!isUpdate) {
                presenter.sendReceipt(orderId, consumer, consumerTax, email);
            } else {
                presenter.modifyReceipt(orderId, consumer, consumerTax, email);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_receipt;
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }

    @Override
    public String getName() {
        return getString(R.string.string_receipt);
    }
}
