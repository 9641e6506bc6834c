/*
 * Tests the personal e-seal application screen and the empty-field checks of several forms. The
 * seal flow keeps a fixed order: request an SMS code, draw a signature in the dialog, type the
 * code, submit, then pass the check that follows. The backend's user record (isElectCertOpen) and
 * SMS inbox show what reached the server. The form test clicks each submit button with fields left
 * empty and reads the latest toast.
 */
package com.bravavan.guarantee.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bravavan.guarantee.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The personal e-seal application, and the message each form gives for its first empty field.
 */
public class SealAndFormsTest extends MineTest {

    /**
     * Passes the user's name, ID number and phone as extras; the page shows them masked.
     */
    private LicensePersonalActivity sealPage() {
        return launch(LicensePersonalActivity.class, intent(LicensePersonalActivity.class)
                .putExtra("name", user.trueName).putExtra("id", user.certNo).putExtra("phone", PHONE));
    }

    /**
     * Opens the signing dialog, draws one stroke on the pad from (10,40) through (120,60) to
     * (200,40) over 100 ms, all sharing one down time, confirms it, and idles so the page shows
     * the signed image.
     */
    private static void sign(LicensePersonalActivity page) {
        click(page, R.id.tv_license_personal_input);
        View pad = ShadowDialog.getLatestDialog().findViewById(R.id.lpv_sign_input);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 40, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sign_confirm).performClick();
        idle();
    }

    @Test
    public void sealApplicationWithSignatureAndSmsCode() {
        LicensePersonalActivity page = sealPage();
        // Masking keeps the first three and last four phone digits, so 13800000001 becomes
        // 138****0001, and the first six and last four ID characters.
        assertEquals("*三", text(page, R.id.tv_license_personal_name));
        assertEquals("110101********0015", text(page, R.id.tv_license_personal_id));
        assertEquals("138****0001", text(page, R.id.tv_license_personal_phone));
        click(page, R.id.tv_license_personal_get);
        waitFor(() -> page.findViewById(R.id.tv_login_code_tips).getVisibility() == View.VISIBLE);
        // The tip names the serial number of the latest SMS to the phone, tying the code to that
        // message.
        assertEquals("请输入序列号为" + backend.lastSmsEntry(PHONE).serialNo + "的手机验证码", text(page, R.id.tv_login_code_tips));
        sign(page);
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_license_personal_input).getVisibility());
        type(page, R.id.et_license_personal_code, backend.lastSms(PHONE));
        click(page, R.id.btn_license_personal_submit);
        passCheck();
        waitFor(page::isFinishing);
        assertEquals("个人电子签章申请已提交，请等待审核", toast());
        assertEquals(2, user.isElectCertOpen);
    }

    @Test
    public void wrongSmsCodeIsRefusedAndCleared() {
        LicensePersonalActivity page = sealPage();
        click(page, R.id.tv_license_personal_get);
        waitFor(() -> page.findViewById(R.id.tv_login_code_tips).getVisibility() == View.VISIBLE);
        sign(page);
        // Picks a code sure to differ from the one sent: 111111 if the real code is 000000,
        // otherwise 000000.
        type(page, R.id.et_license_personal_code, "000000".equals(backend.lastSms(PHONE)) ? "111111" : "000000");
        click(page, R.id.btn_license_personal_submit);
        passCheck();
        waitForToast("验证码错误");
        assertEquals("", text(page, R.id.et_license_personal_code));
        assertEquals(0, user.isElectCertOpen);
    }

    @Test
    public void formsNameTheirFirstEmptyField() {
        click(launch(AddCompanyActivity.class, intent(AddCompanyActivity.class)), R.id.btn_add_company_next);
        assertEquals("请上传营业执照", toast());
        click(launch(CheckBankCardActivity.class, intent(CheckBankCardActivity.class).putExtra("id", "1")
                .putExtra("name", "公司")), R.id.btn_check_bank_card_submit);
        assertEquals("请输入对公账号", toast());
        Intent confirm = intent(AddCompanyConfirmActivity.class).putExtra("id", "1").putExtra("name", "公司")
                .putExtra("account", "123456").putExtra("authSeqNo", "1");
        click(launch(AddCompanyConfirmActivity.class, confirm), R.id.btn_add_company_confirm_submit);
        assertEquals("请输入到账金额", toast());
        LicensePersonalActivity seal = sealPage();
        // 确定 on an empty pad signs nothing
        click(seal, R.id.tv_license_personal_input);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sign_confirm).performClick();
        // The seal form checks in order: a signature, then a typed code, then that a code was
        // requested.
        click(seal, R.id.btn_license_personal_submit);
        assertEquals("请签署您的真实姓名", toast());
        sign(seal);
        click(seal, R.id.btn_license_personal_submit);
        assertEquals("请输入验证码", toast());
        type(seal, R.id.et_license_personal_code, "123456");
        click(seal, R.id.btn_license_personal_submit);
        assertEquals("请先获取验证码", toast());
        click(launch(SetPwdActivity.class, intent(SetPwdActivity.class)), R.id.btn_reset_pwd_submit);
        assertEquals("请输入密码", toast());
        // No SMS was sent during the whole test, so the refusal of the typed code without a
        // request comes from the page itself.
        assertTrue(backend.smsInbox().isEmpty());
    }
}
