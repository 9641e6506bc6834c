/*
 * Binds news items to rows of adapter_home_news_top that show only the title, the source with its
 * view count, and an image, with no time and no divider. Inflated rows are reused through a
 * ViewHolder kept in the view tag.
 */
package com.bravavan.guarantee.adapter;

import android.content.Context;
import android.text.Html;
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

public class AdapterHomeNewsTop extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list, read live, so it must stay unchanged between notifications.
     */
    private List<MainDataResponse.NewsItem> list;

    public AdapterHomeNewsTop(Context context, List<MainDataResponse.NewsItem> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MainDataResponse.NewsItem getItem(int position) {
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
            convertView = inflater.inflate(R.layout.adapter_home_news_top, null);
            holder.tvTitle = convertView.findViewById(R.id.tv_adapter_home_news_title);
            holder.tvInfo = convertView.findViewById(R.id.tv_adapter_home_news_info);
            holder.ivImg = convertView.findViewById(R.id.iv_adapter_home_news_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MainDataResponse.NewsItem data = getItem(position);
        holder.tvTitle.setText(data.title);
        // The origin is parsed as HTML but joined into a plain String, so its markup styling is
        // lost; e.g. origin "Daily" with pageViews 12 gives "Daily·12阅读".
        holder.tvInfo.setText(Html.fromHtml(data.origin) + "·" + data.pageViews + "阅读");
        // The image is set on every bind, so a recycled row shows this item's picture and never a
        // previous one's.
        Utils.showImage(context, data.imgUrl, R.drawable.no_banner, holder.ivImg);

        return convertView;
    }

    class ViewHolder {
        TextView tvTitle;
        TextView tvInfo;
        ImageView ivImg;
    }
}
