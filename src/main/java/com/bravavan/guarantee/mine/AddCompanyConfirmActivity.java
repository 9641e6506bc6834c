/*
 * Confirms a company's bank account by having the user enter the random amount transferred to it.
 * The intent supplies the company id, an auth serial number, the account and optionally the
 * company name; a missing name is fetched from the server before the tip text is filled in.
 * Submitting posts the amount and then, on success, fetches a configured success message and shows
 * it in a dialog that closes the screen with RESULT_OK. A failure with code "1" sends the user to
 * CheckBankCardActivity to restart verification. Other failures show an error dialog and keep the
 * user here to retry.
 */
package com.bravavan.guarantee.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.CompanyInfoResponse;
import com.bravavan.guarantee.response.ReadTimeResponse;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.ApplyDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 申请企业到账确认
 */

public class AddCompanyConfirmActivity extends BaseActivity {

    /**
     * Serial number of the verification request, taken from the "authSeqNo" extra and sent as
     * SERIANO on submit.
     */
    private String authSeqNo = "";
    private String companyId = "";
    /**
     * Filled from the "name" extra or from the company-detail reply, and later handed on to
     * CheckBankCardActivity.
     */
    private String cName = "";
    /**
     * Holds the masked account after initView; the raw value is never kept.
     */
    private String accountStr = "";

    private TextView tvTip;
    private EditText etAmount;
    /**
     * Created on first use and reused afterwards, unlike the error and timeout dialogs, which are
     * built anew on every call.
     */
    private ApplyDialog applyDialog;
    private ApplyDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_add_company_confirm);
        initView();
    }

    public void initView() {
        setTitles("申请企业电子签章");
        // The same id is used as ENTPUID for the detail lookup, as ID on submit and as the id
        // forwarded on timeout.
        companyId = getIntent().getStringExtra("id");
        authSeqNo = getIntent().getStringExtra("authSeqNo");
        tvTip = findViewById(R.id.tv_add_company_confirm_tip);
        accountStr = getIntent().getStringExtra("account");
        StringBuilder sb = new StringBuilder(accountStr);
        // Masks all but the last four characters, e.g. "6222021234" (10 chars) has range 0..6
        // replaced, giving "****1234".
        sb.replace(0, accountStr.length() - 4, "****");
        accountStr = sb.toString();
        cName = getIntent().getStringExtra("name");
        // With no name, the tip is set only when the detail request answers; until then it shows
        // whatever the layout holds.
        if (Utils.isEmpty(cName)) {
            getCompanyInfo();
        } else {
            // Here cName is already non-empty, so the fallback never applies in this branch.
            cName = Utils.isEmpty(cName) ? "公司" : cName;
            tvTip.setText("已向您预留的" + cName + "账户" + accountStr + "转账随机金额，请填写到账金额。");
        }

        etAmount = findViewById(R.id.et_add_company_confirm_amount);

        // Both buttons route to onClick below.
        findViewById(R.id.btn_add_company_confirm_later).setOnClickListener(this);
        findViewById(R.id.btn_add_company_confirm_submit).setOnClickListener(this);

    }

    /**
     * 企业信息
     */
    private void getCompanyInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("ENTPUID", companyId);
        AsynHttpRequest.httpPost(false, this, "https://api.host.example:65401/api", "/user/companyDetail", map,
                CompanyInfoResponse.class, new JsonHttpRepSuccessListener<CompanyInfoResponse>() {
                    @Override
                    public void onRequestSuccess(CompanyInfoResponse response, String info) {
                        try {
                            // Falls back to "公司" when the reply has no company name, so the tip
                            // always reads as a sentence.
                            cName = Utils.isEmpty(response.entpName) ? "公司" : response.entpName;
                            tvTip.setText("已向您预留的" + cName + "账户" + accountStr + "转账随机金额，请填写到账金额。");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String errorInfo) {
                        Utils.showToast(AddCompanyConfirmActivity.this, errorInfo);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(AddCompanyConfirmActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * 以后再添加
     */
    private void showApplyDialog() {

        if (applyDialog == null) {
            // The message tells the user they can finish authentication later from "我的"-"我的企业".
            applyDialog = new ApplyDialog(this, "您查询到账信息后可前往“我的”-“我的企业”中继续完成企业认证。", "确定");
            applyDialog.setOnApplySubmitListener(new ApplyDialog.OnApplySubmitListener() {
                @Override
                public void onApply() {
                    // Deferring returns the same RESULT_OK as a confirmed account, so the caller
                    // cannot tell the two apart by result code.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }
        applyDialog.show();
    }

    /**
     * 获取企业打款认证成功提示
     */
    private void getCompanyPaymentAuthSuccess() {
        Map<String, String> map = new HashMap<>();
        // The setting code travels in the query string, so the form map stays empty.
        AsynHttpRequest.httpPost(false, this, "https://api.host.example:65401/api", "/main/getSettingByCode?CODE=companyPaymentAuthSuccess", map,
                ReadTimeResponse.class, new JsonHttpRepSuccessListener<ReadTimeResponse>() {
                    @Override
                    public void onRequestSuccess(ReadTimeResponse response, String info) {
                        try {
                            // AppSetting is itself a JSON string whose "data" field becomes the
                            // dialog text; a parse failure or missing key is only logged and no
                            // dialog appears.
                            JSONObject json = new JSONObject(response.AppSetting);
                            showConfirmDialog(json.getString("data"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String errorInfo) {
                        Utils.showToast(AddCompanyConfirmActivity.this, errorInfo);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(AddCompanyConfirmActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * 确认弹框
     */
    private void showConfirmDialog(String content) {

        // The content is applied only when the dialog is first built; later calls reuse the first
        // text.
        if (confirmDialog == null) {
            confirmDialog = new ApplyDialog(this, content, "确认");
            confirmDialog.setOnApplySubmitListener(new ApplyDialog.OnApplySubmitListener() {
                @Override
                public void onApply() {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }
        confirmDialog.show();
    }

    /**
     * 提交确认
     */
    private void addCompanyConfirm() {
        // Only emptiness is checked here; the amount is sent as typed, apart from trimming.
        final String amount = etAmount.getText().toString().trim();

        if (Utils.isEmpty(amount)) {
            Utils.showToast(this, "请输入到账金额");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("TOKEN", preferences.getToken());
        map.put("AUTHAMOUNT", amount);
        map.put("SERIANO", authSeqNo);
        map.put("ID", companyId);

        AsynHttpRequest.httpPost(true, this, "https://api.host.example:65401/api", "/user/queryEntpBankAccountAuthResult", map,
                Object.class, new JsonHttpRepSuccessListener<Object>() {
                    @Override
                    public void onRequestSuccess(Object response, String info) {
                        try {
                            // Success does not close the screen directly; the confirm dialog
                            // appears only once this second request returns its message.
                            getCompanyPaymentAuthSuccess();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String errorInfo) {
                        // Code "1" means the input attempts are used up, matching the timeout
                        // dialog's three-attempt message; any other code shows the server's text.
                        if (code.equals("1")) {
                            showTimeoutDialog();

                        } else {
                            // Calls the String overload, not the no-argument "later" dialog.
                            showApplyDialog(errorInfo);
                        }
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(AddCompanyConfirmActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * 验证失败提示框
     */
    private void showApplyDialog(String content) {
        // Its button only dismisses the dialog, so the user stays on this screen and can submit
        // again.
        final ApplyDialog applyDialog = new ApplyDialog(this, content, "确定");
        applyDialog.setOnApplySubmitListener(new ApplyDialog.OnApplySubmitListener() {
            @Override
            public void onApply() {
                applyDialog.dismiss();
            }
        });
        applyDialog.show();
    }

    /**
     * 超时对话框
     */
    private void showTimeoutDialog() {
        ApplyDialog applyDialog = new ApplyDialog(this, "本次验证已超过3次输入机会，\n请重新发起验证。", "确定");
        applyDialog.setOnApplySubmitListener(new ApplyDialog.OnApplySubmitListener() {
            @Override
            public void onApply() {
                Bundle bundle = new Bundle();
                bundle.putString("id", companyId);
                bundle.putString("name", cName);
                // Only id and name are forwarded, not authSeqNo, and this activity finishes as the
                // bank-card check starts a new verification.
                mSwipeBackHelper.forwardAndFinish(new Intent(AddCompanyConfirmActivity.this, CheckBankCardActivity.class).putExtras(bundle));
            }
        });
        applyDialog.show();
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first; only the two button ids are handled here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_add_company_confirm_later:
                showApplyDialog();
                break;
            case R.id.btn_add_company_confirm_submit:
                addCompanyConfirm();
                break;
        }
    }
}
