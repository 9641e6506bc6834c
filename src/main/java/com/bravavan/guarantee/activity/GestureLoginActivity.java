/*
 * Either unlocks by matching a drawn pattern against the cached one or records a new pattern,
 * depending on the "isSet" extra. A GestureView added to layout_gesture reports each finished
 * stroke as a digit string. onGestureDone sends it to setGesture or checkGesture. Setting keeps
 * the first stroke in firstGesture until the second one is compared. A successful check clears the
 * login lock in preferences and finishes with RESULT_OK.
 */
package com.bravavan.guarantee.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.tools.ACache;
import com.bravavan.guarantee.tools.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势解锁：画出与缓存 "GesturePassword" 相同的手势（九个点的序号 0~8 依次连成的字符串）后
 * 解除登录锁并返回 RESULT_OK。带 isSet 时是设置手势：画两次相同的手势后存入缓存（下次启动时上锁）
 */
public class GestureLoginActivity extends BaseActivity {

    private TextView tvTip;
    private boolean isSet;
    /**
     * Null while waiting for the first drawing. It holds the first stroke until the second stroke
     * is compared with it.
     */
    private String firstGesture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_gesture_login);
        isSet = getIntent().getBooleanExtra("isSet", false);
        setTitles(isSet ? "设置手势密码" : "手势解锁");
        tvTip = findViewById(R.id.tv_gesture_tip);
        GestureView gestureView = new GestureView(this);
        gestureView.setOnGestureDoneListener(new GestureView.OnGestureDoneListener() {
            @Override
            public void onGestureDone(String gesture) {
                if (isSet) {
                    setGesture(gesture);
                } else {
                    checkGesture(gesture);
                }
            }
        });
        ((FrameLayout) findViewById(R.id.layout_gesture)).addView(gestureView);
    }

    private void setGesture(String gesture) {
        if (firstGesture == null) {
            firstGesture = gesture;
            tvTip.setText("请再次绘制手势密码");
        } else if (firstGesture.equals(gesture)) {
            ACache.get(this).put("GesturePassword", gesture);
            Utils.showToast(this, "手势密码设置成功");
            finish();
        } else {
            firstGesture = null;
            tvTip.setText("两次绘制不一致，请重新绘制");
        }
    }

    private void checkGesture(String gesture) {
        String saved = ACache.get(this).getAsString("GesturePassword");
        // When Utils.isEmpty reports the cached value as empty, no stroke can match, so every
        // attempt shows the error.
        if (!Utils.isEmpty(saved) && saved.equals(gesture)) {
            // The lock flag is cleared before the result is set and the screen closes.
            preferences.setLoginLock(false);
            setResult(RESULT_OK);
            finish();
        } else {
            tvTip.setText("手势密码错误，请重新绘制");
            Utils.showToast(this, "手势密码错误");
        }
    }

    /**
     * 3×3 的手势点：按下后经过的点依次记下，抬起时交出序号串
     */
    public static class GestureView extends View {

        /**
         * Dot indices in the order they were reached. pick keeps each index at most once.
         */
        private final List<Integer> selected = new ArrayList<>();
        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Last touch point, used to draw the line from the last selected dot to the finger.
         */
        private float touchX, touchY;
        private OnGestureDoneListener onGestureDoneListener;

        public GestureView(Context context) {
            super(context);
            linePaint.setColor(Color.parseColor("#2B6FE6"));
            linePaint.setStrokeWidth(Utils.dp2px(context, 3));
        }

        public void setOnGestureDoneListener(OnGestureDoneListener onGestureDoneListener) {
            this.onGestureDoneListener = onGestureDoneListener;
        }

        private float cell() {
            // The cell is a third of the shorter side, so the grid stays square. For example, a
            // 900×1200 view gives cells of 300.
            return Math.min(getWidth(), getHeight()) / 3f;
        }

        /**
         * 第 index 个点（从左上起按行数）的圆心
         */
        public PointF getCenter(int index) {
            float cell = cell();
            float left = (getWidth() - cell * 3) / 2;
            float top = (getHeight() - cell * 3) / 2;
            // The grid is centered in the view, with column index % 3 and row index / 3. For
            // 900×1200 with cell 300, left is 0 and top is 150, so index 5 (column 2, row 1) is at
            // (750, 450).
            return new PointF(left + cell * (index % 3 + 0.5f), top + cell * (index / 3 + 0.5f));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The drawn dots have a radius of one sixth of a cell, for example 50 for a cell of
            // 300.
            float radius = cell() / 6;
            for (int i = 1; i < selected.size(); i++) {
                PointF a = getCenter(selected.get(i - 1));
                PointF b = getCenter(selected.get(i));
                canvas.drawLine(a.x, a.y, b.x, b.y, linePaint);
            }
            // The trailing line follows the finger while at least one dot is selected.
            if (!selected.isEmpty()) {
                PointF last = getCenter(selected.get(selected.size() - 1));
                canvas.drawLine(last.x, last.y, touchX, touchY, linePaint);
            }
            // Dots are drawn after the lines so they cover the line ends.
            for (int i = 0; i < 9; i++) {
                PointF c = getCenter(i);
                dotPaint.setColor(selected.contains(i) ? Color.parseColor("#2B6FE6") : Color.parseColor("#CCCCCC"));
                canvas.drawCircle(c.x, c.y, radius, dotPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            touchX = event.getX();
            touchY = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Each new touch starts a fresh stroke.
                    selected.clear();
                    pick();
                    break;
                case MotionEvent.ACTION_MOVE:
                    pick();
                    break;
                case MotionEvent.ACTION_UP:
                    // Digits are appended in touch order. For example, top-left, top-middle, then
                    // center gives "014".
                    StringBuilder gesture = new StringBuilder();
                    for (int index : selected) {
                        gesture.append(index);
                    }
                    // Cleared before the listener runs, so the next redraw shows an empty grid
                    // even if the listener finishes the screen.
                    selected.clear();
                    // A release that reached no dot reports nothing.
                    if (gesture.length() > 0 && onGestureDoneListener != null) {
                        onGestureDoneListener.onGestureDone(gesture.toString());
                    }
                    break;
            }
            invalidate();
            // Returning true claims the touch, so the MOVE and UP events keep arriving.
            return true;
        }

        // 手指落在某个点的半径（格宽的三分之一）内即选中
        private void pick() {
            for (int i = 0; i < 9; i++) {
                PointF c = getCenter(i);
                // The hit radius of cell/3 (100 for a cell of 300) is under half the dot spacing,
                // so one touch point selects at most one dot. A dot the finger passes outside of
                // is not filled in, so a fast swipe from 0 to 2 can give "02".
                if (!selected.contains(i) && Math.hypot(c.x - touchX, c.y - touchY) < cell() / 3) {
                    selected.add(i);
                }
            }
        }

        public interface OnGestureDoneListener {
            void onGestureDone(String gesture);
        }
    }
}
