package com.bravavan.guarantee.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import backend.Backend;

import com.bravavan.guarantee.AppTest;
import com.bravavan.guarantee.net.Const;
import com.bravavan.guarantee.tools.MyPreferences;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared set-up of the launch, main-screen and account tests: the tab state starts fresh, and a signed-in user can
 * be made from the backend's seeded users.
 */
abstract class AreaTest extends AppTest {

    static final String VERIFIED = "13800000001";   // 张三: real-name and bank card verified, password abc12345
    static final String UNVERIFIED = "13800000002";
    static final String NO_CARD = "13800000003";    // 李四: real-name verified, no bank card

    /** The tab state lives in statics, which outlast a test. */
    @Before
    public void freshAppState() {
        Const.lastIndex = 0;
        Const.lastClick = 0;
        Const.isUpdatePwd = false;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static MyPreferences prefs() {
        return MyPreferences.getInstance(app());
    }

    /** Signs the seeded user in, as a login would: a new token on both sides. */
    Backend.User signIn(String phone) {
        Backend.User u = backend.users.get(phone);
        u.token = Backend.newToken();
        u.lastLogin = Backend.now();
        prefs().setToken(u.token);
        prefs().setLoginTime(u.lastLogin);
        return u;
    }

    /** Waits until the activity starts another one and returns its intent. */
    static Intent started(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits until a dialog of the type shows and returns it. */
    static <T extends Dialog> T dialog(Class<T> type) {
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }
}
