/*
 * Renders a vertical wheel picker over a WheelAdapter and turns drags and flings into a change of
 * the centred item. Touch events feed pixel deltas into doScroll. doScroll moves scrollingOffset
 * and turns each whole item height of it into a change of currentItem. After release, the
 * animation runnable replays either a Scroller fling or a snap from justify frame by frame through
 * the same doScroll. currentItem, scrollingOffset and justifying are shared by the touch path, the
 * animation and onDraw, and listeners hear onScrollingStarted on ACTION_DOWN and
 * onScrollingFinished once the wheel rests on an item.
 */
package com.bravavan.guarantee.view.wheeltime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.view.wheeltime.adapter.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：竖直排列 WheelAdapter 的各项，中线上的一项为当前项。手指拖动或快速滑动后停在最近的一项；
 * 一次滚动开始和停稳时通知 OnWheelScrollListener。setCyclic(true) 时首尾相接。
 */
public class WheelView extends View {

    /**
     * Length in milliseconds of the snap animation that justify starts.
     */
    private static final int SNAP_DURATION = 300;
    /**
     * Delay in milliseconds between animation frames, about sixty per second.
     */
    private static final int FRAME = 16;

    private WheelAdapter adapter;
    private int currentItem = 0;
    private int visibleItems = 5;
    private boolean cyclic = false;
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    /**
     * Obtained on the first touch event of a gesture and recycled on ACTION_UP or ACTION_CANCEL.
     */
    private VelocityTracker velocityTracker;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    /** 当前项离中线的像素，正值为向下 */
    private int scrollingOffset;
    /**
     * Y of the previous touch event; each ACTION_MOVE scrolls by the difference to it.
     */
    private int lastTouchY;
    /**
     * Scroller position already applied. It is reset to 0 before each fling or snap because both
     * start the scroller at y 0, so each frame applies only the new distance.
     */
    private int lastScrollerY;
    /**
     * Keeps onScrollingStarted and onScrollingFinished paired, since each is sent only when this
     * flag flips.
     */
    private boolean isScrollingPerformed;
    /**
     * True while the snap from justify runs, so the animation can tell a finished snap (scroll
     * done) from a finished fling (still needs a snap).
     */
    private boolean justifying;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Default text of 16 sp converted to pixels; a NumericWheelAdapter can replace it in
        // setViewAdapter.
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        linePaint.setColor(getResources().getColor(R.color.line));
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setViewAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        if (adapter instanceof NumericWheelAdapter) {
            // Item height and measured width derive from the text size, so the adapter's size must
            // be set before this call to take effect.
            textPaint.setTextSize(((NumericWheelAdapter) adapter).getTextSizePx());
        }
        // Layout is requested because a new adapter can change the text size and the longest item,
        // which both set the measured size.
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * 直接跳到 index 项（不滚动，不通知滚动监听）。超出范围时循环滚轮取模，不循环时取最近的一端。
     */
    public void setCurrentItem(int index) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        // With 12 items, index -1 becomes 11 on a cyclic wheel; on a non-cyclic wheel 15 becomes
        // 11 and -3 becomes 0.
        index = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
        // A running fling or snap is stopped so its remaining frames cannot move the wheel away
        // from the new item.
        scroller.forceFinished(true);
        removeCallbacks(animation);
        scrollingOffset = 0;
        currentItem = index;
        invalidate();
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int itemHeight() {
        // The item height is 2.2 times the text size in pixels, so 48 px text gives 105 px. It is
        // at least 1, so doScroll never divides by zero.
        return Math.max(1, (int) (textPaint.getTextSize() * 2.2f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = itemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        // The width allows two widths of "0" per character of the longest item, with at least two
        // characters; an item of length 3 gives six.
        int chars = Math.max(adapter == null ? 0 : adapter.getMaximumLength(), 2);
        int width = (int) (textPaint.measureText("0") * chars * 2) + getPaddingLeft() + getPaddingRight();
        // resolveSize keeps the wanted size unless the parent's spec forces or caps it.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        int itemHeight = itemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Offset from a row's centre y to the baseline that centres the glyphs vertically on it.
        float baseline = -(fm.ascent + fm.descent) / 2;
        // One more row than fits is drawn on each side, so items sliding in during a scroll
        // appear. With visibleItems 5, half is 3 and rows -3 to 3 are drawn.
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            // Row i sits i item heights from the centre, shifted by the current drag offset.
            float y = centerY + i * itemHeight + scrollingOffset;
            float distance = Math.abs(y - centerY);
            if (distance < itemHeight / 2f) {
                // Rows within half an item of the centre get the theme colour. setColor also sets
                // the alpha, so a fade from an earlier row does not carry over.
                textPaint.setColor(getResources().getColor(R.color.theme));
            } else {
                textPaint.setColor(getResources().getColor(R.color.text_sub));
                // The fade falls linearly toward zero at half the visible height plus half an
                // item, held at 0.2 or more. With visibleItems 5, a row two items away gets 1 -
                // 2/3 = 0.33, alpha 85.
                float fade = 1 - distance / (itemHeight * (visibleItems / 2f + 0.5f));
                textPaint.setAlpha((int) (255 * Math.max(0.2f, fade)));
            }
            canvas.drawText(adapter.getItem(index), centerX, y + baseline, textPaint);
        }
        // The two lines frame the band of the centre item.
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0) {
            // Returning false lets the touch go elsewhere while the wheel is disabled or empty.
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // A touch stops any fling or snap in progress, so the finger takes over from the
                // current position.
                scroller.forceFinished(true);
                removeCallbacks(animation);
                justifying = false;
                lastTouchY = (int) event.getY();
                startScrolling();
                break;
            case MotionEvent.ACTION_MOVE:
                int y = (int) event.getY();
                // A positive delta means the finger moved down, which moves the wheel toward
                // earlier items.
                doScroll(y - lastTouchY);
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in pixels per second, capped at the system maximum fling speed.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // A fast enough release flings from y 0 with bounds too wide to stop it, and the
                // wheel ends stop it through doScroll instead. A slower release snaps straight to
                // the nearest item.
                if (Math.abs(velocity) > minFlingVelocity) {
                    lastScrollerY = 0;
                    scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                    post(animation);
                } else {
                    justify();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 按像素移动滚轮，越过整项时换当前项；不循环时到头尾即止。返回是否碰到了头尾。
     */
    private boolean doScroll(int delta) {
        int count = itemsCount();
        int itemHeight = itemHeight();
        scrollingOffset += delta;
        // Integer division truncates toward zero, so only whole items passed count. With
        // itemHeight 100 and offset 250, steps is 2, pos is currentItem - 2 and 50 px remain.
        int steps = scrollingOffset / itemHeight;
        int pos = currentItem - steps;
        boolean stopped = false;
        if (cyclic) {
            pos = ((pos % count) + count) % count;
        } else if (pos < 0) {
            // At the top of a non-cyclic wheel only currentItem items can be passed. For example,
            // currentItem 1 with offset 250 gives steps 1 and pos 0, leaving 150, which the check
            // below clears.
            steps = currentItem;
            pos = 0;
        } else if (pos >= count) {
            // At the bottom, steps likewise becomes negative so that only the items left below
            // currentItem are passed.
            steps = currentItem - count + 1;
            pos = count - 1;
        }
        scrollingOffset -= steps * itemHeight;
        // Dragging past the first or last item is cancelled and reported, which is how a fling
        // stops at an end.
        if (!cyclic && ((pos == 0 && scrollingOffset > 0) || (pos == count - 1 && scrollingOffset < 0))) {
            scrollingOffset = 0;
            stopped = true;
        }
        currentItem = pos;
        invalidate();
        return stopped;
    }

    /** 松手或惯性滚完后，对齐到最近的一项 */
    private void justify() {
        int itemHeight = itemHeight();
        int delta;
        // The nearest item wins. With itemHeight 100, an offset of 70 snaps by +30 to a whole
        // item, which doScroll turns into one step; an offset of 30 snaps by -30 back.
        if (scrollingOffset > itemHeight / 2) {
            delta = itemHeight - scrollingOffset;
        } else if (scrollingOffset < -itemHeight / 2) {
            delta = -itemHeight - scrollingOffset;
        } else {
            delta = -scrollingOffset;
        }
        if (delta == 0) {
            // The wheel is already aligned, so the scroll ends without an animation.
            finishScrolling();
            return;
        }
        justifying = true;
        lastScrollerY = 0;
        scroller.startScroll(0, 0, 0, delta, SNAP_DURATION);
        post(animation);
    }

    private final Runnable animation = new Runnable() {
        @Override
        public void run() {
            // Each frame asks the scroller for its position and applies only the distance moved
            // since the last frame.
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollerY;
            lastScrollerY = y;
            boolean stopped = delta != 0 && doScroll(delta);
            // Frames continue while the scroller runs, except that a fling hitting a wheel end
            // stops; a snap is never cut short.
            if (more && !scroller.isFinished() && !(stopped && !justifying)) {
                postDelayed(this, FRAME);
            } else if (justifying) {
                // A finished snap clears any leftover offset and ends the scroll.
                justifying = false;
                scrollingOffset = 0;
                finishScrolling();
            } else {
                // A finished or stopped fling is followed by a snap to the nearest item.
                scroller.forceFinished(true);
                justify();
            }
        }
    };

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        invalidate();
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes pending frames so the runnable stops once the view leaves the window.
        removeCallbacks(animation);
        super.onDetachedFromWindow();
    }
}
