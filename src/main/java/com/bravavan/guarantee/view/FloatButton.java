/*
 * Each touch is tracked from ACTION_DOWN, which saves the finger's screen position and the view's
 * position; moves beyond the touch slop turn the gesture into a drag that repositions the view,
 * and ACTION_UP either clicks or snaps it sideways.
 */
package com.bravavan.guarantee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * 可拖动的悬浮按钮：拖动时跟随手指（不超出父布局），松手后贴到较近的左右边；未拖动则算点击
 */
public class FloatButton extends ImageView {

    private float downX, downY, startX, startY;
    private boolean isDrag;
    private final int touchSlop;

    public FloatButton(Context context) {
        this(context, null);
    }

    public FloatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View parent = (View) getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Screen coordinates are used because they do not shift as the view itself moves
                // under the finger.
                downX = event.getRawX();
                downY = event.getRawY();
                startX = getX();
                startY = getY();
                isDrag = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Once past the slop on either axis, the gesture stays a drag until the next down,
                // even if the finger returns.
                if (!isDrag && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                    return true;
                }
                isDrag = true;
                if (parent != null) {
                    // The position is start plus finger offset, clamped to the parent: in a 1080px
                    // parent, a 150px button at 900 moved by 100 would reach 1000 but stops at
                    // 930.
                    setX(Math.max(0, Math.min(startX + dx, parent.getWidth() - getWidth())));
                    setY(Math.max(0, Math.min(startY + dy, parent.getHeight() - getHeight())));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!isDrag) {
                    performClick();
                } else if (parent != null) {
                    boolean toLeft = getX() + getWidth() / 2f < parent.getWidth() / 2f;
                    animate().x(toLeft ? 0 : parent.getWidth() - getWidth()).setDuration(200).start();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture neither clicks nor snaps, so the button stays where it was
                // dragged.
                return true;
        }
        return super.onTouchEvent(event);
    }
}
