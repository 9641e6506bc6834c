package com.bravavan.guarantee.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.bravavan.guarantee.AppTest;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.view.InputCodeDialog;
import com.bravavan.guarantee.view.LinePathView;
import com.bravavan.guarantee.view.SelectHMDialog;
import com.bravavan.guarantee.view.SignDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The time wheel, the signature pad and the code dialog, on a plain screen. */
public class DialogsTest extends AppTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Drags a view's content by dy pixels, slowly enough that nothing flings. */
    private static void drag(View view, float x, float y, float dx, float dy) {
        long t = 1000;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 400, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2400, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void timeWheelGivesTheTimeScrolledTo() {
        SelectHMDialog dialog = new SelectHMDialog(activity, "08:58");
        String[] got = new String[1];
        dialog.setOnDateListener(time -> got[0] = time);
        dialog.show();
        idle();
        View hour = dialog.findViewById(R.id.wheel_year);
        View minute = dialog.findViewById(R.id.wheel_month);
        int item = minute.getHeight() / 7;
        // minutes go round (58 + 3 = 01); hours stop at 00 however far they are pulled
        drag(minute, 20, item * 3.5f, 0, -3 * item);
        drag(hour, 20, item, 0, 20 * item);
        dialog.findViewById(R.id.tv_wheel_date_done).performClick();
        assertEquals("0:01", got[0]);
        assertTrue(!dialog.isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signaturePadGivesTheStrokesDrawn() {
        SignDialog dialog = new SignDialog(activity);
        Bitmap[] got = new Bitmap[1];
        dialog.setOnCancelListener((Bitmap bitmap) -> got[0] = bitmap);
        dialog.show();
        idle();
        LinePathView pad = dialog.findViewById(R.id.lpv_sign_input);
        drag(pad, 10, 50, 200, 0);
        dialog.findViewById(R.id.btn_sign_confirm).performClick();
        assertNotEquals(Color.TRANSPARENT, got[0].getPixel(110, 50));
        dialog.clear();
        assertNull(pad.getCachebBitmap());
    }

    @Test
    public void codeDialogStaysOpenWithoutACode() {
        InputCodeDialog dialog = new InputCodeDialog(activity, "13800000001", "7");
        dialog.show();
        idle();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("请输入序列号为7的手机验证码"));
        dialog.findViewById(R.id.btn_input_code_submit).performClick();
        assertEquals("请输入验证码", toast());
        assertTrue(dialog.isShowing());
    }
}
