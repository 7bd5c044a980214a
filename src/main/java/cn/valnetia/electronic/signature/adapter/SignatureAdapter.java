/*
 * A RecyclerView adapter that shows one row per signature from a verification result. Each row has
 * two blocks: certificate details (name, algorithm, fingerprint, validity period) and signature
 * details (verify outcome, certificate identity, sign time, remark). A block is filled when its
 * source object is present and cleared with empty strings otherwise. resetData replaces the list
 * and redraws every row.
 */
package cn.valnetia.electronic.signature.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.network.response.VerifyResponse;

import java.util.ArrayList;
import java.util.List;

public class SignatureAdapter extends RecyclerView.Adapter<SignatureAdapter.ViewHolder> {
    /**
     * May be null when passed to the constructor; getItemCount then reports zero rows.
     */
    private List<VerifyResponse.DataBean.ValidInfosBean> dataBeanList;

    public SignatureAdapter(List<VerifyResponse.DataBean.ValidInfosBean> dataBeanList) {
        this.dataBeanList = dataBeanList;
    }

    public void resetData(List<VerifyResponse.DataBean.ValidInfosBean> dataBeanList) {
        // A null list becomes empty; notifyDataSetChanged rebinds all rows.
        this.dataBeanList = dataBeanList != null ? dataBeanList : new ArrayList<VerifyResponse.DataBean.ValidInfosBean>(0);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_verify_result_item_layout, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        VerifyResponse.DataBean.ValidInfosBean bean = dataBeanList.get(position);

        // A null entry is skipped entirely, so none of the row's views are set.
        if (bean != null) {

            // If certificate is null these four rows are cleared, so a recycled holder shows
            // nothing of the previous item.
            if (bean.getCertificate() != null) {
                // Concatenation always yields a string, so the null guard in setText never skips
                // these texts; a null field shows as the text "null".
                setText(viewHolder.certNameTV, EApplication.getInstance().getString(R.string.string_cert_name_title)
                        + bean.getCertificate().getCn());
                setText(viewHolder.algoTV, EApplication.getInstance().getString(R.string.string_cert_algo_title)
                        + bean.getCertificate().getAlgorithm());
                setText(viewHolder.fingerTV, EApplication.getInstance().getString(R.string.string_cert_finger_title)
                        + bean.getCertificate().getFingerprint());

                // Built from a fixed literal prefix with notBefore and notAfter joined by a
                // literal separator.
                setText(viewHolder.dateTV, "有效日期：" + bean.getCertificate().getNotBefore() + " 至 " + bean.getCertificate().getNotAfter());
            } else {
                setText(viewHolder.certNameTV, "");
                setText(viewHolder.algoTV, "");
                setText(viewHolder.fingerTV, "");
                setText(viewHolder.dateTV, "");
            }


            // The verify result is set only when signatureInfo is present, even though
            // isValidation is read from the bean itself. Without it the four rows are cleared.
            if (bean.getSignatureInfo() != null) {
                // The outcome text is chosen by isValidation: true gives the success string and
                // false the failure string.
                if (bean.isValidation()) {
                    setText(viewHolder.verifyResultTV, EApplication.getInstance().getString(R.string.string_this_sign_verify_success));
                } else {
                    setText(viewHolder.verifyResultTV, EApplication.getInstance().getString(R.string.string_this_sign_verify_failed));
                }
                // Each line is a fixed literal prefix followed by one signatureInfo field.
                setText(viewHolder.identityTV, "证书标识：" + bean.getSignatureInfo().getUniqueName());
                setText(viewHolder.signTimeTV, "签章时间：" + bean.getSignatureInfo().getSignDate());
                setText(viewHolder.descTV, "签章备注：" + bean.getSignatureInfo().getReason());
            } else {
                setText(viewHolder.verifyResultTV, "");
                setText(viewHolder.identityTV, "");
                setText(viewHolder.signTimeTV, "");
                setText(viewHolder.descTV, "");
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataBeanList != null ? dataBeanList.size() : 0;
    }

    /**
     * Skips null text, but lets "" through, which is how the else branches clear a view.
     */
    private void setText(TextView textView, String text) {
        if (textView == null || text == null) {
            return;
        }
        textView.setText(text);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not a signature identity.
        return position;
    }

    /**
     * Holds the eight text views that the two blocks fill, looked up once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView certNameTV;
        TextView algoTV;
        TextView fingerTV;
        TextView dateTV;
        TextView identityTV;
        TextView signTimeTV;
        TextView descTV;
        TextView verifyResultTV;

        public ViewHolder(View itemView) {
            super(itemView);
            certNameTV = itemView.findViewById(R.id.cert_name);
            algoTV = itemView.findViewById(R.id.algorithm_tv);
            fingerTV = itemView.findViewById(R.id.fingerprint_tv);
            dateTV = itemView.findViewById(R.id.date_tv);
            identityTV = itemView.findViewById(R.id.identity_tv);
            signTimeTV = itemView.findViewById(R.id.sign_time);
            descTV = itemView.findViewById(R.id.sign_desc);
            verifyResultTV = itemView.findViewById(R.id.verify_result);
        }
    }
}
