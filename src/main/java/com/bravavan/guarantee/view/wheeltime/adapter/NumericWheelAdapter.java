/*
 * Supplies a WheelView with the consecutive integers from minValue to maxValue as strings, each
 * formatted and followed by the label. WheelView reads getTextSizePx when the adapter is set, so
 * setTextSize has to come first.
 */
package com.bravavan.guarantee.view.wheeltime.adapter;

import android.content.Context;

import com.bravavan.guarantee.view.wheeltime.WheelAdapter;

/**
 * 数字滚轮的数据：从 minValue 到 maxValue 的整数，按 format 格式化，后接 label。
 */
public class NumericWheelAdapter implements WheelAdapter {

    private final Context context;
    private final int minValue;
    private final int maxValue;
    private final String format;
    private String label = "";
    private int textSize = 16;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    public void setLabel(String label) {
        // Null becomes "", so getItem never appends "null".
        this.label = label == null ? "" : label;
    }

    /**
     * 字号，单位 sp
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * 字号，单位像素
     */
    public float getTextSizePx() {
        // The text size is sp times the scaled density, so 16 sp at 2.0 gives 32 px.
        return textSize * context.getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    public int getItemsCount() {
        // Both ends are included, so 1 to 12 gives 12 items.
        return maxValue - minValue + 1;
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = minValue + index;
        // For example, format "%02d" with value 5 gives "05" before the label.
        return (format != null ? String.format(format, value) : Integer.toString(value)) + label;
    }

    @Override
    public int getMaximumLength() {
        // Only the first and last items are measured.
        return Math.max(getItem(0).length(), getItem(getItemsCount() - 1).length());
    }
}
