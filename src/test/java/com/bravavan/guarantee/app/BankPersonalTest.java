/*
 * Drives the personal bank-card step against the test backend for a seeded user who has real-name
 * verification but no card. One test types a number the backend refuses, then has the number read
 * from a card photo accepted, after which the page returns to the main screen's mine tab. The
 * other shows a too-short number stopped on the screen itself.
 */
package com.bravavan.guarantee.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BankPersonalActivity;
import com.bravavan.guarantee.activity.MainActivity;
import com.bravavan.guarantee.view.ApplyDialog;

import org.junit.Test;

/**
 * The personal e-signature application through the bank-card check.
 */
public class BankPersonalTest extends AreaTest {

    @Test
    public void bankCardCheckThenBackToMine() throws Exception {
        signIn(NO_CARD);
        BankPersonalActivity b = launch(BankPersonalActivity.class, intent(BankPersonalActivity.class));
        waitFor(() -> "李四".equals(((TextView) b.findViewById(R.id.tv_bank_personal_name)).getText().toString()));
        waitFor(() -> texts(b.findViewById(R.id.tv_bank_personal_tip)).contains("请填写本人名下的银行卡"));

        type(b, R.id.et_bank_personal_card, "6222020200001234568");
        type(b, R.id.et_bank_personal_phone, "13800000003");
        click(b, R.id.btn_bank_personal_submit);
        // The backend refuses this first number, and the refusal arrives as an ApplyDialog rather
        // than a toast; its button dismisses it before the photo step.
        ApplyDialog failed = dialog(ApplyDialog.class);
        assertTrue(texts(failed.getWindow().getDecorView()).contains("银行卡号有误"));
        failed.findViewById(R.id.btn_apply_submit).performClick();

        // the card's photo gives its number
        pickPhoto(b, R.id.iv_bank_personal_take, drawPhoto("card", 800, 600, "示例银行 借记卡", "6222 0202 0000 1234 562"));
        waitFor(() -> "6222020200001234562".equals(((TextView) b.findViewById(R.id.et_bank_personal_card)).getText().toString()));
        click(b, R.id.btn_bank_personal_submit);
        // Waits on the backend's record rather than on the screen, so the dialog taken next
        // belongs to the accepted submission.
        waitFor(() -> backend.users.get(NO_CARD).isBankAccountAuth == 1);
        ApplyDialog done = dialog(ApplyDialog.class);
        // A different instance proves a second dialog appeared, rather than the dismissed refusal
        // being returned again.
        assertTrue(done != failed);
        done.findViewById(R.id.btn_apply_submit).performClick();
        Intent main = started(b);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("isMine", false));
        assertEquals("6222020200001234562", backend.users.get(NO_CARD).bankCardNo);
    }

    @Test
    public void shortCardIsRefusedOnTheScreen() {
        signIn(NO_CARD);
        BankPersonalActivity b = launch(BankPersonalActivity.class, intent(BankPersonalActivity.class));
        // Five digits give the invalid-card toast, and toast() is read right after the click with
        // no waiting.
        type(b, R.id.et_bank_personal_card, "62220");
        type(b, R.id.et_bank_personal_phone, "13800000003");
        click(b, R.id.btn_bank_personal_submit);
        assertEquals("请输入有效的银行卡号", toast());
    }
}
