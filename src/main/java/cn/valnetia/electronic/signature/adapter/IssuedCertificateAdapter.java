/*
 * Binds device certificates to recycler rows showing a personal or enterprise label, the name with
 * a single or double icon, serial number, expiry day and issuer. Renewal state comes from the
 * presenter: filterStatus matches the certificate through the presenter's id map to a
 * CertificateInfo. Depending on its postpone flag and status, it reveals one of the apply-delay,
 * delay or go-to-order buttons, whose clicks call back into the presenter. Each bind first hides
 * all status views, since holders are reused.
 */
package cn.valnetia.electronic.signature.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.bean.CertificateInfo;
import cn.valnetia.electronic.signature.bean.UserInfo;
import cn.valnetia.electronic.signature.cert.presenter.CertListPresenter;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * This class is an adapter for certificate list.
 *
 */
public class IssuedCertificateAdapter extends RecyclerView.Adapter<IssuedCertificateAdapter.ViewHolder> {
    /**
     * Can be null, in which case getItemCount reports 0.
     */
    private List<Certificate> certificates;
    private Context context;
    /**
     * Source of the certificate info list and id map read on each bind, and the target of every
     * button click in a row.
     */
    private CertListPresenter presenter;

    public IssuedCertificateAdapter(Context context, CertListPresenter presenter, List<Certificate> certificates) {
        this.certificates = certificates;
        this.context = context;
        this.presenter = presenter;
    }

    public void resetData(List<Certificate> certificates) {
        this.certificates = certificates;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_cert_item_layout, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Assumes position is in range; a null entry leaves the row with all status views hidden
        // and its other text as last bound.
        Certificate certificate = certificates.get(position);
        // Hidden first because holders are recycled. Later steps may show them again.
        holder.warningTip.setVisibility(View.GONE);
        holder.delayBtn.setVisibility(View.GONE);
        holder.applyDelayBtn.setVisibility(View.GONE);
        holder.gotoOrderBtn.setVisibility(View.GONE);
        if (certificate != null) {
            // The signed-in user's stored profile is read on every bind; without it the type label
            // is left as the recycled row had it.
            String currentAccount = PrefProvider.getUserPref().getCurrentAccount();
            UserInfo userInfo = PrefProvider.getUserPref().getUserInfo(currentAccount);
            if (userInfo != null) {
                String userName = userInfo.getName();
                String certName = certificate.getName();
                // Only the part before the first @ is compared, so a name A@B counts as personal
                // when the user's name is A.
                if (certName.contains("@")) {
                    certName = certName.split("@")[0];
                }
                if (certName.equals(userName)) {
                    setText(holder.certTypeTV, EApplication.getInstance().getString(R.string.string_personal_cert));
                } else {
                    setText(holder.certTypeTV, EApplication.getInstance().getString(R.string.string_enterprise_cert));
                }
            }

            // Runs before the private-key check below, so that check decides the warning tip's
            // final visibility and text.
            filterStatus(holder, certificate);
            if (!certificate.isPrivateKeyAccessible()) {
                holder.warningTip.setVisibility(View.VISIBLE);
                setText(holder.warningTip, EApplication.getInstance().getString(R.string.string_cert_private_key_lost));
            } else {
                holder.warningTip.setVisibility(View.GONE);
            }

            Drawable drawable;
            if (certificate.isDouble()) {
                drawable = context.getResources().getDrawable(R.drawable.icon_double);
            } else {
                drawable = context.getResources().getDrawable(R.drawable.icon_single);
            }
            // setCompoundDrawables draws using the drawable's bounds, so they are set to its
            // minimum size first; with empty bounds the icon would not appear.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.certNameTV.setCompoundDrawables(null, null, drawable, null);

            // A new listener replaces the one from the row's previous bind, so the click always
            // opens the certificate bound last; failures from the presenter are only printed.
            holder.checkDetailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        presenter.openCertDetail(certificate.getId(), certificate.getEncCertId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            setText(holder.certNameTV, certificate.getName());
            setText(holder.serialNumTV, certificate.getSerialNumber());
            // Expiry is shown as year-month-day; if formatting throws, the date view keeps its
            // previous text.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                String date = simpleDateFormat.format(certificate.getNotAfter());
                setText(holder.expireDateTV, date);
            } catch (Exception e) {
            }
            setText(holder.unitTV, certificate.getIssuer());
        }
    }

    /**
     * Looks up the CertificateInfo whose certId equals the id the presenter maps this
     * certificate's id to. If the list or map is missing or the list is empty, the row keeps the
     * hidden state set in onBindViewHolder.
     */
    private void filterStatus(ViewHolder holder, Certificate certificate) {
        // check certificate status
        List<CertificateInfo> certificateInfos = presenter.getCertInfoList();
        if (certificateInfos == null || certificateInfos.isEmpty() || presenter.getCertIdMap() == null) {
            return;
        }

        for (final CertificateInfo certificateInfo : certificateInfos) {
            // Several infos may match; the loop only stops early at a match that needs
            // postponement.
            if (certificateInfo.getCertId().equals(presenter.getCertIdMap().get(certificate.getId()))) {
                holder.warningTip.setVisibility(View.VISIBLE);
                
                // Example: status POSTPONE_PAID hides apply-delay and shows delay, whose click
                // opens the PIN dialog with both ids; POSTPONE_OBLIGATIONS shows only go-to-order;
                // any other status leaves apply-delay shown, opening the delay dialog.
                if (certificateInfo.isNeedPostpone()) {
                    holder.applyDelayBtn.setVisibility(View.VISIBLE);
                    holder.applyDelayBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            presenter.openDelayDialog(certificateInfo.getCertId());
                        }
                    });
                    switch (certificateInfo.getStatus()) {
                        case "POSTPONE_OBLIGATIONS":
                            holder.applyDelayBtn.setVisibility(View.GONE);
                            holder.delayBtn.setVisibility(View.GONE);
                            holder.gotoOrderBtn.setVisibility(View.VISIBLE);
                            holder.gotoOrderBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    presenter.openOrderActivity();
                                }
                            });
                            break;
                        case "POSTPONE_PAID":
                            holder.delayBtn.setVisibility(View.VISIBLE);
                            holder.applyDelayBtn.setVisibility(View.GONE);
                            holder.delayBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    presenter.showInputPinDialog(certificateInfo.getCertId(), certificate.getId());
                                }
                            });
                            break;
                    }
                    // Returning here keeps a later matching info from hiding the buttons just
                    // shown.
                    return;
                } else {
                    // A match that needs no postponement clears all four status views, undoing any
                    // earlier match in the loop.
                    holder.delayBtn.setVisibility(View.GONE);
                    holder.applyDelayBtn.setVisibility(View.GONE);
                    holder.gotoOrderBtn.setVisibility(View.GONE);
                    holder.warningTip.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Skips null content, so a field missing from the certificate leaves the recycled row's old
     * text in place.
     */
    private void setText(AppCompatTextView textView, String content) {
        if (textView == null || content == null) {
            return;
        }
        textView.setText(content);
    }
    
    @Override
    public int getItemCount() {
        return certificates != null ? certificates.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView certTypeTV;
        AppCompatTextView certNameTV;
        AppCompatTextView serialNumTV;
        AppCompatTextView expireDateTV;
        AppCompatTextView unitTV;
        AppCompatTextView warningTip;
        Button checkDetailBtn;
        Button delayBtn;
        Button applyDelayBtn;
        Button gotoOrderBtn;

        public ViewHolder(View itemView) {
            super(itemView);
            certTypeTV = itemView.findViewById(R.id.cert_type);
            certNameTV = itemView.findViewById(R.id.cert_name);
            serialNumTV = itemView.findViewById(R.id.serial_num);
            expireDateTV = itemView.findViewById(R.id.date_tv);
            unitTV = itemView.findViewById(R.id.unit_tv);
            warningTip = itemView.findViewById(R.id.warning_tip);
            checkDetailBtn = itemView.findViewById(R.id.check_detail);
            delayBtn = itemView.findViewById(R.id.delay_btn);
            applyDelayBtn = itemView.findViewById(R.id.apply_delay_btn);
            gotoOrderBtn = itemView.findViewById(R.id.go_to_order);
        }
    }
}
