// Stand-in for the LoadDataLayout library, written for this project: only the members this app
// calls. A FrameLayout whose own child is the content; loading, empty, error and no-network views
// are built in code and shown in its place by setStatus.
package com.ganxin.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadDataLayout extends FrameLayout {

    public static final int LOADING = 10;
    public static final int SUCCESS = 11;
    public static final int EMPTY = 12;
    public static final int ERROR = 13;
    public static final int NO_NETWORK = 14;

    public interface OnReloadListener {
        void onReload(View v, int status);
    }

    private View loadingView;
    private View emptyView;
    private View errorView;
    private View noNetworkView;
    private TextView errorTextView;

    private String errorText = "加载失败";
    private int status = SUCCESS;
    private OnReloadListener onReloadListener;

    public LoadDataLayout(Context context) {
        super(context);
    }

    public LoadDataLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadDataLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnReloadListener(OnReloadListener listener) {
        onReloadListener = listener;
    }

    public void setErrorText(String text) {
        errorText = text == null ? "" : text;
        if (errorTextView != null) {
            errorTextView.setText(errorText);
        }
    }

    public void setStatus(int newStatus) {
        status = newStatus;
        View shown = null;
        switch (newStatus) {
            case LOADING:
                shown = getLoadingView();
                break;
            case EMPTY:
                shown = getEmptyView();
                break;
            case ERROR:
                shown = getErrorView();
                break;
            case NO_NETWORK:
                shown = getNoNetworkView();
                break;
            default:
                break;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isStatusView(child)) {
                child.setVisibility(child == shown ? VISIBLE : GONE);
            } else {
                // Content children show only on success.
                child.setVisibility(shown == null ? VISIBLE : GONE);
            }
        }
        if (shown != null) {
            shown.bringToFront();
        }
    }

    private boolean isStatusView(View v) {
        return v != null && (v == loadingView || v == emptyView || v == errorView || v == noNetworkView);
    }

    private View getLoadingView() {
        if (loadingView == null) {
            LinearLayout box = newBox();
            ProgressBar bar = new ProgressBar(getContext());
            box.addView(bar, new LinearLayout.LayoutParams(dp(40), dp(40)));
            box.addView(newText("加载中..."));
            loadingView = box;
            addStatusView(box);
        }
        return loadingView;
    }

    private View getEmptyView() {
        if (emptyView == null) {
            LinearLayout box = newBox();
            box.addView(newText("暂无数据"));
            emptyView = box;
            addStatusView(box);
        }
        return emptyView;
    }

    private View getErrorView() {
        if (errorView == null) {
            LinearLayout box = newBox();
            errorTextView = newText(errorText);
            box.addView(errorTextView);
            box.addView(newText("点击重试"));
            box.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    fireReload(v, ERROR);
                }
            });
            errorView = box;
            addStatusView(box);
        } else {
            errorTextView.setText(errorText);
        }
        return errorView;
    }

    private View getNoNetworkView() {
        if (noNetworkView == null) {
            LinearLayout box = newBox();
            box.addView(newText("网络异常"));
            box.addView(newText("点击重试"));
            box.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    fireReload(v, NO_NETWORK);
                }
            });
            noNetworkView = box;
            addStatusView(box);
        }
        return noNetworkView;
    }

    private void fireReload(View v, int fromStatus) {
        if (onReloadListener != null) {
            onReloadListener.onReload(v, fromStatus);
        }
    }

    private void addStatusView(View v) {
        v.setVisibility(GONE);
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private LinearLayout newBox() {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.WHITE);
        box.setClickable(true);
        return box;
    }

    private TextView newText(String text) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextColor(Color.GRAY);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(8), dp(8), dp(8), dp(8));
        return tv;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
