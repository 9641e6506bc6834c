// Stand-in for the MarqueeView library, written for this project: only the members this app calls.
// A ViewFlipper of one-line texts that cycles with the given in/out animations; a click reports
// the position of the line shown.
package com.sunfusheng.marqueeview;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

/**
 * startWithList rebuilds the flipper from scratch on each call, with one styled TextView per line,
 * and sets the animations and starts flipping only when there are two or more lines; a click
 * reports the displayed child index, which matches the line's index in the list.
 */
public class MarqueeView extends ViewFlipper {

    private static final int INTERVAL_MS = 3000;

    public interface OnItemClickListener {
        void onItemClick(int position, TextView textView);
    }

    private final List<CharSequence> lines = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public MarqueeView(Context context) {
        this(context, null);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlipInterval(INTERVAL_MS);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null && !lines.isEmpty()) {
                    View current = getCurrentView();
                    onItemClickListener.onItemClick(getDisplayedChild(),
                            current instanceof TextView ? (TextView) current : null);
                }
            }
        });
    }

    /**
     * Shows the lines one at a time, switching with the given animation resources.
     */
    public void startWithList(List<? extends CharSequence> messages, int inAnimResId, int outAnimResId) {
        stopFlipping();
        removeAllViews();
        clearAnimation();
        lines.clear();
        if (messages != null) {
            lines.addAll(messages);
        }
        for (int i = 0; i < lines.size(); i++) {
            TextView tv = new TextView(getContext());
            tv.setText(lines.get(i));
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            tv.setTextColor(Color.DKGRAY);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            addView(tv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if (lines.size() > 1) {
            if (inAnimResId != 0) {
                setInAnimation(AnimationUtils.loadAnimation(getContext(), inAnimResId));
            }
            if (outAnimResId != 0) {
                setOutAnimation(AnimationUtils.loadAnimation(getContext(), outAnimResId));
            }
            startFlipping();
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }
}
