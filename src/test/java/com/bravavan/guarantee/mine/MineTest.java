/*
 * Signs in the first seeded user before every test by giving the backend record a fresh token and
 * storing the same token in the app's preferences, so screens launched afterwards are accepted.
 * Subclasses read the user record to check what the backend saved.
 */
package com.bravavan.guarantee.mine;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.bravavan.guarantee.AppTest;
import com.bravavan.guarantee.tools.MyPreferences;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/**
 * Base of the mine tests: the first seeded user (real-name verified) is signed in.
 */
public abstract class MineTest extends AppTest {

    protected static final String PHONE = "13800000001";
    protected Backend.User user;

    @Before
    public void signIn() {
        user = backend.users.get(PHONE);
        user.token = Backend.newToken();
        MyPreferences.getInstance(RuntimeEnvironment.getApplication()).setToken(user.token);
    }

    /** The dialog in front, once it shows the text. */
    protected static Dialog dialogWith(String text) {
        // Only the newest dialog is polled, so an older dialog that holds the text does not
        // satisfy the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    protected static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
