/*
 * Drives account screens end to end under Robolectric against the test backend. Each test signs in
 * the VERIFIED user, launches a screen, fills and clicks its views and waits for the backend's
 * answer. It then checks the next started activity and the state the backend or the app stored.
 * Phone change goes through identity entry, the check dialog and an SMS code; password change and
 * gesture lock are checked through the stored password, token and lock flag.
 */
package com.bravavan.guarantee.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.GestureLoginActivity;
import com.bravavan.guarantee.activity.LoginActivity;
import com.bravavan.guarantee.activity.MainActivity;
import com.bravavan.guarantee.activity.ResetActivity;
import com.bravavan.guarantee.activity.ResetPhoneActivity;
import com.bravavan.guarantee.mine.SafeActivity;
import com.bravavan.guarantee.mine.SetPwdActivity;
import com.bravavan.guarantee.mine.UpdatePwdActivity;
import com.bravavan.guarantee.net.Const;
import com.bravavan.guarantee.tools.ACache;

import org.junit.Test;

/**
 * Phone change, password change and gesture unlock.
 */
public class AccountTest extends AreaTest {

    @Test
    public void phoneChangeAfterIdentityAndFaceCheck() {
        signIn(VERIFIED);
        // isResetPwd false selects the phone-change path, which the assertion below confirms by
        // expecting ResetPhoneActivity.
        ResetActivity r = launch(ResetActivity.class, intent(ResetActivity.class).putExtra("isResetPwd", false));
        type(r, R.id.et_reset_name, "张三");
        type(r, R.id.et_reset_id, "110101199001010015");
        click(r, R.id.btn_reset_next);
        // the real-person check (not the loading dialog): the person at the screen passes it
        passCheck();
        Intent next = started(r);
        assertEquals(ResetPhoneActivity.class.getName(), next.getComponent().getClassName());

        ResetPhoneActivity p = launch(ResetPhoneActivity.class, next);
        type(p, R.id.et_reset_phone_new, "13900000009");
        click(p, R.id.tv_reset_phone_get);
        // The SMS request is answered on another thread, so the test waits for the toast before
        // reading the code the backend recorded for the new number.
        waitForToast("短信验证码已发送");
        type(p, R.id.et_reset_phone_code, backend.lastSms("13900000009"));
        click(p, R.id.btn_reset_phone_submit);
        assertEquals(MainActivity.class.getName(), started(p).getComponent().getClassName());
        // The account has moved to the new number with its real name, and the old number is gone.
        // The stored token is cleared, so the user must sign in again.
        assertEquals("张三", backend.users.get("13900000009").trueName);
        assertNull(backend.users.get(VERIFIED));
        assertEquals("", prefs().getToken());
    }

    @Test
    public void passwordChangeFromTheSecurityCentre() {
        signIn(VERIFIED);
        SafeActivity s = launch(SafeActivity.class, intent(SafeActivity.class));
        click(s, R.id.tv_safe_update_pwd);
        Intent update = started(s);
        assertEquals(UpdatePwdActivity.class.getName(), update.getComponent().getClassName());

        UpdatePwdActivity u = launch(UpdatePwdActivity.class, update);
        // A wrong current password must be refused with a toast before the right one is tried.
        type(u, R.id.et_update_pwd_old, "wrong99");
        type(u, R.id.et_update_pwd_new, "abc67890");
        type(u, R.id.et_update_pwd_again, "abc67890");
        click(u, R.id.btn_update_pwd_submit);
        waitForToast("当前密码错误");
        // Only the old-password field changes; the new passwords typed above stay in place.
        type(u, R.id.et_update_pwd_old, "abc12345");
        click(u, R.id.btn_update_pwd_submit);
        assertEquals(MainActivity.class.getName(), started(u).getComponent().getClassName());
        assertEquals("abc67890", backend.users.get(VERIFIED).password);
        assertEquals("", prefs().getToken());

        // the new main screen asks for the login again
        MainActivity m = launch(MainActivity.class, intent(MainActivity.class));
        // The password-changed flag is expected to be false once the main screen is up, and that
        // screen opens LoginActivity.
        assertFalse(Const.isUpdatePwd);
        assertEquals(LoginActivity.class.getName(), started(m).getComponent().getClassName());
    }

    @Test
    public void securityCentreSetsThePasswordWithTheVerifiedIdentity() {
        signIn(VERIFIED);
        SafeActivity s = launch(SafeActivity.class, intent(SafeActivity.class));
        // Each pass clicks again and takes the next started intent. The test passes as soon as one
        // click starts SetPwdActivity with the verified name and ID number, and fails after
        // waitFor's 15 seconds.
        waitFor(() -> {
            click(s, R.id.tv_safe_set_pwd);
            Intent i = shadowOf(s).getNextStartedActivity();
            return i != null && "张三".equals(i.getStringExtra("name"))
                    && SetPwdActivity.class.getName().equals(i.getComponent().getClassName())
                    && "110101199001010015".equals(i.getStringExtra("ids"));
        });
    }

    /**
     * Simulates a finger drawing through the given dots of the gesture view, the first child of
     * layout_gesture. It sends ACTION_DOWN on the first dot's centre, ACTION_MOVE on each later
     * one and ACTION_UP on the last, then idles the main looper so the drawing is handled.
     */
    private static void draw(GestureLoginActivity g, int... dots) {
        GestureLoginActivity.GestureView view = (GestureLoginActivity.GestureView)
                ((FrameLayout) g.findViewById(R.id.layout_gesture)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            PointF c = view.getCenter(dots[i]);
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, c.x, c.y, 0));
        }
        PointF last = view.getCenter(dots[dots.length - 1]);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, last.x, last.y, 0));
        idle();
    }

    @Test
    public void gestureUnlockClearsTheLock() {
        signIn(VERIFIED);
        // set in the security centre: drawn twice
        SafeActivity safe = launch(SafeActivity.class, intent(SafeActivity.class));
        click(safe, R.id.tv_safe_gesture);
        GestureLoginActivity set = launch(GestureLoginActivity.class, shadowOf(safe).getNextStartedActivity());
        draw(set, 0, 1, 2, 4);
        draw(set, 0, 1, 2, 4);
        // The second, matching drawing saves the pattern as its dot indices in order and closes
        // the screen.
        assertTrue(set.isFinishing());
        assertEquals("0124", ACache.get(app()).getAsString("GesturePassword"));

        // Setting the lock flag means the next launch has to be unlocked with the saved pattern.
        prefs().setLoginLock(true);
        GestureLoginActivity g = launch(GestureLoginActivity.class, intent(GestureLoginActivity.class));

        // Dots 0, 1, 5 differ from the saved 0124, so a toast and the retry tip are expected and
        // the screen stays open.
        draw(g, 0, 1, 5);
        assertEquals("手势密码错误", toast());
        assertEquals("手势密码错误，请重新绘制", ((TextView) g.findViewById(R.id.tv_gesture_tip)).getText().toString());
        assertFalse(g.isFinishing());

        // The saved pattern closes the screen with RESULT_OK and clears the lock.
        draw(g, 0, 1, 2, 4);
        assertTrue(g.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
        assertFalse(prefs().getLoginLock());
    }
}
