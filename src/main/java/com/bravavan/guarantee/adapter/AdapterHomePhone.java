/*
 * Binds each RankItem to a reused adapter_home_phone row, putting title in the name view and
 * content in the number view. getCount and getItem read the caller's list directly.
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
 * Service phone rows: the service name and its number (content). The caller's list is held by
 * reference.
 */
public class AdapterHomePhone extends BaseAdapter {

    private LayoutInflater inflater;
    private List<MainDataResponse.RankItem> list;

    public AdapterHomePhone(Context context, List<MainDataResponse.RankItem> list) {
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MainDataResponse.RankItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow row order rather than item identity.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // With a null parent, the layout_ attributes on the row root in the XML are not
            // applied.
            convertView = inflater.inflate(R.layout.adapter_home_phone, null);
        }
        // Every field is set again on each bind, so a recycled row shows no text from its previous
        // item.
        MainDataResponse.RankItem data = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_adapter_home_phone_title)).setText(data.title);
        ((TextView) convertView.findViewById(R.id.tv_adapter_home_phone_number)).setText(data.content);
        return convertView;
    }
}
