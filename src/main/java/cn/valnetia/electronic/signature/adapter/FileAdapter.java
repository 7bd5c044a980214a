/*
 * Binds signature-file records to recycler rows showing file name, creation date, sender and a
 * pending icon. When needFooter is set, the last entry of the list is not shown as a file: its row
 * hides the content layout and shows the load-more text instead. resetData replaces the list and
 * redraws everything, while loadMore appends to the current list and notifies only the inserted
 * range and, with a footer, the row that used to be the footer.
 */
package cn.valnetia.electronic.signature.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.network.response.SignatureResponse;

import java.util.ArrayList;
import java.util.List;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {
    /**
     * May be null if the constructor got null; getItemCount then reports 0 and loadMore does
     * nothing until resetData installs a list.
     */
    private List<SignatureResponse.DataBeanX.DataBean> dataBeanList;
    private boolean needFooter;

    /**
     * Only stores the flag; rows already drawn keep their look until they are rebound.
     */
    public void setNeedFooter(boolean needFooter) {
        this.needFooter = needFooter;
    }

    public boolean isNeedFooter() {
        return needFooter;
    }

    public FileAdapter(List<SignatureResponse.DataBeanX.DataBean> dataBeanList, boolean needFooter) {
        this.dataBeanList = dataBeanList;
        this.needFooter = needFooter;
    }

    public List<SignatureResponse.DataBeanX.DataBean> getDataBeanList() {
        return dataBeanList;
    }

    public void resetData(List<SignatureResponse.DataBeanX.DataBean> dataBeanList) {
        this.dataBeanList = dataBeanList != null ? dataBeanList : new ArrayList<>(0);
        notifyDataSetChanged();
    }

    /**
     * Appends and notifies the new range. For example, with 20 rows and 10 new ones, positions 20
     * to 29 are inserted. Nothing happens if either list is null.
     */
    public void loadMore(List<SignatureResponse.DataBeanX.DataBean> dataBeanList) {
        if (this.dataBeanList == null || dataBeanList == null) {
            return;
        }
        int orgSize = this.dataBeanList.size();
        // Appends into the list object itself, so any caller holding it from the constructor or
        // getDataBeanList sees the new rows too.
        this.dataBeanList.addAll(dataBeanList);
        notifyItemRangeInserted(orgSize, dataBeanList.size());
        // The old last row was bound as the footer; it is rebound to show its file.
        if (needFooter && orgSize > 0) {
            notifyItemChanged(orgSize - 1);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_file_item_layout, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // With 30 entries and needFooter set, position 29 becomes the load-more row and only
        // positions 0 to 28 show files.
        if (needFooter && position == dataBeanList.size() - 1) {
            holder.contentLayout.setVisibility(View.GONE);
            holder.moreTV.setVisibility(View.VISIBLE);
            return;
        }
        // Set back explicitly because a recycled holder may have been the footer before.
        holder.contentLayout.setVisibility(View.VISIBLE);
        holder.moreTV.setVisibility(View.GONE);
        SignatureResponse.DataBeanX.DataBean file = dataBeanList.get(position);
        if (file != null) {
            setText(holder.titleTV, file.getFileName());
            setText(holder.dateTV, EApplication.getInstance().getString(R.string.string_sign_create_date) + file.getDate());
            setText(holder.signerTV, EApplication.getInstance().getString(R.string.string_sender) + file.getSentUserName());
            // Every file row shows the pending icon; the record's own fields do not change it.
            holder.resultIV.setImageResource(R.drawable.icon_pending);
        }
    }

    private void setText(TextView textView, String text) {
        if (textView != null && text != null) {
            textView.setText(text);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the footer entry too, since it is an element of the same list.
        return dataBeanList != null ? dataBeanList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View contentLayout;
        AppCompatTextView titleTV;
        AppCompatTextView dateTV;
        ImageView resultIV;
        AppCompatTextView signerTV;
        AppCompatTextView moreTV;

        public ViewHolder(View itemView) {
            super(itemView);
            contentLayout = itemView.findViewById(R.id.content_layout);
            dateTV = itemView.findViewById(R.id.date_tv);
            titleTV = itemView.findViewById(R.id.file_name);
            resultIV = itemView.findViewById(R.id.sign_result);
            signerTV = itemView.findViewById(R.id.signer_tv);
            moreTV = itemView.findViewById(R.id.more_tv);
        }
    }

}
