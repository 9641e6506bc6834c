/*
 * Binds menu items to rows of adapter_home_menu_more, showing each item's image URL through
 * Utils.showImage, with the no_banner drawable, and its content text. Its layout uses the same
 * view ids as AdapterHomeMenu's, and inflated rows are reused through a ViewHolder kept in the
 * view tag.
 */
package com.bravavan.guarantee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.response.MainDataResponse;
import com.bravavan.guarantee.tools.Utils;

import java.util.List;

public class AdapterHomeMenuMore extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list, read live, so it must stay unchanged between notifications.
     */
    private List<MainDataResponse.ItemData> list;

    public AdapterHomeMenuMore(Context context, List<MainDataResponse.ItemData> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MainDataResponse.ItemData getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so layout parameters on the layout's root are not
            // applied.
            convertView = inflater.inflate(R.layout.adapter_home_menu_more, null);
            holder.ivImg = convertView.findViewById(R.id.iv_adapter_home_menu_img);
            holder.tvTitle = convertView.findViewById(R.id.tv_adapter_home_menu_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MainDataResponse.ItemData data = getItem(position);
        // Both the image and the text are set on every bind, so a recycled row shows the current
        // item.
        Utils.showImage(context, data.imgUrl, R.drawable.no_banner, holder.ivImg);
        holder.tvTitle.setText(data.content);
        return convertView;
    }

    class ViewHolder {
        ImageView ivImg;
        TextView tvTitle;
    }
}
