/*
 * Drives the project seal screen, which receives its file and project data as one JSON string
 * extra. open builds that JSON with the agreement PDF inlined as Base64. enterCode repeats the
 * round of requesting a code, waiting for the dialog and submitting a typed code, so one test can
 * try a blank, a wrong and the right code in turn, each against a fresh SMS.
 */
package com.bravavan.guarantee.web;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.Base64;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.WebActivity;
import com.bravavan.guarantee.project.ProjectInfoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

import backend.Backend;

/**
 * The project seal screen: the agreement PDF, the seal status, the SMS code and the signing.
 */
public class ProjectSealTest extends WebTestBase {

    private ProjectInfoActivity open(String fileId, String companyId, String entpNo, String phone) throws Exception {
        // NO_WRAP keeps the Base64 on one line, since raw line breaks are not valid inside a JSON
        // string. The other values are concatenated without escaping, so they must not contain
        // quotes or backslashes.
        String pdf = Base64.encodeToString(Files.readAllBytes(Backend.dataFile("static/files/agreement.pdf").toPath()),
                Base64.NO_WRAP);
        String json = "{\"fileName\":\"保证合同.pdf\",\"filePath\":\"" + pdf + "\",\"fileType\":\"pdf\",\"fileid\":\""
                + fileId + "\",\"companyid\":\"" + companyId + "\",\"entpNo\":\"" + entpNo
                + "\",\"projectid\":\"P1001\",\"phone\":\"" + phone + "\"}";
        return launch(ProjectInfoActivity.class, intent(ProjectInfoActivity.class).putExtra("infoJson", json));
    }

    /** Asks for a code, waits for the dialog naming the project phone, and types the code made from the one sent. */
    private void enterCode(ProjectInfoActivity page, java.util.function.UnaryOperator<String> typed) {
        // Counting the inbox first makes the wait need a new SMS rather than one left by an
        // earlier round.
        int sent = backend.smsInbox().size();
        click(page, R.id.btn_project_info_next);
        waitFor(() -> backend.smsInbox().size() > sent && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("138****0001"));
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) codeDialog.findViewById(R.id.et_input_code)).setText(typed.apply(backend.lastSms("13800000001")));
        codeDialog.findViewById(R.id.btn_input_code_submit).performClick();
    }

    @Test
    public void sealSignsWithTheSmsCodeSentToTheProjectPhone() throws Exception {
        login("13800000001");
        ProjectInfoActivity page = open("F2002", "101", "91110105MA01ABCD1X", "13800000001");
        assertTrue(page.findViewById(R.id.pdf_project_info).getContentDescription().toString().startsWith("PDF"));

        // Each attempt calls enterCode afresh, so every try asks for its own code and dialog.
        enterCode(page, c -> " ");
        waitForToast("请输入验证码");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        enterCode(page, c -> c.equals("000000") ? "111111" : "000000");
        waitForToast("验证码错误");
        enterCode(page, c -> c);
        waitForToast("签署成功");
    }

    @Test
    public void withoutSealOffersTheCertificateApplication() throws Exception {
        login("13800000003");
        open("F2002", "102", "91310104MA1FR2XY3K", "13800000003");
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("您还没有申请个人电子签章，现在立即申请。"));
        // The apply button opens the certificate application page for the same company, with the
        // token appended.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_apply_submit).performClick();
        assertTrue(started(WebActivity.class).getStringExtra("url").contains("/main/certApply?companyid=102&TOKEN="));
    }
}
