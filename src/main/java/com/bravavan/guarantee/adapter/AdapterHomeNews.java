/*
 * Binds news items to rows of adapter_home_news that show the title, the source with its view
 * count, a relative publication time and an image. The divider is hidden on the last row, and
 * inflated rows are reused through a ViewHolder kept in the view tag.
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

import java.text.ParseException;
import java.util.List;

public class AdapterHomeNews extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list, read live; its size also decides which row counts as the last one.
     */
    private List<MainDataResponse.NewsItem> list;

    public AdapterHomeNews(Context context, List<MainDataResponse.NewsItem> list) {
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
            convertView = inflater.inflate(R.layout.adapter_home_news, null);
            holder.tvTitle = convertView.findViewById(R.id.tv_adapter_home_news_title);
            holder.tvInfo = convertView.findViewById(R.id.tv_adapter_home_news_info);
            holder.tvTime = convertView.findViewById(R.id.tv_adapter_home_news_time);
            holder.ivImg = convertView.findViewById(R.id.iv_adapter_home_news_img);
            holder.vLine = convertView.findViewById(R.id.v_adapter_home_news_line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MainDataResponse.NewsItem data = getItem(position);
        holder.tvTitle.setText(data.title);
        // The origin is parsed as HTML but joined into a plain String, so its markup styling is
        // lost and only the text remains; e.g. origin "Daily" with pageViews 12 gives
        // "Daily·12阅读".
        holder.tvInfo.setText(Html.fromHtml(data.origin) + "·" + data.pageViews + "阅读");
        try {
            // If publishedAt does not parse, the exception is logged and the row shows
            // publishedAt as it came.
            holder.tvTime.setText(Utils.calculateTimeDifferenceBySimpleDateFormat(data.publishedAt));
        } catch (ParseException e) {
            e.printStackTrace();
            holder.tvTime.setText(data.publishedAt);
        }
        // The image is set on every bind, so a recycled row shows this item's picture.
        Utils.showImage(context, data.imgUrl, R.drawable.no_banner, holder.ivImg);

        // Set on every bind because recycled rows keep the old visibility; e.g. with 4 items only
        // position 3 hides the line.
        holder.vLine.setVisibility(position ==  getCount() - 1 ? View.GONE : View.VISIBLE);

        return convertView;
    }

    class ViewHolder {
        TextView tvTitle;
        TextView tvInfo;
        TextView tvTime;
        ImageView ivImg;
        View vLine;
    }
}
