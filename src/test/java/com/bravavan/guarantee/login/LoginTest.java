/*
 * Robolectric tests for signing in through LoginPwdActivity with a password and LoginCodeActivity
 * with an SMS code, against the fake backend. A successful sign-in stores the backend's token in
 * MyPreferences, returns RESULT_OK and finishes the page. With a password it also records the
 * previous login time and binds the device's push registration id. Failures show the server
 * message, leave the stored token empty and keep the page open. For one user a tip is shown first,
 * and the page closes only after it is confirmed.
 */
package com.bravavan.guarantee.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.bravavan.guarantee.AppTest;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.LoginCodeActivity;
import com.bravavan.guarantee.activity.LoginPwdActivity;
import com.bravavan.guarantee.tools.MyPreferences;

import org.junit.Test;

import backend.Backend;

/**
 * Sign-in by password and by SMS code (registration by SMS code: PhoneEntryTest).
 */
public class LoginTest extends AppTest {

    private static final String PHONE = "13800000001";

    private LoginPwdActivity pwdPage(String phone) {
        return launch(LoginPwdActivity.class, intent(LoginPwdActivity.class).putExtra("phone", phone));
    }

    /**
     * isRegister selects registration instead of sign-in.
     */
    private LoginCodeActivity codePage(String phone, boolean register) {
        LoginCodeActivity page = launch(LoginCodeActivity.class,
                intent(LoginCodeActivity.class).putExtra("phone", phone).putExtra("isRegister", register));
        // The page asks for a code as it opens.
        waitFor(() -> page.findViewById(R.id.tv_login_code_tips).getVisibility() == View.VISIBLE);
        return page;
    }

    /**
     * The stored token reads "" while signed out.
     */
    private String token(Activity page) {
        return MyPreferences.getInstance(page).getToken();
    }

    @Test
    public void passwordLoginSavesTokenAndBindsDevice() {
        LoginPwdActivity page = pwdPage(PHONE);
        type(page, R.id.et_login_pwd_input, "abc12345");
        click(page, R.id.btn_login_pwd_submit);
        waitFor(page::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        Backend.User user = backend.users.get(PHONE);
        assertEquals(user.token, token(page));
        // Mine's 上次登录 is the login before this one
        assertEquals("2024-06-01 08:30:00", MyPreferences.getInstance(page).getLoginTime());
        // The device is bound once the push registration id matches the one the backend holds for
        // the user.
        waitFor(() -> JPushInterface.getRegistrationID(page).equals(user.registrationId));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndKeepsSignedOut() {
        LoginPwdActivity page = pwdPage(PHONE);
        type(page, R.id.et_login_pwd_input, "wrong-pass");
        click(page, R.id.btn_login_pwd_submit);
        waitForToast("密码错误");
        assertEquals("", token(page));
        assertTrue(!page.isFinishing());
    }

    @Test
    public void tipAfterLoginClosesThePageOnlyWhenConfirmed() {
        // This seeded user gets a tip after signing in, so the page stays open although the token
        // is already stored.
        LoginPwdActivity page = pwdPage("13800000003");
        type(page, R.id.et_login_pwd_input, "abc12345");
        click(page, R.id.btn_login_pwd_submit);
        waitFor(() -> token(page).length() > 0);
        assertTrue(!page.isFinishing());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_confirm).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void codeLogin() {
        LoginCodeActivity page = codePage(PHONE, false);
        type(page, R.id.et_login_code_input, backend.lastSms(PHONE));
        click(page, R.id.btn_login_code_submit);
        waitFor(page::isFinishing);
        assertEquals(backend.users.get(PHONE).token, token(page));
    }

    @Test
    public void wrongCodeIsRefusedAndCleared() {
        LoginCodeActivity page = codePage(PHONE, false);
        // Picks a six-digit code that differs from the one sent.
        type(page, R.id.et_login_code_input, "000000".equals(backend.lastSms(PHONE)) ? "111111" : "000000");
        click(page, R.id.btn_login_code_submit);
        waitForToast("验证码错误");
        assertEquals("", token(page));
        // A refused code also clears the input.
        assertEquals("", page.<android.widget.EditText>findViewById(R.id.et_login_code_input).getText().toString());
    }

    @Test
    public void emptyFieldsAreReported() {
        LoginPwdActivity pwd = pwdPage(PHONE);
        click(pwd, R.id.btn_login_pwd_submit);
        assertEquals("请输入密码", toast());

        LoginCodeActivity code = codePage(PHONE, false);
        click(code, R.id.btn_login_code_submit);
        assertEquals("请输入验证码", toast());
    }
}
