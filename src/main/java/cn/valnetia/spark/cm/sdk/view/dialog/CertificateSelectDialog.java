/*
 * Lists certificates from SparkBusiness.listCertificates so the user can pick one. Tapping a row
 * passes that Certificate to the inherited listener and dismisses the dialog. A null or empty list
 * shows the no-data tip in place of the list. The cancel text and the back key both report
 * clickCancel, but only the cancel text dismisses.
 */
package cn.valnetia.spark.cm.sdk.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.valnetia.spark.cm.sdk.R;
import cn.valnetia.spark.cm.sdk.a.CertificateAdapter;
import cn.valnetia.spark.cm.sdk.business.SparkBusiness;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;

import java.util.List;

public class CertificateSelectDialog extends BaseDialog implements View.OnClickListener {

    private ListView lvContainer;//数据源容器
    private TextView tvCancel;//取消按钮
    private TextView tvTitle;
    private TextView noDataTip;

    private CertificateAdapter adapter;
    private int selectedPosition;
    private List<Certificate> certificates;

    private boolean isSign = false;

    /**
     * isSign must be set here, before onCreate, because it is the fourth argument of the
     * certificate query run from initView.
     */
    public CertificateSelectDialog(Context context, String title, boolean isSign) {
        super(context, title);
        this.isSign = isSign;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_select_list_dialog);
        lvContainer = findViewById(R.id.lv_data_container);
        tvCancel = findViewById(R.id.tv_sf_list_dialog_cancel);
        noDataTip = findViewById(R.id.no_data_tip);
        tvTitle = findViewById(R.id.tv_title);

        if (title != null && !"".equals(title)) {
            tvTitle.setText(title);
        }
        tvCancel.setOnClickListener(this);
        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Before onCreate, or with an empty title, the call changes nothing, and the stored title
     * field is left as it was.
     */
    public void setTitle(String title) {
        if (tvTitle != null && !TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
    }

    private void initView() {
        // The list is fetched once per onCreate, and the result object is cast unchecked to a
        // certificate list.
        certificates = (List<Certificate>) SparkBusiness.getInstance()
                .listCertificates(false, true, null, isSign).getObject();
        if (certificates == null || certificates.isEmpty()) {
            lvContainer.setVisibility(View.GONE);
            noDataTip.setVisibility(View.VISIBLE);
        } else {
            lvContainer.setVisibility(View.VISIBLE);
            noDataTip.setVisibility(View.GONE);
        }
        // The adapter is built even for a null or empty list, so the ListView always has one.
        adapter = new CertificateAdapter(getContext(), certificates);
        lvContainer.setAdapter(adapter);

        lvContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes certificates directly, since the adapter was built from
                // the same list.
                selectedPosition = position;
                if (listener != null && certificates != null) {
                    Certificate certificate = certificates.get(selectedPosition);
                    listener.onItemSelected(certificate);
                    dismiss();
                }
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        // The back key is consumed and reported as a cancel, but the dialog stays showing.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (listener != null) {
                listener.clickCancel();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_sf_list_dialog_cancel) {//取消
            // Dismiss runs only while showing; clickCancel is called in both cases when a listener
            // is set.
            if (isShowing()) {
                dismiss();
            }
            if (listener != null) {
                listener.clickCancel();
            }
        }
    }
}
