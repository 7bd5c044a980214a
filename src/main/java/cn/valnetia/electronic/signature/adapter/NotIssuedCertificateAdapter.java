/*
 * A RecyclerView adapter for certificate applications that are not yet issued. It shows one row
 * per CertificateInfo and uses the status to choose which action buttons each row offers. Every
 * action goes through the shared CertListPresenter: delete calls deleteCert, issue calls
 * showSetPinDialog, and go-to-order calls openOrderActivity through the adapter's own onClick.
 * Re-edit is the exception and starts EnterpriseActivity directly. resetData only swaps the list,
 * so the caller must notify the adapter afterwards for the rows to redraw.
 */
package cn.valnetia.electronic.signature.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.bean.CertificateInfo;
import cn.valnetia.electronic.signature.cert.presenter.CertListPresenter;
import cn.valnetia.electronic.signature.view.activity.EnterpriseActivity;

import java.util.List;

/**
 * @description 未发放证书
 */
public class NotIssuedCertificateAdapter extends RecyclerView.Adapter<NotIssuedCertificateAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * Receives every row action; one instance is shared by all rows.
     */
    private CertListPresenter presenter;
    /**
     * May be null; getItemCount then reports zero rows, so onBindViewHolder is never reached with
     * a null list.
     */
    private List<CertificateInfo> certificateInfoList;

    public NotIssuedCertificateAdapter(CertListPresenter presenter, List<CertificateInfo> certificateInfoList) {
        this.presenter = presenter;
        this.certificateInfoList = certificateInfoList;
    }

    /**
     * Replaces the reference without calling any notify method, so the RecyclerView keeps its old
     * rows until the caller notifies it.
     */
    public void resetData(List<CertificateInfo> certificateInfoList) {
        this.certificateInfoList = certificateInfoList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_not_issued_cert_item_layout, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CertificateInfo certificateInfo = certificateInfoList.get(position);

        // The displayed name is the part before the first "@", so "name@org" shows as "name".
        if (certificateInfo.getCommonName() != null) {
            setText(holder.certNameTV, filterCommonName(certificateInfo.getCommonName()));
        }

        if (certificateInfo.getOrganizationUnit() != null) {
            setText(holder.enterpriseTV, certificateInfo.getOrganizationUnit());
        }

        if (certificateInfo.getNotBefore() != null) {
            setText(holder.dateTV, certificateInfo.getNotBefore());
        }

        // The listener is replaced on every bind and captures this row's certificate, so a
        // recycled holder deletes the certificate it currently shows.
        holder.deleteCertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.deleteCert(certificateInfo.getCertId(), certificateInfo.getCertificateType());
            }
        });

        // Only PERSONAL_SENIOR gets the personal label; every other value, including null, is
        // labelled as an enterprise certificate, because equals is called on the literal.
        final String certType = certificateInfo.getCertificateType();
        if ("PERSONAL_SENIOR".equals(certType)) {
            setText(holder.certTypeTV, EApplication.getInstance().getString(R.string.string_personal_cert));
        } else {
            setText(holder.certTypeTV, EApplication.getInstance().getString(R.string.string_enterprise_cert));
        }
        filterStatus(holder, certificateInfo, certType);
    }

    /**
     * Every case sets the visibility of all four buttons, so a recycled holder never keeps buttons
     * from its previous status. Only the named statuses set the status text.
     */
    private void filterStatus(ViewHolder holder, final CertificateInfo certificateInfo, final String certType) {
        final String status = certificateInfo.getStatus();
        // The status must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (status) {
            case "AUDITING":
                holder.issueBtn.setVisibility(View.GONE);
                holder.statusTV.setText(R.string.string_cert_pending);
                holder.goToOrderBtn.setVisibility(View.GONE);
                holder.deleteCertBtn.setVisibility(View.VISIBLE);
                holder.reEditBtn.setVisibility(View.GONE);
                break;
            case "AUDIT_REFUSE":
                holder.reEditBtn.setVisibility(View.VISIBLE);
                // A refused application is edited again and sent with its certId.
                holder.reEditBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(view.getContext(), EnterpriseActivity.class);
                        intent.putExtra("cert_id", certificateInfo.getCertId());
                        intent.putExtra("is_re_edit_cert", true);
                        intent.putExtra("company_name", certificateInfo.getCommonName());
                        view.getContext().startActivity(intent);
                    }
                });
                holder.issueBtn.setVisibility(View.GONE);
                holder.statusTV.setText(R.string.string_audit_refuse);
                holder.goToOrderBtn.setVisibility(View.GONE);
                holder.deleteCertBtn.setVisibility(View.VISIBLE);
                break;
            // Issuing is only offered here, and deletion is hidden while the certificate is paid
            // for and waiting to be issued.
            case "ISSUE_PAID":
                holder.issueBtn.setVisibility(View.VISIBLE);
                holder.goToOrderBtn.setVisibility(View.GONE);
                holder.deleteCertBtn.setVisibility(View.GONE);
                holder.reEditBtn.setVisibility(View.GONE);
                holder.statusTV.setText(R.string.string_cert_pending_issue);
                holder.issueBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The last argument is false only for ENTERPRISE_SENIOR. A type that is
                        // neither value is labelled as enterprise above but passes true here.
                        if ("ENTERPRISE_SENIOR".equals(certType)) {
                            // 企业
                            presenter.showSetPinDialog(certificateInfo.getCertId(), certificateInfo.getSubject(), false);
                        } else {
                            // 个人证书
                            presenter.showSetPinDialog(certificateInfo.getCertId(), certificateInfo.getSubject(), true);
                        }
                    }
                });
                break;
            // The go-to-order button uses the adapter itself as its listener, since opening the
            // order screen needs nothing from the row.
            case "ISSUE_OBLIGATIONS":
                holder.issueBtn.setVisibility(View.GONE);
                holder.statusTV.setText(R.string.string_issued_pay);
                holder.deleteCertBtn.setVisibility(View.VISIBLE);
                holder.goToOrderBtn.setVisibility(View.VISIBLE);
                holder.reEditBtn.setVisibility(View.GONE);
                holder.goToOrderBtn.setOnClickListener(this);
                break;
            // An unknown status hides all four buttons and leaves statusTV with whatever text it
            // last held.
            default:
                holder.issueBtn.setVisibility(View.GONE);
                holder.goToOrderBtn.setVisibility(View.GONE);
                holder.deleteCertBtn.setVisibility(View.GONE);
                holder.reEditBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return certificateInfoList != null ? certificateInfoList.size() : 0;
    }

    @Override
    public void onClick(View view) {
        presenter.openOrderActivity();
    }


    /**
     * Looks up each child view once per inflated row; if an id is missing from the layout, its
     * field holds null.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView certTypeTV;
        AppCompatTextView certNameTV;
        AppCompatTextView enterpriseTV;
        AppCompatTextView statusTV;
        Button issueBtn;
        Button reEditBtn;
        AppCompatTextView dateTV;
        Button goToOrderBtn;
        Button deleteCertBtn;

        public ViewHolder(View itemView) {
            super(itemView);
            certTypeTV = itemView.findViewById(R.id.cert_type);
            certNameTV = itemView.findViewById(R.id.cert_name);
            enterpriseTV = itemView.findViewById(R.id.enterprise_tv);
            statusTV = itemView.findViewById(R.id.status_tv);
            issueBtn = itemView.findViewById(R.id.issue_btn);
            reEditBtn = itemView.findViewById(R.id.re_edit);
            dateTV = itemView.findViewById(R.id.date_tv);
            goToOrderBtn = itemView.findViewById(R.id.go_to_order);
            deleteCertBtn = itemView.findViewById(R.id.delete_cert);
        }
    }


    /**
     * Skips a null view or null text, so the view keeps its current text in that case.
     */
    private void setText(AppCompatTextView textView, String text) {
        if (textView == null || text == null) {
            return;
        }
        textView.setText(text);
    }

    /**
     * Keeps only the text before the first "@": "a@b@c" splits into [a, b, c] and returns "a". A
     * name without "@" is returned unchanged.
     */
    private String filterCommonName(String commonName) {
        if (commonName == null) {
            return null;
        }
        if (commonName.contains("@")) {
            String[] split = commonName.split("@");
            return split[0];
        }
        return commonName;
    }

    /**
     * The id is the row position, so it identifies a slot and not a certificate.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
