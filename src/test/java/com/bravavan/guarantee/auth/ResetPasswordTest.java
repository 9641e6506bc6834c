/*
 * Robolectric tests for password recovery across ResetCodeActivity and ResetPwdActivity against
 * the fake backend. codePage opens the code step and waits for the SMS to be sent, so
 * backend.lastSms has a code. passCodeStep types a code, passes the face check and captures the
 * intent of the password step, and submitPassword launches that step with the same password typed
 * twice. The tests cover a full reset followed by a login with the new password, a wrong code, a
 * forged password step without a face check, a cancelled check, and the order of empty-field
 * messages.
 */
package com.bravavan.guarantee.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.bravavan.guarantee.AppTest;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.LoginPwdActivity;
import com.bravavan.guarantee.activity.ResetCodeActivity;
import com.bravavan.guarantee.activity.ResetPwdActivity;

import org.junit.Test;

/** Password recovery: SMS code and face check, then the new password. */
public class ResetPasswordTest extends AppTest {

    private static final String PHONE = "13800000001";

    /**
     * Waiting for the sent toast guarantees the backend has stored the code the other helpers
     * read.
     */
    private ResetCodeActivity codePage() {
        ResetCodeActivity page = launch(ResetCodeActivity.class,
                intent(ResetCodeActivity.class).putExtra("phone", PHONE).putExtra("uid", "1"));
        waitForToast("短信验证码已发送");
        return page;
    }

    /** The code step with the given code and a passed face check; returns the intent of the password step. */
    private Intent passCodeStep(ResetCodeActivity page, String code) {
        type(page, R.id.et_reset_code_input, code);
        click(page, R.id.btn_reset_code_next);
        passCheck();
        // A one-element array lets the lambda keep the intent, because getNextStartedActivity
        // removes it from the queue and a second call would return null.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(page).getNextStartedActivity()) != null);
        return next[0];
    }

    private ResetPwdActivity submitPassword(Intent intent, String password) {
        ResetPwdActivity page = launch(ResetPwdActivity.class, intent);
        type(page, R.id.et_reset_pwd_input, password);
        type(page, R.id.et_reset_pwd_again, password);
        click(page, R.id.btn_reset_pwd_submit);
        return page;
    }

    @Test
    public void newPasswordAfterCodeAndFaceCheckSignsIn() {
        ResetCodeActivity code = codePage();
        // The phone is shown with its middle four digits masked: 13800000001 becomes 138****0001.
        assertTrue(texts(code.getWindow().getDecorView()).contains("已将短信发送至手机号138****0001"));
        Intent next = passCodeStep(code, backend.lastSms(PHONE));
        assertEquals(ResetPwdActivity.class.getName(), next.getComponent().getClassName());

        ResetPwdActivity pwd = submitPassword(next, "newpass99");
        waitForToast("密码重置成功，请使用新密码登录");
        assertEquals(Activity.RESULT_OK, shadowOf(pwd).getResultCode());
        // The reset step's result is fed back by hand; the code step then finishes on RESULT_OK.
        shadowOf(code).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(code.isFinishing());

        // Signing in with the new password proves the backend stored it.
        LoginPwdActivity login = launch(LoginPwdActivity.class, intent(LoginPwdActivity.class).putExtra("phone", PHONE));
        type(login, R.id.et_login_pwd_input, "newpass99");
        click(login, R.id.btn_login_pwd_submit);
        waitForToast("登录成功");
    }

    @Test
    public void wrongCodeOrNoFaceCheckKeepsThePassword() {
        ResetCodeActivity code = codePage();
        // Picks a six-digit code that differs from the one sent, whatever that is.
        String wrong = "000000".equals(backend.lastSms(PHONE)) ? "111111" : "000000";
        // The code step still leads to the password step with a wrong code; the code is only
        // refused when the password is submitted.
        ResetPwdActivity pwd = submitPassword(passCodeStep(code, wrong), "newpass99");
        waitForToast("验证码错误");
        assertTrue(!pwd.isFinishing());

        // The right code and serial number, but no face check was passed for them, so the backend
        // refuses the reset.
        Intent forged = intent(ResetPwdActivity.class).putExtra("uid", "1").putExtra("body", "9999")
                .putExtra("code", backend.lastSms(PHONE)).putExtra("number", backend.lastSmsEntry(PHONE).serialNo);
        submitPassword(forged, "newpass99");
        waitForToast("请先完成实人认证");
        // The seed password is unchanged after both failures.
        assertEquals("abc12345", backend.users.get(PHONE).password);
    }

    @Test
    public void cancelledFaceCheckCanBeTriedAgain() {
        ResetCodeActivity code = codePage();
        type(code, R.id.et_reset_code_input, backend.lastSms(PHONE));
        click(code, R.id.btn_reset_code_next);
        // The negative button cancels the face check instead of passing it.
        check().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForToast("未认证或实人认证已取消");
        click(code, R.id.btn_reset_code_next);
        // A second try after the cancel passes and opens the next step.
        passCheck();
        waitFor(() -> shadowOf(code).getNextStartedActivity() != null);
    }

    @Test
    public void emptyFieldsAreReported() {
        ResetCodeActivity code = codePage();
        click(code, R.id.btn_reset_code_next);
        assertEquals("请输入验证码", toast());

        // Launched without extras, so only the local field checks run.
        ResetPwdActivity pwd = launch(ResetPwdActivity.class, intent(ResetPwdActivity.class));
        assertEquals("找回密码", pwd.<android.widget.TextView>findViewById(R.id.tv_view_title).getText().toString());
        // The checks come in a fixed order: first password, then the repeat, then whether both
        // match.
        click(pwd, R.id.btn_reset_pwd_submit);
        assertEquals("请输入密码", toast());
        type(pwd, R.id.et_reset_pwd_input, "newpass99");
        click(pwd, R.id.btn_reset_pwd_submit);
        assertEquals("请再次输入密码", toast());
        type(pwd, R.id.et_reset_pwd_again, "newpass98");
        click(pwd, R.id.btn_reset_pwd_submit);
        assertEquals("两次输入的密码不一致", toast());
    }
}
