package com.bravavan.guarantee.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.LoginActivity;
import com.bravavan.guarantee.activity.LoginCodeActivity;
import com.bravavan.guarantee.activity.LoginPwdActivity;
import com.bravavan.guarantee.activity.RegisterIDFrontActivity;
import com.bravavan.guarantee.activity.ResetActivity;

import org.junit.Test;

/**
 * The phone-entry screen sends a number to password login, code login or registration.
 */
public class PhoneEntryTest extends AreaTest {

    private static Intent submit(LoginActivity a, String phone) {
        type(a, R.id.et_login_phone, phone);
        click(a, R.id.btn_login_submit);
        return started(a);
    }

    @Test
    public void phoneRoutesToPasswordCodeOrRegistration() {
        LoginActivity a = launch(LoginActivity.class, intent(LoginActivity.class));
        ((CheckBox) a.findViewById(R.id.cb_login_rule)).setChecked(true);

        Intent pwd = submit(a, VERIFIED);
        assertEquals(LoginPwdActivity.class.getName(), pwd.getComponent().getClassName());
        Intent code = submit(a, UNVERIFIED);
        assertEquals(LoginCodeActivity.class.getName(), code.getComponent().getClassName());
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
        click(a, R.id.btn_login_submit);
        assertEquals("请输入手机号码", toast());
        type(a, R.id.et_login_phone, "1380000");
        click(a, R.id.btn_login_submit);
        assertEquals("请输入有效的手机号码", toast());
        type(a, R.id.et_login_phone, VERIFIED);
        click(a, R.id.btn_login_submit);
        assertEquals("请阅读并同意《示例注册协议》", toast());
    }

    @Test
    public void registrationGoesOnToTheIdCard() {
        LoginCodeActivity c = launch(LoginCodeActivity.class, intent(LoginCodeActivity.class)
                .putExtra("phone", "13900000123").putExtra("isRegister", true));
        waitForToast("短信验证码已发送");
        type(c, R.id.et_login_code_input, backend.lastSms("13900000123"));
        click(c, R.id.btn_login_code_submit);
        Intent front = started(c);
        assertTrue(c.isFinishing());
        assertEquals(RegisterIDFrontActivity.class.getName(), front.getComponent().getClassName());
        assertEquals(backend.users.get("13900000123").token, prefs().getToken());

        // nothing recognised yet: the screen says so instead of failing
        RegisterIDFrontActivity f = launch(RegisterIDFrontActivity.class, front);
        click(f, R.id.btn_register_id_front_next);
        assertEquals("请上传并识别身份证正面", toast());
    }
}
