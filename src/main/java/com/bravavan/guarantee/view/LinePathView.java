/*
 * Strokes are drawn in two layers: the one in progress lives in a Path drawn live, and on lift it
 * is painted into an off-screen bitmap. onDraw paints the bitmap first and the live path on top.
 * The signed flag records whether any stroke reached the bitmap, which decides what
 * getCachebBitmap returns.
 */
package com.bravavan.guarantee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 手写签名板：手指划过的线画在一张与视图同大的透明位图上，getCachebBitmap() 取出这张位图，clear() 擦掉重写。
 */
public class LinePathView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    private float lastX, lastY;
    private boolean signed;

    public LinePathView(Context context) {
        this(context, null);
    }

    public LinePathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap old = cacheBitmap;
        // A zero width or height is skipped above because a bitmap needs positive sizes; on resize
        // the old strokes are copied at the top-left, so shrinking crops them.
        cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas(cacheBitmap);
        if (old != null) {
            cacheCanvas.drawBitmap(old, 0, 0, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cacheBitmap != null) {
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // The previous point is the control and the midpoint to the new point is the end,
                // which smooths the line: from (10,10) to (20,30) the curve ends at (15,20).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
                // The half-pixel step gives a tap without movement a visible dot through the round
                // cap.
                path.lineTo(x + 0.5f, y + 0.5f);
                if (cacheCanvas != null) {
                    cacheCanvas.drawPath(path, paint);
                    signed = true;
                }
                path.reset();
                break;
            default:
                // Other actions, such as a cancel, are not consumed and leave lastX and lastY
                // unchanged.
                return false;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /**
     * 擦掉已写的签名
     */
    public void clear() {
        if (cacheBitmap != null) {
            cacheBitmap.eraseColor(Color.TRANSPARENT);
        }
        path.reset();
        signed = false;
        invalidate();
    }

    /**
     * 已写的签名（尚未写一笔或已擦掉时为 null）
     */
    public Bitmap getCachebBitmap() {
        // The live bitmap itself is returned, so a later clear() erases what the caller holds.
        return signed ? cacheBitmap : null;
    }
}
