/*
 * Binds notice messages to recycler rows showing the content plus a date and time taken from the
 * update time string. resetData keeps its own copy of the given list and loadMore appends to it,
 * notifying only the inserted range. MessageCallback compares an old and a new message list by id
 * and content for DiffUtil.
 */
package cn.valnetia.electronic.signature.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.bean.MessageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is recycler view adapter for notices.
 *
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
    /**
     * May be null if the constructor got null; getItemCount then reports 0 and loadMore does
     * nothing.
     */
    private List<MessageInfo> messageInfoList;

    public MessageAdapter(List<MessageInfo> messageInfoList) {
        this.messageInfoList = messageInfoList;
    }

    public List<MessageInfo> getMessageInfoList() {
        return messageInfoList;
    }

    public void resetData(List<MessageInfo> messageInfoList) {
        // A null list is ignored and the current rows stay.
        if (messageInfoList == null) {
            return;
        }
        // Copying keeps later loadMore appends out of the caller's list, and keeps caller edits
        // out of the adapter's.
        this.messageInfoList = new ArrayList<>(messageInfoList);
    }

    public void loadMore(List<MessageInfo> messageInfoList) {
        if (this.messageInfoList == null || messageInfoList == null) {
            return;
        }
        int orgSize = this.messageInfoList.size();
        this.messageInfoList.addAll(messageInfoList);
        notifyItemRangeInserted(orgSize, messageInfoList.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_notice, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MessageInfo messageInfo = messageInfoList.get(position);
        if (messageInfo != null) {
            // Null content is skipped by setText, leaving whatever the recycled row showed.
            setText(holder.contentTV, messageInfo.getContent());
            if (messageInfo.getUpdateTime() != null) {
                // The update time splits on spaces: A B gives date A and time B, while a value
                // with no space, A, shows A in both views.
                String[] dateTimes = messageInfo.getUpdateTime().split(" ");
                if (dateTimes.length > 0) {
                    setText(holder.dateTV, messageInfo.getUpdateTime().split(" ")[0]);
                } else {
                    setText(holder.dateTV, messageInfo.getUpdateTime());
                }
                if (dateTimes.length > 1) {
                    setText(holder.timeTV, messageInfo.getUpdateTime().split(" ")[1]);
                } else {
                    setText(holder.timeTV, messageInfo.getUpdateTime());
                }
            } else {
                // With no update time both views are set to empty text so a recycled row does not
                // keep an old date.
                setText(holder.dateTV, "");
                setText(holder.timeTV, "");
            }

        }

    }

    @Override
    public int getItemCount() {
        return messageInfoList != null ? messageInfoList.size() : 0;
    }

    private void setText(TextView textView, String text) {
        if (textView != null && text != null) {
            textView.setText(text);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView dateTV;
        TextView timeTV;
        TextView titleTV;
        TextView contentTV;

        public ViewHolder(View itemView) {
            super(itemView);
            dateTV = itemView.findViewById(R.id.tv_date);
            timeTV = itemView.findViewById(R.id.tv_time);
            contentTV = itemView.findViewById(R.id.notice_content);
        }
    }


    /**
     * Lets DiffUtil work out inserts, removals and changes between two message lists; null lists
     * count as empty, so a null old list turns every new message into an insert.
     */
    public static class MessageCallback extends DiffUtil.Callback {
        private List<MessageInfo> newData;
        private List<MessageInfo> oldData;

        public MessageCallback(List<MessageInfo> oldData, List<MessageInfo> newData) {
            this.newData = newData == null ? new ArrayList<>(0) : newData;
            this.oldData = oldData == null ? new ArrayList<>(0) : oldData;
        }

        @Override
        public int getOldListSize() {
            return oldData.size();
        }

        @Override
        public int getNewListSize() {
            return newData.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            try {
                MessageInfo newMessage = newData.get(newItemPosition);
                MessageInfo oldMessage = oldData.get(oldItemPosition);
                // Messages are the same item when their ids are equal; a null id or any other
                // exception counts as different.
                return oldMessage.getId().equals(newMessage.getId());
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            try {
                MessageInfo newMessage = newData.get(newItemPosition);
                MessageInfo oldMessage = oldData.get(oldItemPosition);
                // Only the content text is compared, so a change in update time alone is not
                // reported as a change.
                return oldMessage.getContent().equals(newMessage.getContent());

            } catch (Exception ex) {
                return false;
            }
        }
    }
}
