/*
 * Shows a list of certificates fetched asynchronously and passes the tapped one to a registered
 * listener. onCreate inflates the layout and shows a loading tip over a hidden list. It then asks
 * a CertificateService for the certificate list, with this dialog as the callback. onData either
 * swaps the list in or replaces the tip with a no-certificate message, while onError only shows a
 * toast. The cancel button closes the dialog after notifying any listener; an item tap closes it
 * only when a listener is set.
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
import cn.valnetia.spark.cm.sdk.business.service.CertificateService;
import cn.valnetia.spark.cm.sdk.callback.CertListCallback;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;
import cn.valnetia.widget.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class CertChooseDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener, CertListCallback {

    private ListView certListView;
    private Button cancelBtn;
    private TextView tipTV;

    private CertificateService certificateService;
    private CertificateDialogAdapter adapter;
    /**
     * Starts as the empty list given to the adapter in initView; onData replaces it with the
     * delivered list so tap positions index the rows shown.
     */
    private List<Certificate> certificates;
    private boolean isSign = true;
    private boolean privateKeyAccessible = true;

    public void setSign(boolean sign) {
        isSign = sign;
    }

    public void setPrivateKeyAccessible(boolean accessible) {

        this.privateKeyAccessible = accessible;
    }

    private CertSelectListener listener;

    public void setListener(CertSelectListener listener) {
        this.listener = listener;
    }

    public CertChooseDialog(Context context) {
        super(context, R.style.CertDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_cert_choose_dialog);
        // initView must run first, because it creates the adapter and views that the callbacks
        // started by initData write to.
        initView();
        initData();
    }

    private void initView() {
        certListView = findViewById(R.id.cert_list);
        // Stays hidden until onData delivers at least one certificate, and the tip shows the
        // loading text meanwhile.
        certListView.setVisibility(View.GONE);
        cancelBtn = findViewById(R.id.cancel_action);
        tipTV = findViewById(R.id.tip_tv);
        tipTV.setText(R.string.string_cert_loading);
        tipTV.setVisibility(View.VISIBLE);

        cancelBtn.setOnClickListener(this);
        certListView.setOnItemClickListener(this);
        certificates = new ArrayList<>(2);
        adapter = new CertificateDialogAdapter(getContext(), certificates);
        certListView.setAdapter(adapter);
    }

    private void initData() {
        certificateService = new CertificateService();
        // The result comes back through onData or onError on this dialog.
        certificateService.getCertificateList(this);
    }

    /**
     * 证书刷新
     */
    public void refresh() {
        // Starts a fresh request with a new service; call it only after onCreate, because onData
        // touches views and the adapter set up there.
        initData();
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
        // The size check drops taps whose position lies past the current list; with no listener
        // the tap is ignored and the dialog stays open.
        if (certificates != null && certificates.size() > position) {
            if (listener != null) {
                listener.onSelect(this, certificates.get(position));
                this.cancel();
            }
        }
    }


    @Override
    public void onData(List<Certificate> certificates) {
        // A null or zero-length result keeps the list hidden and replaces the loading text with
        // the no-certificate message.
        if (certificates != null && certificates.size() > 0) {
            this.certificates = certificates;
            adapter.resetData(certificates);
            certListView.setVisibility(View.VISIBLE);
            tipTV.setVisibility(View.GONE);
        } else {
            certListView.setVisibility(View.GONE);
            tipTV.setText(R.string.string_no_avaliable_cert);
            tipTV.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(String message) {
        // The tip keeps its current text, so after a failed load it still shows the loading
        // message.
        ToastUtil.showBottomToast(getContext(), message);
    }


    public interface CertSelectListener {

        void onSelect(Dialog dialog, Certificate certificate);

        void cancel();

    }
}
