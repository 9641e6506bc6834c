/*
 * Covers the phone-entry screen and the registration chain it leads to, running each screen
 * against the test backend. LoginActivity chooses the next screen by what the backend knows of the
 * number. The registration test launches each screen from the intent the previous one started, so
 * every hand-off extra is carried forward. It passes result codes back down by hand, because
 * Robolectric does not deliver them between screens, and it ends in a password sign-in with the
 * password just set.
 */
package com.bravavan.guarantee.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BankPersonalActivity;
import com.bravavan.guarantee.activity.LoginActivity;
import com.bravavan.guarantee.activity.LoginCodeActivity;
import com.bravavan.guarantee.activity.LoginPwdActivity;
import com.bravavan.guarantee.activity.RegisterIDBehindActivity;
import com.bravavan.guarantee.activity.RegisterIDFrontActivity;
import com.bravavan.guarantee.activity.ResetActivity;
import com.bravavan.guarantee.activity.ResetPwdActivity;

import org.junit.Test;

/**
 * The phone-entry screen sends a number to password login, code login or registration.
 */
public class PhoneEntryTest extends AreaTest {

    /**
     * Each call takes the started intent off the queue, so consecutive submits on the same screen
     * each see only their own.
     */
    private static Intent submit(LoginActivity a, String phone) {
        type(a, R.id.et_login_phone, phone);
        click(a, R.id.btn_login_submit);
        return started(a);
    }

    @Test
    public void phoneRoutesToPasswordCodeOrRegistration() {
        LoginActivity a = launch(LoginActivity.class, intent(LoginActivity.class));
        ((CheckBox) a.findViewById(R.id.cb_login_rule)).setChecked(true);

        // A seeded, verified user goes to password login, a seeded unverified one to code login,
        // and an unknown number to code login in registration mode.
        Intent pwd = submit(a, VERIFIED);
        assertEquals(LoginPwdActivity.class.getName(), pwd.getComponent().getClassName());
        Intent code = submit(a, UNVERIFIED);
        assertEquals(LoginCodeActivity.class.getName(), code.getComponent().getClassName());
        // Each default passed to getBooleanExtra is the opposite of the expected value, so a
        // missing extra fails the assertion.
        assertFalse(code.getBooleanExtra("isRegister", true));
        Intent reg = submit(a, "13900000123");
        assertEquals(LoginCodeActivity.class.getName(), reg.getComponent().getClassName());
        assertTrue(reg.getBooleanExtra("isRegister", false));

        // the password screen leads to password recovery
        LoginPwdActivity p = launch(LoginPwdActivity.class, pwd);
        click(p, R.id.tv_login_pwd_forget);
        Intent reset = started(p);
        assertEquals(ResetActivity.class.getName(), reset.getComponent().getClassName());
        assertTrue(reset.getBooleanExtra("isResetPwd", false));
    }

    @Test
    public void phoneAndAgreementAreChecked() {
        LoginActivity a = launch(LoginActivity.class, intent(LoginActivity.class));
        // The checks run in order: empty number, too-short number, then the unticked agreement.
        click(a, R.id.btn_login_submit);
        assertEquals("请输入手机号码", toast());
        type(a, R.id.et_login_phone, "1380000");
        click(a, R.id.btn_login_submit);
        assertEquals("请输入有效的手机号码", toast());
        type(a, R.id.et_login_phone, VERIFIED);
        click(a, R.id.btn_login_submit);
        assertEquals("请阅读并同意《示例注册协议》", toast());
    }

    /** A new user: SMS code, both ID-card sides recognised from photos, the real-name chain to the bank card, then
     *  the password, and a sign-in with it. */
    @Test
    public void registrationRunsFromTheSmsCodeToAPasswordSignIn() throws Exception {
        LoginCodeActivity c = launch(LoginCodeActivity.class, intent(LoginCodeActivity.class)
                .putExtra("phone", "13900000123").putExtra("isRegister", true));
        waitForToast("短信验证码已发送");
        // The backend keeps the last code it sent to each number, so the test types the real one.
        type(c, R.id.et_login_code_input, backend.lastSms("13900000123"));
        click(c, R.id.btn_login_code_submit);
        Intent front = started(c);
        // The code screen finishes once registration starts, and the new user's token is stored
        // locally.
        assertTrue(c.isFinishing());
        assertEquals(RegisterIDFrontActivity.class.getName(), front.getComponent().getClassName());
        assertEquals(backend.users.get("13900000123").token, prefs().getToken());

        // nothing recognised yet: the screen says so instead of failing
        RegisterIDFrontActivity f = launch(RegisterIDFrontActivity.class, front);
        // Before any photo, next shows a toast rather than moving on.
        click(f, R.id.btn_register_id_front_next);
        assertEquals("请上传并识别身份证正面", toast());
        pickPhoto(f, R.id.iv_register_id_front, drawPhoto("front", 856, 540, "姓名 王五", "性别 男 民族 汉",
                "出生 1992年3月7日", "住址 湖南省长沙市开福区示例路8号", "公民身份号码 110101199203070038"));
        // Waits for recognition of the drawn front side to fill in the number; the name comes from
        // the same pass.
        waitFor(() -> "110101199203070038".equals(((TextView) f.findViewById(R.id.tv_register_id_front_number)).getText().toString()));
        assertEquals("王五", ((TextView) f.findViewById(R.id.tv_register_id_front_name)).getText().toString());
        click(f, R.id.btn_register_id_front_next);

        RegisterIDBehindActivity behind = launch(RegisterIDBehindActivity.class, started(f));
        pickPhoto(behind, R.id.iv_register_id_behind, drawPhoto("back", 856, 540, "中华人民共和国", "居民身份证",
                "签发机关 长沙市公安局", "有效期限 2020.03.01-2040.03.01"));
        // The validity end is shown as digits only, so 2040.03.01 becomes 20400301.
        waitFor(() -> "20400301".equals(((TextView) behind.findViewById(R.id.tv_register_id_behind_end)).getText().toString()));
        click(behind, R.id.btn_register_id_behind_next);
        Intent toBank = started(behind);
        assertTrue(toBank.getBooleanExtra("isRegister", false));

        BankPersonalActivity bank = launch(BankPersonalActivity.class, toBank);
        waitFor(() -> "王五".equals(((TextView) bank.findViewById(R.id.tv_bank_personal_name)).getText().toString()));
        type(bank, R.id.et_bank_personal_card, "6222020200001234562");
        type(bank, R.id.et_bank_personal_phone, "13900000123");
        click(bank, R.id.btn_bank_personal_submit);
        Intent toPwd = started(bank);
        assertEquals(ResetPwdActivity.class.getName(), toPwd.getComponent().getClassName());

        ResetPwdActivity pwd = launch(ResetPwdActivity.class, toPwd);
        // The password screen is in registration mode, as its title shows.
        assertEquals("注册", ((TextView) pwd.findViewById(R.id.tv_view_title)).getText().toString());
        type(pwd, R.id.et_reset_pwd_input, "wang1234");
        type(pwd, R.id.et_reset_pwd_again, "wang1234");
        click(pwd, R.id.btn_reset_pwd_submit);
        waitForToast("登录密码设置成功");
        // Feeds each screen's result code to the one that started it, bank page and then back
        // side; the back side must end finishing with RESULT_OK.
        shadowOf(bank).receiveResult(toPwd, shadowOf(pwd).getResultCode(), null);
        shadowOf(behind).receiveResult(toBank, shadowOf(bank).getResultCode(), null);
        assertTrue(behind.isFinishing() && shadowOf(behind).getResultCode() == Activity.RESULT_OK);

        LoginPwdActivity login = launch(LoginPwdActivity.class, intent(LoginPwdActivity.class).putExtra("phone", "13900000123"));
        type(login, R.id.et_login_pwd_input, "wang1234");
        // Signs in with the password just set, for the number registered above.
        click(login, R.id.btn_login_pwd_submit);
        waitForToast("登录成功");
    }
}
