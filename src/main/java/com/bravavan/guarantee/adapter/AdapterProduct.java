/*
 * Always reports zero rows. getCount returns 0, getItem returns null and getView hands back
 * convertView, so the list never asks for a row.
 */
package com.bravavan.guarantee.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 产品列表（ProductFragment）。调用方不给数据，故没有行，只显示列表的头和尾。
 */
public class AdapterProduct extends BaseAdapter {

    public AdapterProduct(Context context) {
    }

    @Override
    public int getCount() {
        // With a count of 0 the ListView never calls getItem or getView.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }
}
