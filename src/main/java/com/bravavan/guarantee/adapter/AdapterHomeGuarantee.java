/*
 * Binds product items to rows that show the name, warning tag and index tag, with an apply button
 * that reports the row's item through OnApplyListener. Rows reuse inflated views through a
 * ViewHolder kept in the view tag, and the divider is hidden on the last row.
 */
package com.bravavan.guarantee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.response.MainDataResponse;

import java.util.List;

public class AdapterHomeGuarantee extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list, not a copy: the count and items are read from it live, so changes to it
     * show only after the adapter is notified.
     */
    private List<MainDataResponse.ProductItem> list;

    private OnApplyListener onApplyListener;

    /**
     * May be set at any time; apply clicks made while it is null are ignored.
     */
    public void setOnApplyListener(OnApplyListener onApplyListener) {
        this.onApplyListener = onApplyListener;
    }

    public AdapterHomeGuarantee(Context context, List<MainDataResponse.ProductItem> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MainDataResponse.ProductItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so layout parameters on the layout's root are not
            // applied.
            convertView = inflater.inflate(R.layout.adapter_home_guarantee, null);
            holder.tvTitle = convertView.findViewById(R.id.tv_adapter_home_guarantee_title);
            holder.tvTag = convertView.findViewById(R.id.tv_adapter_home_guarantee_tag);
            holder.tvContent = convertView.findViewById(R.id.tv_adapter_home_guarantee_content);
            holder.btnApply = convertView.findViewById(R.id.btn_adapter_home_guarantee_apply);
            holder.vLine = convertView.findViewById(R.id.v_adapter_home_guarantee_line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final MainDataResponse.ProductItem data = getItem(position);
        holder.tvTitle.setText(data.name);
        holder.tvTag.setText(data.warningTag);
        holder.tvContent.setText(data.indexTag);

        // Set on every bind because recycled rows carry the old visibility; e.g. with 3 items,
        // position 2 hides the line and positions 0 and 1 show it.
        holder.vLine.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);

        // A new listener is set on each bind and captures this position's item, so a recycled
        // button reports the current item rather than the one it was created for.
        holder.btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onApplyListener != null) {
                    onApplyListener.onApplyDone(data);
                }
            }
        });
        return convertView;
    }

    class ViewHolder {
        TextView tvTitle;
        TextView tvTag;
        TextView tvContent;
        Button btnApply;
        View vLine;
    }

    public interface OnApplyListener {
        void onApplyDone(MainDataResponse.ProductItem data);
    }
}
