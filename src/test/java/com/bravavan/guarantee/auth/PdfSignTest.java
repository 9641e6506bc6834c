/*
 * Robolectric tests that drive PdfSignActivity through signing one project file against the fake
 * backend, once for each signing role. The page helper signs the seeded user in with the same
 * token on the backend and in MyPreferences. It then sets the file content, launches the page with
 * role and ids, and waits until the submit button has counted down and is enabled. Each test calls
 * it before clicking submit. Role "0" answers with an amount confirm dialog and a face check, role
 * "1" with an SMS code dialog. Both success paths end in assertSigned, and the last test covers
 * two failing requests.
 */
package com.bravavan.guarantee.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravavan.guarantee.AppTest;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.PdfSignActivity;
import com.bravavan.guarantee.tools.MyPreferences;
import com.bravavan.guarantee.view.ConfirmDialog;
import com.bravavan.guarantee.view.InputCodeCompanyDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** Signing a project file: as the financing side after a face check, as the guarantor with an SMS code. */
public class PdfSignTest extends AppTest {

    private static final String PHONE = "13800000001";

    /** Opens the file signed in, and waits out the reading time (one second in the seed data). */
    private PdfSignActivity page(String role, String fileId) {
        // The backend token and the stored token must match for requests to pass; the last test
        // breaks this on purpose by changing only the backend side.
        backend.users.get(PHONE).token = "token-1";
        MyPreferences.getInstance(RuntimeEnvironment.getApplication()).setToken("token-1");
        // The static field is read by the page as it opens, so it has to be set before launch;
        // these 17 ASCII bytes give the "PDF, 17 bytes" description checked below.
        PdfSignActivity.base64StrForCheck = Base64.encodeToString("%PDF-1.4 contract".getBytes(), Base64.DEFAULT);
        PdfSignActivity page = launch(PdfSignActivity.class, intent(PdfSignActivity.class)
                .putExtra("role", role).putExtra("status", "0").putExtra("phone", PHONE).putExtra("eSignBy", "E01")
                .putExtra("fid", fileId).putExtra("pid", "P1001")
                .putExtra("iid", "110101199001010015").putExtra("qid", "91110105MA01ABCD1X"));
        Button button = page.findViewById(R.id.btn_pdf_sign_submit);
        // A text starting with "立即签署(" means the reading countdown is running; waiting for enabled
        // afterwards makes sure it has run out.
        waitFor(() -> button.getText().toString().startsWith("立即签署("));
        waitFor(button::isEnabled);
        assertEquals("PDF, 17 bytes", page.findViewById(R.id.pdf_sign).getContentDescription());
        return page;
    }

    /**
     * The cast cannot fail, because the wait only ends once cls.isInstance has held for the latest
     * dialog.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T dialog(Class<T> cls) {
        // Checks both type and showing, so a dialog of another class, or an earlier one already
        // closed, does not end the wait.
        waitFor(() -> cls.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return (T) ShadowDialog.getLatestDialog();
    }

    /**
     * The success state has four parts: the toast, the visible stamp image, the submit button
     * turned into "返回", and RESULT_OK for the caller.
     */
    private static void assertSigned(PdfSignActivity page) {
        waitForToast("签署成功");
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_pdf_sign_status).getVisibility());
        assertEquals("返回", page.<Button>findViewById(R.id.btn_pdf_sign_submit).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void financingSideConfirmsAmountPassesFaceCheckAndSigns() {
        // Role "0" is the financing side, whose page title reads "签约".
        PdfSignActivity page = page("0", "F2001");
        assertEquals("签约", page.<TextView>findViewById(R.id.tv_view_title).getText().toString());
        click(page, R.id.btn_pdf_sign_submit);
        ConfirmDialog amount = dialog(ConfirmDialog.class);
        // The amount comes from the backend seed for this user and file.
        assertTrue(texts(amount.getWindow().getDecorView()).contains("您的授信金额为：500000.00元。是否立即签约？"));
        amount.findViewById(R.id.btn_confirm_confirm).performClick();
        passCheck();
        assertSigned(page);

        // After signing, the same button only closes the page.
        click(page, R.id.btn_pdf_sign_submit);
        assertTrue(page.isFinishing());
    }

    @Test
    public void guarantorSignsWithSmsCode() {
        PdfSignActivity page = page("1", "F2002");
        assertEquals("签章", page.<TextView>findViewById(R.id.tv_view_title).getText().toString());
        click(page, R.id.btn_pdf_sign_submit);
        InputCodeCompanyDialog code = dialog(InputCodeCompanyDialog.class);
        code.etCode.setText(backend.lastSms(PHONE));
        code.findViewById(R.id.btn_input_code_submit).performClick();
        assertSigned(page);
    }

    @Test
    public void failedFaceCheckRequestsCloseTheLoadingDialog() {
        PdfSignActivity page = page("0", "F2001");
        // The backend no longer knows the stored token, so the first face-check request is refused
        // with "请先登录".
        backend.users.get(PHONE).token = "signed-out";
        click(page, R.id.btn_pdf_sign_submit);
        dialog(ConfirmDialog.class).findViewById(R.id.btn_confirm_confirm).performClick();
        waitForToast("请先登录");
        // Every dialog shown so far, including the loading one, has to be closed after the
        // refusal.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertTrue(!d.isShowing());
        }
        assertTrue(!page.isFinishing());

        // the check passes, but its result cannot be had
        backend.users.get(PHONE).token = "token-1";
        // The override throws Backend.Fail, and its message is expected back as the toast below.
        backend.on("/user/queryPersonBioAuthResult", req -> {
            throw new Backend.Fail("认证结果查询失败");
        });
        click(page, R.id.btn_pdf_sign_submit);
        dialog(ConfirmDialog.class).findViewById(R.id.btn_confirm_confirm).performClick();
        passCheck();
        waitForToast("认证结果查询失败");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertTrue(!d.isShowing());
        }
    }
}
