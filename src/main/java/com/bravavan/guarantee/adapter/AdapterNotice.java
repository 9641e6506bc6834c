/*
 * Binds each NoticeResponse to a reused adapter_notice row, showing title and publishTime.
 * getCount and getItem read the caller's list directly.
 */
package com.bravavan.guarantee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.response.NoticeResponse;

import java.util.List;

/**
 * 公告列表：标题与发布时间。持有调用方的列表。
 */
public class AdapterNotice extends BaseAdapter {

    private LayoutInflater inflater;
    private List<NoticeResponse> list;

    public AdapterNotice(Context context, List<NoticeResponse> list) {
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public NoticeResponse getItem(int position) {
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
            // Inflating against the parent without attaching it keeps the row's layout_ attributes
            // from the XML.
            convertView = inflater.inflate(R.layout.adapter_notice, parent, false);
        }
        // Both views are set on each bind, so a recycled row shows only the current notice.
        NoticeResponse data = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_adapter_notice_title)).setText(data.title);
        ((TextView) convertView.findViewById(R.id.tv_adapter_notice_time)).setText(data.publishTime);
        return convertView;
    }
}
