/*
 * Tests the company legal representative's bank-card page against the test backend for company
 * 101. page signs the seeded user in with a fixed token on both sides and waits for the page's
 * data to load. pageWithCode also requests an SMS code for the reserved phone, and fill submits
 * the card and the code. The tests check the hand-off to the company account check, a refused
 * code, and the order of the empty-field checks.
 */
package com.bravavan.guarantee.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bravavan.guarantee.AppTest;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BankCompanyActivity;
import com.bravavan.guarantee.mine.CheckBankCardActivity;
import com.bravavan.guarantee.tools.MyPreferences;
import com.bravavan.guarantee.view.ApplyDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The legal representative's bank card for a company's e-seal. */
public class BankCompanyTest extends AppTest {

    private static final String PHONE = "13800000001";
    private static final String RESERVED = "13900000011";

    private BankCompanyActivity page() {
        // The same fixed token on the backend user and in preferences makes the page's requests
        // authenticated.
        backend.users.get(PHONE).token = "token-1";
        MyPreferences.getInstance(RuntimeEnvironment.getApplication()).setToken("token-1");
        BankCompanyActivity page = launch(BankCompanyActivity.class, intent(BankCompanyActivity.class).putExtra("id", "101"));
        waitFor(() -> "张三".equals(page.<TextView>findViewById(R.id.tv_bank_company_name).getText().toString()));
        return page;
    }

    private static void fill(BankCompanyActivity page, String code) {
        type(page, R.id.et_bank_company_card, "6222020200009876543");
        type(page, R.id.et_bank_company_code, code);
        click(page, R.id.btn_bank_company_submit);
    }

    private BankCompanyActivity pageWithCode() {
        BankCompanyActivity page = page();
        type(page, R.id.et_bank_company_phone, RESERVED);
        click(page, R.id.tv_bank_company_code);
        // The tips view turning visible marks the code as sent, so the backend has a code to look
        // up.
        waitFor(() -> page.findViewById(R.id.tv_login_code_tips).getVisibility() == View.VISIBLE);
        return page;
    }

    @Test
    public void legalRepresentativeCardOpensCompanyAccountCheck() {
        BankCompanyActivity page = pageWithCode();
        String texts = texts(page.getWindow().getDecorView());
        assertTrue(texts.contains("北京示例科技有限公司") && texts.contains("110101199001010015"));
        fill(page, backend.lastSms(RESERVED));
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent, so the lambda keeps it in the array for the
        // assertions.
        waitFor(() -> (next[0] = shadowOf(page).getNextStartedActivity()) != null);
        assertEquals(CheckBankCardActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("101", next[0].getStringExtra("id"));
        assertEquals("北京示例科技有限公司", next[0].getStringExtra("name"));
        // The backend stores the card against the company once the code check has passed.
        assertEquals("6222020200009876543", backend.companies.get("101").legalBankCardNo);
    }

    @Test
    public void wrongCodeIsShownInADialogAndCleared() {
        BankCompanyActivity page = pageWithCode();
        // Chooses a code that cannot equal the one sent.
        fill(page, "000000".equals(backend.lastSms(RESERVED)) ? "111111" : "000000");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ApplyDialog);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("验证码错误"));
        // The refused code is cleared from its field, and no card is saved.
        assertEquals("", page.<TextView>findViewById(R.id.et_bank_company_code).getText().toString());
        assertNull(backend.companies.get("101").legalBankCardNo);
    }

    @Test
    public void emptyFieldsAreReported() {
        BankCompanyActivity page = page();
        // Validation order: the code button needs the phone; submit checks the card, its validity,
        // the phone, its validity, then the code.
        click(page, R.id.tv_bank_company_code);
        assertEquals("请输入银行预留手机号", toast());
        click(page, R.id.btn_bank_company_submit);
        assertEquals("请输入法定代表人银行卡号", toast());
        type(page, R.id.et_bank_company_card, "62220");
        click(page, R.id.btn_bank_company_submit);
        assertEquals("请输入有效的银行卡号", toast());
        type(page, R.id.et_bank_company_card, "6222020200009876543");
        click(page, R.id.btn_bank_company_submit);
        assertEquals("请输入银行预留手机号", toast());
        type(page, R.id.et_bank_company_phone, "1390000");
        click(page, R.id.btn_bank_company_submit);
        assertEquals("请输入有效的手机号码", toast());
        type(page, R.id.et_bank_company_phone, RESERVED);
        click(page, R.id.btn_bank_company_submit);
        assertEquals("请输入验证码", toast());
    }
}
