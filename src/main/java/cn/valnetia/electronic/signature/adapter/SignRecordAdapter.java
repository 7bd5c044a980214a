/*
 * A RecyclerView adapter for signing records, with an optional "more" footer. The footer is not an
 * extra row. When needFooter is true, the last position is drawn as the footer instead of its
 * record, and getItemCount stays the size of the list. resetData replaces the list and redraws
 * everything. loadMore appends rows and rebinds the former last row.
 */
package cn.valnetia.electronic.signature.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.network.response.SignRecordResponse;

import java.util.ArrayList;
import java.util.List;

public class SignRecordAdapter extends RecyclerView.Adapter<SignRecordAdapter.ViewHolder> {
    private List<SignRecordResponse.DataBeanX.DataBean> dataBeanList;
    /**
     * When true, the last list position is drawn as the footer instead of its record.
     */
    private boolean needFooter;

    public SignRecordAdapter(List<SignRecordResponse.DataBeanX.DataBean> dataBeanList, boolean needFooter) {
        this.dataBeanList = dataBeanList;
        this.needFooter = needFooter;
    }

    public boolean isNeedFooter() {
        return needFooter;
    }

    /**
     * Does not notify, so the change shows only on rows that are bound later.
     */
    public void setNeedFooter(boolean needFooter) {
        this.needFooter = needFooter;
    }

    public List<SignRecordResponse.DataBeanX.DataBean> getDataBeanList() {
        return dataBeanList;
    }

    public void resetData(List<SignRecordResponse.DataBeanX.DataBean> dataBeanList) {
        // A null list becomes empty, and every row is redrawn.
        this.dataBeanList = dataBeanList != null ? dataBeanList : new ArrayList<SignRecordResponse.DataBeanX.DataBean>(0);
        notifyDataSetChanged();
    }

    public void loadMore(List<SignRecordResponse.DataBeanX.DataBean> data) {
        if (dataBeanList == null || data == null) {
            return;
        }
        // With 20 rows and 10 new ones, this inserts positions 20 to 29. The rebind below then
        // changes position 19.
        int start = dataBeanList.size();
        dataBeanList.addAll(data);
        notifyItemRangeInserted(start, data.size());
        // The old last row was bound as the footer; it is rebound to show its record.
        if (needFooter && start > 0) {
            notifyItemChanged(start - 1);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_file_item_layout, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        // With 20 entries, position 19 shows the "more" text, and the record stored at index 19 is
        // not drawn.
        if (needFooter && position == (dataBeanList.size() - 1)) {
            viewHolder.contentLayout.setVisibility(View.GONE);
            viewHolder.moreTV.setVisibility(View.VISIBLE);
        } else {
            viewHolder.contentLayout.setVisibility(View.VISIBLE);
            viewHolder.moreTV.setVisibility(View.GONE);
            SignRecordResponse.DataBeanX.DataBean bean = dataBeanList.get(position);

            // A null entry leaves the record views as they are.
            if (bean != null) {
                setText(viewHolder.titleTV, bean.getFileName());
                // Each text is a string resource followed by the field; a null field appears as
                // "null" through concatenation.
                setText(viewHolder.dateTV, EApplication.getInstance().getString(R.string.string_sign_create_date) + bean.getDate());
                setText(viewHolder.signerTV, EApplication.getInstance().getString(R.string.string_sender) + bean.getSentUserName());
                viewHolder.resultIV.setImageResource(R.drawable.icon_finished);
            }
        }
    }

    /**
     * Has no null check; the text is passed to the view as it is.
     */
    private void setText(AppCompatTextView textView, String text) {
        textView.setText(text);
    }

    @Override
    public int getItemCount() {
        return dataBeanList != null ? dataBeanList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not a record identity.
        return position;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View contentLayout;
        AppCompatTextView dateTV;
        AppCompatTextView titleTV;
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
