/*
 * Binds each MsgResponse to a reused adapter_msg row: title, content and createTime, plus an
 * unread dot. getCount and getItem read the caller's list directly.
 */
package com.bravavan.guarantee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.response.MsgResponse;

import java.util.List;

/**
 * 消息列表：标题、内容、时间，未读的显示圆点。持有调用方的列表。
 */
public class AdapterMsg extends BaseAdapter {

    private LayoutInflater inflater;
    private List<MsgResponse> list;

    public AdapterMsg(Context context, List<MsgResponse> list) {
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MsgResponse getItem(int position) {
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
            convertView = inflater.inflate(R.layout.adapter_msg, parent, false);
        }
        MsgResponse data = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_adapter_msg_title)).setText(data.title);
        ((TextView) convertView.findViewById(R.id.tv_adapter_msg_content)).setText(data.content);
        ((TextView) convertView.findViewById(R.id.tv_adapter_msg_time)).setText(data.createTime);
        // Only the exact string "1" hides the dot, so null or any other value shows it. INVISIBLE
        // keeps the dot's space, so rows stay aligned.
        convertView.findViewById(R.id.v_adapter_msg_dot).setVisibility("1".equals(data.isRead) ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }
}
