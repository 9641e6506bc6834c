/*
 * Binds each ProductItem to a reused adapter_home_guarantee row, showing name, warningTag and
 * indexTag. The apply button of each row passes that row's item to the OnApplyListener. getCount
 * and getItem read the caller's list directly.
 */
package com.bravavan.guarantee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.response.MainDataResponse;

import java.util.List;

/**
 * Product search rows, in the home product rows' layout, with an apply button. The caller's list
 * is held by reference.
 */
public class AdapterSearchGuarantee extends BaseAdapter {

    private LayoutInflater inflater;
    private List<MainDataResponse.ProductItem> list;
    /**
     * Optional, and clicks do nothing while it is unset. It is read at click time, so a listener
     * set after the rows are shown still receives the clicks.
     */
    private OnApplyListener onApplyListener;

    public AdapterSearchGuarantee(Context context, List<MainDataResponse.ProductItem> list) {
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    public void setOnApplyListener(OnApplyListener onApplyListener) {
        this.onApplyListener = onApplyListener;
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
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // With a null parent, the layout_ attributes on the row root in the XML are not
            // applied.
            convertView = inflater.inflate(R.layout.adapter_home_guarantee, null);
        }
        // Declared final so the click listener below can capture the item.
        final MainDataResponse.ProductItem data = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_adapter_home_guarantee_title)).setText(data.name);
        ((TextView) convertView.findViewById(R.id.tv_adapter_home_guarantee_tag)).setText(data.warningTag);
        ((TextView) convertView.findViewById(R.id.tv_adapter_home_guarantee_content)).setText(data.indexTag);
        // A new click listener is set on every bind, so a recycled row's button reports the item
        // bound now, not an earlier one.
        convertView.findViewById(R.id.btn_adapter_home_guarantee_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onApplyListener != null) {
                    onApplyListener.onApplyDone(data);
                }
            }
        });
        return convertView;
    }

    /**
     * Receives the product of the row whose apply button was tapped.
     */
    public interface OnApplyListener {
        void onApplyDone(MainDataResponse.ProductItem data);
    }
}
