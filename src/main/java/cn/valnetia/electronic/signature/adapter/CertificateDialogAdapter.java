/*
 * Feeds a list-style widget from a list of Certificate entities, one row per certificate showing
 * its name and, when present, its alias. Rows are inflated once and then reused through a
 * ViewHolder stored as the view tag. resetData swaps the whole list and asks attached views to
 * redraw.
 */
package cn.valnetia.electronic.signature.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is an adapter for certificate list.
 *
 */
public class CertificateDialogAdapter extends BaseAdapter {
    /**
     * Never null after construction or resetData: a null argument becomes an empty list, so
     * getCount returns 0 instead of throwing.
     */
    private List<Certificate> certificates;
    private LayoutInflater layoutInflater;

    public CertificateDialogAdapter(Context context, List<Certificate> certificates) {
        this.layoutInflater = LayoutInflater.from(context);
        this.certificates = certificates != null ? certificates : new ArrayList<>();
    }

    public void resetData(List<Certificate> certificates) {
        this.certificates = certificates != null ? certificates : new ArrayList<>();
        // Redraws every visible row; without it the widget would keep showing the count and rows
        // of the old list.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return certificates.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        // Assumes position is below getCount; the list's get throws otherwise.
        return certificates.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row needs its views looked up once; a recycled row carries them in its tag,
        // which saves repeated findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.view_cert_dialog_item, parent, false);
            holder.nameTV = convertView.findViewById(R.id.name);
            holder.aliasTV = convertView.findViewById(R.id.alias);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Null entries are skipped. setText also skips null values, so in either case the recycled
        // row keeps the text it showed last; a missing alias hides the alias view instead.
        Certificate certificate = certificates.get(position);
        if (certificate != null) {
            holder.aliasTV.setVisibility(certificate.getAlias() != null ? View.VISIBLE : View.GONE);
            setText(holder.nameTV, certificate.getName());
            setText(holder.aliasTV, certificate.getAlias());
        }
        return convertView;
    }

    private static class ViewHolder {
        public TextView nameTV;
        public TextView aliasTV;
    }

    private void setText(TextView textView, String text) {
        if (text != null && textView != null) {
            textView.setText(text);
        }
    }
}
