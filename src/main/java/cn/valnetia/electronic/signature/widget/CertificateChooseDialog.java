/*
 * Shows a certificate list supplied by the caller and passes the tapped certificate to a
 * registered listener. The constructor only stores the list. onCreate then inflates the layout,
 * makes the list visible with the tip hidden, and wraps the stored list in an adapter. setData
 * swaps the list either before or after creation. The cancel button closes the dialog after
 * notifying any listener; an item tap closes it only when a listener is set.
 */
package cn.valnetia.electronic.signature.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.adapter.CertificateDialogAdapter;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;

import java.util.List;

/**
 * 此方式证书由外部直接传入，不进行证书异步获取
 */
public class CertificateChooseDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView certListView;
    private Button cancelBtn;
    private TextView tipTV;

    private CertificateDialogAdapter adapter;
    /**
     * The same list the adapter shows, so onItemClick positions map onto it; it is null if the
     * caller passed null.
     */
    private List<Certificate> certificates;

    private CertSelectListener listener;

    public void setListener(CertSelectListener listener) {
        this.listener = listener;
    }

    public CertificateChooseDialog(Context context, List<Certificate> certificates) {
        super(context, R.style.CertDialogTheme);
        this.certificates = certificates;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_cert_choose_dialog);
        initView();
        // Runs after initView because the adapter is attached to the list view found there.
        initData();
    }

    private void initView() {
        certListView = findViewById(R.id.cert_list);
        certListView.setVisibility(View.VISIBLE);
        cancelBtn = findViewById(R.id.cancel_action);
        tipTV = findViewById(R.id.tip_tv);
        tipTV.setVisibility(View.GONE);
        cancelBtn.setOnClickListener(this);
        certListView.setOnItemClickListener(this);

    }

    private void initData() {

        adapter = new CertificateDialogAdapter(getContext(), certificates);
        certListView.setAdapter(adapter);
    }

    public void setData(List<Certificate> certificates) {
        // Updates the field as well as the adapter so click positions keep matching what is shown.
        // Before onCreate there is no list view yet; onCreate then builds the adapter from the field.
        this.certificates = certificates;
        if (adapter != null) {
            adapter.resetData(certificates);
            adapter.notifyDataSetChanged();
        } else if (certListView != null) {
            initData();
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_action) {
            if (listener != null) {
                listener.cancel();
            }
            cancel();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores a null list and positions past its end; with no listener the dialog stays open.
        if (certificates != null && certificates.size() > position) {
            if (listener != null) {
                listener.onSelect(this, certificates.get(position));
                this.cancel();
            }
        }
    }


    public interface CertSelectListener {

        void onSelect(Dialog dialog, Certificate certificate);

        void cancel();

    }
}
