/*
 * A RecyclerView adapter for the user's orders. Each row shows the certificate type, the order
 * status, the name, the date and the description. A tap on a row goes to an optional
 * OnItemClickListener with the row's current position. Rows with status OBLIGATIONS show a pay
 * button that calls the OrderPresenter. Both click paths are throttled by FastClickUtil. resetData
 * swaps in a copied list without notifying, loadMore appends and reports the inserted range, and
 * OrderCallback compares two lists for DiffUtil, matching rows by id and contents by order status
 * only.
 */
package cn.valnetia.electronic.signature.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.baselibrary.utils.FastClickUtil;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.bean.OrderInfo;
import cn.valnetia.electronic.signature.presenter.OrderPresenter;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.ViewHolder> {
    private OrderPresenter presenter;
    private List<OrderInfo> orderInfos;
    /**
     * Optional; while it is null, row taps are ignored.
     */
    private OnItemClickListener listener;

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public OrderAdapter(OrderPresenter presenter, List<OrderInfo> orderInfos) {
        this.presenter = presenter;
        // A null list becomes an empty one, so getItemCount never sees null.
        this.orderInfos = orderInfos != null ? orderInfos : new ArrayList<OrderInfo>(0);
    }

    /**
     * Returns the live list the adapter binds from, not a copy.
     */
    public List<OrderInfo> getOrderInfos() {
        return orderInfos;
    }

    /**
     * A null argument is ignored and the current rows stay. The new list is copied, so loadMore
     * never adds to the caller's list. A list fetched with getOrderInfos before this call still
     * holds the old rows, which can serve as OrderCallback's old list. No notify is sent; the
     * caller must notify the adapter.
     */
    public void resetData(List<OrderInfo> orderInfos) {
        if (orderInfos == null) {
            return;
        }
        this.orderInfos = new ArrayList<>(orderInfos);
    }

    /**
     * Appends the new page and reports only the new range: with 10 rows and 5 new ones, this
     * notifies an insert of 5 rows at position 10.
     */
    public void loadMore(List<OrderInfo> infoList) {
        if (orderInfos == null || infoList == null) {
            return;
        }
        int start = orderInfos.size();
        orderInfos.addAll(infoList);
        notifyItemRangeInserted(start, infoList.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_order_item_layout, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final OrderAdapter.ViewHolder viewHolder, final int position) {
        final OrderInfo orderInfo = orderInfos.get(position);

        // The position is read at tap time, so rows moved by inserts above them without a rebind
        // still report where they are now.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops taps that FastClickUtil reports as too close to the previous one.
                if (FastClickUtil.isFastClick()) {
                    return;
                }
                int current = viewHolder.getBindingAdapterPosition();
                if (listener != null && current != RecyclerView.NO_POSITION) {
                    listener.onItemClick(viewHolder.itemView, current);
                }
            }
        });

        // Any type other than PERSONAL_SENIOR, including null, is labelled as an enterprise
        // certificate.
        if ("PERSONAL_SENIOR".equals(orderInfo.getCertificateType())) {
            viewHolder.certTypeTV.setText(R.string.string_personal_cert);
        } else {
            viewHolder.certTypeTV.setText(R.string.string_enterprise_cert);
        }

        // With a null status the switch is skipped: the status text is cleared and the pay button
        // hidden, so a recycled holder shows nothing of its last order.
        if (orderInfo.getOrderStatus() != null) {
            switch (orderInfo.getOrderStatus()) {
                case "OBLIGATIONS":
                    viewHolder.payBtn.setVisibility(View.VISIBLE);
                    // The listener captures this bind's order, so it pays the order that the
                    // holder currently shows.
                    viewHolder.payBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (FastClickUtil.isFastClick()) {
                                return;
                            }
                            presenter.payOrder(orderInfo.getOrderId());
                        }
                    });
                    setText(viewHolder.orderStatusTV, EApplication.getInstance().getString(R.string.string_pending_pay));
                    break;
                case "WAITING_FOR_DELIVERY":
                    setText(viewHolder.orderStatusTV, EApplication.getInstance().getString(R.string.string_payed));
                    // INVISIBLE keeps the button's space in the layout, so rows without a payment
                    // keep the same shape as unpaid ones.
                    viewHolder.payBtn.setVisibility(View.INVISIBLE);
                    break;
                case "COMPLETE":
                    setText(viewHolder.orderStatusTV, EApplication.getInstance().getString(R.string.string_complete));
                    viewHolder.payBtn.setVisibility(View.INVISIBLE);
                    break;
                // An unrecognised status is shown as its raw string.
                default:
                    setText(viewHolder.orderStatusTV, orderInfo.getOrderStatus());
                    viewHolder.payBtn.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.orderStatusTV.setText(null);
            viewHolder.payBtn.setVisibility(View.INVISIBLE);
        }

        setText(viewHolder.orderNameTV, orderInfo.getOrderName());
        setText(viewHolder.dateTV, orderInfo.getDate());
        setText(viewHolder.orderDescTV, orderInfo.getOrderDesc());
    }

    /**
     * Skips a null view or null text, so that view keeps its current text.
     */
    private void setText(TextView textView, String text) {
        if (textView == null || text == null) {
            return;
        }
        textView.setText(text);
    }

    @Override
    public int getItemCount() {
        // orderInfos is never null here, because both the constructor and resetData replace null.
        return orderInfos.size();
    }

    /**
     * position is the holder's binding adapter position at tap time, never NO_POSITION.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView certTypeTV;
        AppCompatTextView orderNameTV;
        AppCompatTextView orderStatusTV;
        AppCompatTextView dateTV;
        AppCompatTextView orderDescTV;
        Button payBtn;

        public ViewHolder(View itemView) {
            super(itemView);
            certTypeTV = itemView.findViewById(R.id.cert_type);
            orderNameTV = itemView.findViewById(R.id.order_name);
            orderStatusTV = itemView.findViewById(R.id.order_status_tv);
            dateTV = itemView.findViewById(R.id.date_tv);
            orderDescTV = itemView.findViewById(R.id.desc_tv);
            payBtn = itemView.findViewById(R.id.pay_btn);
        }
    }

    /**
     * 订单刷新
     */
    public static class OrderCallback extends DiffUtil.Callback {
        /**
         * A null list is replaced with an empty one, so the size methods never see null.
         */
        private List<OrderInfo> oldData, newData;

        public OrderCallback(List<OrderInfo> oldData, List<OrderInfo> newData) {
            this.newData = newData != null ? newData : new ArrayList<OrderInfo>(0);
            this.oldData = oldData != null ? oldData : new ArrayList<OrderInfo>(0);
        }

        @Override
        public int getOldListSize() {
            return oldData.size();
        }

        @Override
        public int getNewListSize() {
            return newData.size();
        }

        /**
         * Rows match when their ids are equal. A null id or an index out of range throws, which is
         * caught, and the row is treated as a different item.
         */
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            try {
                OrderInfo oldItem = oldData.get(oldItemPosition);
                OrderInfo newItem = newData.get(newItemPosition);
                return oldItem.getId().equals(newItem.getId());
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Only the order status is compared, so a change to just the name, date or description
         * does not trigger a rebind. A null status on the old row throws, is caught, and counts as
         * changed.
         */
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            try {
                OrderInfo oldItem = oldData.get(oldItemPosition);
                OrderInfo newItem = newData.get(newItemPosition);
                return oldItem.getOrderStatus().equals(newItem.getOrderStatus());
            } catch (Exception e) {
                return false;
            }
        }
    }

}
