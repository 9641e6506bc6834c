/*
 * Adds a header and a footer row whose heights it sets itself: the header follows the finger while
 * pulling down at the top, and a release past readyHeight starts a refresh. The footer shows when
 * load-more is enabled and starts a load when tapped, or when scrolling stops with it in view. The
 * refreshing and loading flags stay set until the caller stops them, and they keep a load from
 * starting during a refresh or another load.
 */
package com.bravavan.guarantee.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉（或点底部）加载更多的列表。头和尾不可选中，点击行时不会拿到它们。
 * 每次请求结束后须调用 stopRefresh / stopLoadMore（见 Utils.onLoad）。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Finger travel is divided by this, so the header grows slower than the drag: 90px of pull
     * opens it 50px.
     */
    private static final float PULL_RATE = 1.8f;

    private IXListViewListener listener;
    private TextView headerView, footerView;
    private String refreshTime = "";
    private boolean pullRefreshEnable = true, pullLoadEnable = false, refreshing = false, loading = false;
    private float lastY = -1;
    private int headerHeight = 0;
    /**
     * 60dp in pixels: the pull that arms a refresh, the header height held while refreshing, and
     * the footer height when shown.
     */
    private final int readyHeight;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readyHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        headerView = newRow(context);
        // Passing false makes the header and footer unselectable, and both start at height 0, so
        // they stay hidden until used.
        addHeaderView(headerView, null, false);
        footerView = newRow(context);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footerView, null, false);
        setHeight(headerView, 0);
        setHeight(footerView, 0);
        setOnScrollListener(this);
    }

    private TextView newRow(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.GRAY);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        return view;
    }

    private void setHeight(View view, int height) {
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        if (!enable && !refreshing) {
            setHeader(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        // While a load is running the footer keeps its loading label; stopLoadMore restores it.
        if (!loading) {
            footerView.setText(enable ? "查看更多" : "");
        }
        setHeight(footerView, enable ? readyHeight : 0);
    }

    public void setRefreshTime(String time) {
        refreshTime = time;
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            setHeader(0);
        }
    }

    public void stopLoadMore() {
        loading = false;
        if (pullLoadEnable) {
            footerView.setText("查看更多");
        }
    }

    private void setHeader(int height) {
        headerHeight = Math.max(height, 0);
        setHeight(headerView, headerHeight);
        // Refreshing wins; otherwise a header taller than readyHeight shows the release prompt,
        // and any smaller one shows the pull prompt.
        String state = refreshing ? "正在刷新..." : headerHeight > readyHeight ? "松开刷新数据" : "下拉刷新";
        headerView.setText(refreshTime.length() > 0 ? state + "\n最近更新：" + refreshTime : state);
    }

    private void startLoadMore() {
        if (pullLoadEnable && !loading && !refreshing && listener != null) {
            loading = true;
            footerView.setText("正在加载...");
            listener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // -1 marks no gesture in progress, so a move arriving without a down still gets a starting
        // point.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float delta = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // A pull acts only while the first row, the header, is in view, and when the
                // header is already open or the finger moves down; an upward move then shrinks it,
                // clamped at 0.
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0 && (headerHeight > 0 || delta > 0)) {
                    setHeader((int) (headerHeight + delta / PULL_RATE));
                    // Pinning the list at position 0 and consuming the event stop the ListView
                    // from scrolling while the header is resized.
                    setSelection(0);
                    return true;
                }
                break;
            default:
                // Every action other than down and move, including up and cancel, ends the gesture
                // here.
                lastY = -1;
                if (headerHeight > 0 && !refreshing) {
                    // When strictly past readyHeight and a listener is set, the header snaps to
                    // readyHeight and stays until stopRefresh; otherwise it collapses.
                    if (pullRefreshEnable && headerHeight > readyHeight && listener != null) {
                        refreshing = true;
                        setHeader(readyHeight);
                        listener.onRefresh();
                    } else {
                        setHeader(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount includes the header and footer, so the last position is the footer row, and
        // stopping with it visible starts a load.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
