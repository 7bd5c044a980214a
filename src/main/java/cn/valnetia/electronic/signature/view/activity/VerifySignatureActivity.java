/*
 * Screen that asks a presenter to verify the signatures of one file and lists the results, one row
 * per signature. initData styles the header, sets up the list, creates and attaches the presenter
 * and then starts verification with the file_id extra. The presenter answers through the view
 * callbacks for loading, results, errors and session expiry.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.adapter.SignatureAdapter;
import cn.valnetia.electronic.signature.bill.SignVerifyPresenter;
import cn.valnetia.electronic.signature.bill.VerifyView;
import cn.valnetia.electronic.signature.network.response.VerifyResponse;
import cn.valnetia.electronic.signature.view.base.BaseActivity;

import com.elven.util.library.util.ActivityUtils;

/**
 * 验证文件中的签名，每个签名一行结果。extra: file_id
 */
public class VerifySignatureActivity extends BaseActivity<SignVerifyPresenter> implements VerifyView {

    private RecyclerView verifyList;

    private SignatureAdapter adapter;

    @Override
    public void initViews(Context mContext, View view) {
        verifyList = findViewById(R.id.verify_list);
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void initData() {
        mHeader.setDrawableLeft(R.drawable.icon_white_back);
        mHeader.setTitleTextSize(18);
        mHeader.setActionLeftVisible(View.VISIBLE);
        mHeader.hideTitleBottomDiver();
        mHeader.setTitleColor(R.color.white);
        // The title comes from getName, the signature-verify string resource.
        mHeader.setActionTextTitle(getName());
        mHeader.setActionRightVisible(View.INVISIBLE);

        // Starts empty; rows appear only when showVerifyResult resets the data.
        adapter = new SignatureAdapter(null);
        verifyList.setLayoutManager(new LinearLayoutManager(this));
        verifyList.setAdapter(adapter);
        presenter = new SignVerifyPresenter();
        // Attaching first gives the presenter a view to call back before verification starts.
        presenter.attachView(this);
        // A missing extra passes null to the presenter.
        presenter.verify(getIntent().getStringExtra("file_id"));
    }

    @Override
    public void showVerifyResult(VerifyResponse response) {
        // A response without data resets the list with null instead of leaving the previous rows.
        adapter.resetData(response.getData() == null ? null : response.getData().getValidInfos());
    }

    @Override
    public void showErrorAlert(String msg) {
        mLayerHelper.showAlert(1, null, msg, getString(R.string.string_cancel), null);
    }

    @Override
    public void hideLoading() {
        mLayerHelper.hideProgressDialog();
    }

    @Override
    public void showLoading(String msg) {
        mLayerHelper.showProgressDialog(msg);
    }

    @Override
    public void skipToLogin() {
        startActivity(LoginActivity.class, null);
        ActivityUtils.finishAllActivities(true);
    }

    @Override
    public String getName() {
        return getString(R.string.string_signature_verify);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_verify_signature;
    }

    @Override
    public int getToolBarId() {
        return R.id.toolbar;
    }
}
