/*
 * Binds each SearchNews to a reused adapter_home_news row. It shows the title, an info line of
 * origin and view count, a relative publish time and an image loaded with a no_banner placeholder.
 * getCount and getItem read the caller's list directly.
 */
package com.bravavan.guarantee.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.response.SearchResponse;
import com.bravavan.guarantee.tools.Utils;

import java.text.ParseException;
import java.util.List;

/**
 * News search rows, in the home news rows' layout. The caller's list is held by reference.
 */
public class AdapterSearchNews extends BaseAdapter {

    /**
     * Kept for Utils.showImage, which needs a Context.
     */
    private Context context;
    private LayoutInflater inflater;
    private List<SearchResponse.SearchNews> list;

    public AdapterSearchNews(Context context, List<SearchResponse.SearchNews> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public SearchResponse.SearchNews getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // With a null parent, the layout_ attributes on the row root in the XML are not
            // applied.
            convertView = inflater.inflate(R.layout.adapter_home_news, null);
        }
        SearchResponse.SearchNews data = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_adapter_home_news_title)).setText(data.title);
        ((TextView) convertView.findViewById(R.id.tv_adapter_home_news_info)).setText(Html.fromHtml(data.origin) + "·" + data.pageViews + "阅读");
        TextView tvTime = convertView.findViewById(R.id.tv_adapter_home_news_time);
        try {
            // Shows the time relative to now when publishedAt parses.
            tvTime.setText(Utils.calculateTimeDifferenceBySimpleDateFormat(data.publishedAt));
        } catch (ParseException e) {
            // When parsing fails, the raw publishedAt string is shown instead.
            tvTime.setText(data.publishedAt);
        }
        Utils.showImage(context, data.imgUrl, R.drawable.no_banner, convertView.findViewById(R.id.iv_adapter_home_news_img));
        return convertView;
    }
}
