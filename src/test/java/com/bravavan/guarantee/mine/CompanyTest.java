/*
 * Robolectric tests for the company pages, built on MineTest, which provides the signed-in user. A
 * company is added from a photographed licence whose text fills the form, and is then edited. The
 * bank-account check has the user pick the company's bank from a search, after which the backend
 * sends a random amount to ACCOUNT. The user must type that amount back within 3 tries. pickBank
 * and startAccountCheck chain these steps up to the amount page. The tests cover a correct amount,
 * three wrong ones, a bank name typed over after picking, and a photo that cannot be read.
 */
package com.bravavan.guarantee.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;

import com.bravavan.guarantee.R;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import backend.Backend;
import backend.MineRoutes;

/**
 * Adding and editing a company, and the company bank-account check by the random amount sent to it.
 */
public class CompanyTest extends MineTest {

    /**
     * Its last four digits, 2345, appear masked on the amount page.
     */
    private static final String ACCOUNT = "4100021309200012345";

    /**
     * DatePicker months start at 0, so 5 is June; the picked date is year-06-01.
     */
    private void pickDate(AddCompanyActivity page, int year) {
        click(page, R.id.tv_add_company_found);
        ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.dp_select_birthday)).updateDate(year, 5, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_select_birthday_confirm).performClick();
        idle();
    }

    @Test
    public void addThenEditCompany() throws Exception {
        AddCompanyActivity page = launch(AddCompanyActivity.class, intent(AddCompanyActivity.class));
        // The licence image is rendered from these lines, and the page fills its fields from the
        // text read off it.
        pickPhoto(page, R.id.iv_add_company, drawPhoto("licence", 1000, 1000, "营业执照",
                "统一社会信用代码 91430100MA4L000001", "名称 长沙示例科技有限公司", "类型 有限责任公司",
                "住所 长沙市开福区示例路8号", "法定代表人 张三", "注册资本 500万元", "成立日期 2018年06月01日",
                "营业期限 2018年06月01日至长期", "经营范围 软件开发"));
        // the licence is read, and kept once the form is filled from it
        waitFor(() -> MineRoutes.uploadedFile(user.id, "BIZ_LICENSE") != null);
        assertEquals("长沙示例科技有限公司", text(page, R.id.et_add_company_name));
        assertEquals("91430100MA4L000001", text(page, R.id.et_add_company_num));
        assertEquals("长沙市开福区示例路8号", text(page, R.id.et_add_company_address));
        assertEquals("张三", text(page, R.id.et_add_company_people));
        // 注册资本 500万元 becomes "500.0" in the amount field, and 成立日期 becomes "2018-06-01".
        assertEquals("500.0", text(page, R.id.et_add_company_amount));
        assertEquals("软件开发", text(page, R.id.et_add_company_arm));
        assertEquals("2018-06-01", text(page, R.id.tv_add_company_found));
        click(page, R.id.btn_add_company_next);
        // The ID number is not on the licence, so it is the first required field still empty.
        assertEquals("请输入法定代表人身份证号码", toast());
        type(page, R.id.et_add_company_id, "110101199001010015");
        click(page, R.id.tv_add_company_classic);
        // Item 1 of the type list is stored as entpNature "3" and shown as "民营" when editing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // a founding date lies in the past
        pickDate(page, 2999);
        assertEquals("您选择的日期无效，请重新选择", toast());
        assertEquals("2018-06-01", text(page, R.id.tv_add_company_found));
        click(page, R.id.btn_add_company_next);
        waitFor(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("企业添加成功", toast());
        Backend.Company added = null;
        // The new company is found by its credit code, since its id is set by the backend.
        for (Backend.Company c : backend.companies.values()) {
            if ("91430100MA4L000001".equals(c.entpNo)) {
                added = c;
            }
        }
        assertNotNull(added);
        assertEquals(user.id, added.userId);
        assertEquals("3", added.entpNature);
        assertEquals("2018-06-01", added.fundDate);

        // Edit mode loads the stored company by id before it fills the form.
        AddCompanyActivity edit = launch(AddCompanyActivity.class, intent(AddCompanyActivity.class)
                .putExtra("isEdit", true).putExtra("companyId", added.id));
        assertEquals("修改企业信息", text(edit, R.id.tv_view_title));
        waitFor(() -> text(edit, R.id.et_add_company_name).equals("长沙示例科技有限公司"));
        assertEquals("民营", text(edit, R.id.tv_add_company_classic));
        type(edit, R.id.et_add_company_address, "长沙市开福区新址路1号");
        click(edit, R.id.btn_add_company_next);
        waitFor(edit::isFinishing);
        assertEquals("企业信息修改成功", toast());
        assertEquals("长沙市开福区新址路1号", backend.companies.get(added.id).regAddr);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // legacy graphics "decode" any path
    public void pickedPhotoThatCannotBeReadIsNotTaken() {
        AddCompanyActivity page = launch(AddCompanyActivity.class, intent(AddCompanyActivity.class));
        ArrayList<LocalMedia> picked = new ArrayList<>();
        picked.add(new LocalMedia("content://media/external/images/media/7", "/storage/emulated/0/DCIM/licence.jpg",
                null, "licence.jpg", 0));
        // The result is delivered straight to the page, as the picker would deliver it.
        page.onActivityResult(188, Activity.RESULT_OK, new Intent().putExtra("extra_result_media", picked));
        assertEquals("图片读取失败，请重新选择", toast());
    }

    /** A company of the user, the account typed in and a bank picked from the search; returns the page. */
    private CheckBankCardActivity pickBank() {
        Backend.Company c = new Backend.Company();
        c.id = "900";
        c.userId = user.id;
        c.entpName = "湘江示例贸易有限公司";
        backend.companies.put(c.id, c);
        CheckBankCardActivity page = launch(CheckBankCardActivity.class, intent(CheckBankCardActivity.class).putExtra("id", "900"));
        waitFor(() -> text(page, R.id.tv_check_bank_card_name).equals("请输入湘江示例贸易有限公司银行账户，进行企业实名认证"));
        type(page, R.id.et_check_bank_card_input, ACCOUNT);
        AutoCompleteTextView bank = page.findViewById(R.id.et_check_bank_card_name);
        bank.setText("中国");
        // The main looper is advanced 600 ms so the bank search runs before the wait for its 4
        // results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> bank.getAdapter() != null && bank.getAdapter().getCount() == 4);
        // typing on filters the list on screen before the next search answers
        bank.setText("中国建");
        waitFor(() -> bank.getAdapter().getCount() == 1);
        bank.setListSelection(0);
        // Completing with selection 0 picks the only remaining bank.
        bank.performCompletion();
        idle();
        assertEquals("中国建设银行", bank.getText().toString());
        return page;
    }

    /** The check started with the bank picked; returns the confirm page. */
    private AddCompanyConfirmActivity startAccountCheck() {
        CheckBankCardActivity page = pickBank();
        click(page, R.id.btn_check_bank_card_submit);
        // The dialog tells the user an amount was sent to the account, and confirming it opens the
        // amount page.
        dialogWith("系统已向您输入的公司银行账").findViewById(R.id.btn_apply_submit).performClick();
        Intent next = nextStarted(page);
        assertEquals(AddCompanyConfirmActivity.class.getName(), next.getComponent().getClassName());
        return launch(AddCompanyConfirmActivity.class, next);
    }

    @Test
    public void bankNameTypedOverAfterThePickIsPickedAgain() {
        CheckBankCardActivity page = pickBank();
        ((AutoCompleteTextView) page.findViewById(R.id.et_check_bank_card_name)).setText("中国工商银行");
        click(page, R.id.btn_check_bank_card_submit);
        assertEquals("请选择开户行", toast());
    }

    private void answer(AddCompanyConfirmActivity page, String amount) {
        type(page, R.id.et_add_company_confirm_amount, amount);
        click(page, R.id.btn_add_company_confirm_submit);
    }

    @Test
    public void accountCheckTakesTheAmountSent() {
        AddCompanyConfirmActivity page = startAccountCheck();
        assertEquals("已向您预留的湘江示例贸易有限公司账户****2345转账随机金额，请填写到账金额。",
                text(page, R.id.tv_add_company_confirm_tip));
        answer(page, "1.00");
        // A wrong amount costs one of the 3 tries.
        dialogWith("到账金额不正确，您还有2次输入机会").dismiss();
        // toPlainString gives the sent amount without exponent notation, as a user would type it.
        answer(page, MineRoutes.sentAmount(ACCOUNT).toPlainString());
        dialogWith("确认").findViewById(R.id.btn_apply_submit).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(ACCOUNT, backend.companies.get("900").bankAccount);
    }

    @Test
    public void threeWrongAmountsStartTheCheckAgain() {
        AddCompanyConfirmActivity page = startAccountCheck();
        answer(page, "1.00");
        dialogWith("您还有2次").dismiss();
        answer(page, "1.01");
        dialogWith("您还有1次").dismiss();
        answer(page, "1.02");
        // After the third wrong amount the check restarts on the account page for the same
        // company, and no account is stored.
        dialogWith("本次验证已超过3次输入机会").findViewById(R.id.btn_apply_submit).performClick();
        Intent again = nextStarted(page);
        assertEquals(CheckBankCardActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("900", again.getStringExtra("id"));
        assertEquals(null, backend.companies.get("900").bankAccount);
    }
}
