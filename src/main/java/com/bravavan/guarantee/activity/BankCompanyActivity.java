/*
 * Collects a company legal representative's bank card number, reserved phone number and SMS code,
 * and submits them for bank-card verification of that company. On create it reads the company id,
 * legal name and ID number from the intent, then refreshes the company name, legal name and ID
 * number from the server. Requesting a code stores the returned serial number and locks the code
 * button for a 60-second countdown. Submitting validates the fields and sends them with that
 * serial number and the saved token. On success it either returns RESULT_OK to the caller or opens
 * CheckBankCardActivity, and a RESULT_OK from there is passed back up the same way.
 */
package com.bravavan.guarantee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.mine.CheckBankCardActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.CompanyInfoResponse;
import com.bravavan.guarantee.response.GetCodeResponse;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.ApplyDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BankCompanyActivity extends BaseActivity {

    private TextView tvGetCode, tvTips;
    private TextView tvEnter, tvName, tvID;
    private EditText etCard, etPhone, etCode;
    /**
     * Countdown seconds for the code button; it is 60 whenever no countdown is running.
     */
    private int sec = 60;
    /**
     * Runs the countdown ticks on a background thread; it is null until the first successful code
     * request and is cancelled when the countdown ends or the page is destroyed.
     */
    private Timer timer;
    /**
     * entpUid comes from the intent, serialNo from the most recent successful code request, and
     * cName from the company detail response.
     */
    private String entpUid, serialNo, cName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_bank_company);
        initView();
        getCompanyInfo();
    }

    public void initView() {
        setTitles("申请企业电子签章");
        tvTips = findViewById(R.id.tv_login_code_tips);
        entpUid = getIntent().getStringExtra("id");
        tvEnter = findViewById(R.id.tv_bank_company_enter);
        tvName = findViewById(R.id.tv_bank_company_name);
        tvID = findViewById(R.id.tv_bank_company_id);
        // These intent values show until getCompanyInfo replaces them, and submitBankAuth sends
        // whatever these views show at the moment of submission.
        tvName.setText(getIntent().getStringExtra("name"));
        tvID.setText(getIntent().getStringExtra("idCard"));
        etCard = findViewById(R.id.et_bank_company_card);
        etPhone = findViewById(R.id.et_bank_company_phone);
        etCode = findViewById(R.id.et_bank_company_code);
        tvGetCode = findViewById(R.id.tv_bank_company_code);
        tvGetCode.setOnClickListener(this);
        findViewById(R.id.btn_bank_company_submit).setOnClickListener(this);
    }

    /**
     * 获取公司详情
     */
    private void getCompanyInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("ENTPUID", entpUid);
        AsynHttpRequest.httpPost(false, this, "https://api.service.example:65401/api",
                "/user/companyDetail", map, CompanyInfoResponse.class,
                new JsonHttpRepSuccessListener<CompanyInfoResponse>() {
                    @Override
                    public void onRequestSuccess(CompanyInfoResponse companyInfoResponse, String message) {
                        // If filling throws part way through, the exception is only printed: views
                        // set before the failure keep the server text and the rest keep the intent
                        // values.
                        try {
                            cName = companyInfoResponse.entpName;
                            tvEnter.setText(cName);
                            tvName.setText(companyInfoResponse.legalName);
                            tvID.setText(companyInfoResponse.legalCertNo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String message) {
                        Utils.showToast(BankCompanyActivity.this, message);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(BankCompanyActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * 获取验证码
     */
    private void getCode() {
        String phone = etPhone.getText().toString().trim();
        if (Utils.isEmpty(phone)) {
            Utils.showToast(this, etPhone.getHint().toString());
            return;
        }
        // Only the length is checked, so any trimmed input of exactly 11 characters passes, for
        // example an 11-digit mobile number.
        if (phone.length() != 11) {
            Utils.showToast(this, "请输入有效的手机号码");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("PHONE", phone);
        AsynHttpRequest.httpPost(true, this, "https://api.service.example:65401/api",
                "/user/sendVerifyCode", map, GetCodeResponse.class,
                new JsonHttpRepSuccessListener<GetCodeResponse>() {
                    @Override
                    public void onRequestSuccess(GetCodeResponse codeResponse, String message) {
                        try {
                            Utils.showToast(BankCompanyActivity.this, "短信验证码已发送");
                            serialNo = codeResponse.serialNo;
                            tvTips.setVisibility(View.VISIBLE);
                            tvTips.setText("请输入序列号为" + serialNo + "的手机验证码");
                            // The countdown starts only after the server confirms sending, so a
                            // failed request leaves the button enabled for a retry.
                            timerCount();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String message) {
                        Utils.showToast(BankCompanyActivity.this, message);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(BankCompanyActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * 验证码倒计时60秒
     */
    private void timerCount() {
        // Resets sec so that every new countdown starts from 60.
        if (sec != 60) {
            sec = 60;
        }
        // A disabled view takes no clicks, so a second timer cannot be started while this
        // countdown runs.
        tvGetCode.setEnabled(false);
        tvGetCode.setText(sec + "s后重新获取");
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer ticks arrive off the main thread, so the counter change and the view
                // update are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sec--;
                        // Ticks show 59 down to 0. The tick that takes sec to -1, about 61 seconds
                        // after the start, restores the button and resets sec to 60.
                        if (sec < 0) {
                            sec = 60;
                            tvGetCode.setEnabled(true);
                            tvGetCode.setText("获取验证码");
                            timer.cancel();
                            // Inside this Runnable, cancel() resolves to the enclosing TimerTask's
                            // method, so this task is stopped as well as the timer.
                            cancel();
                        } else {
                            tvGetCode.setText(sec + "s后重新获取");
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * 提交法人银行卡四要素
     */
    private void submitBankAuth() {
        String card = etCard.getText().toString().trim();
        if (Utils.isEmpty(card)) {
            Utils.showToast(this, etCard.getHint().toString());
            return;
        }
        // Card numbers shorter than 10 characters are rejected, and longer ones have no upper
        // limit here.
        if (card.length() < 10) {
            Utils.showToast(this, "请输入有效的银行卡号");
            return;
        }
        String phone = etPhone.getText().toString().trim();
        if (Utils.isEmpty(phone)) {
            Utils.showToast(this, etPhone.getHint().toString());
            return;
        }
        if (phone.length() != 11) {
            Utils.showToast(this, "请输入有效的手机号码");
            return;
        }
        String code = etCode.getText().toString().trim();
        if (Utils.isEmpty(code)) {
            Utils.showToast(this, etCode.getHint().toString());
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("ENTPUID", entpUid);//企业标识
        map.put("LEGALNAME", tvName.getText().toString());//法定代表人名字
        map.put("LEGALIDCARDNO", tvID.getText().toString()); //法人身份证号
        map.put("LEGALBANKCARDNO", card); //法定代表人银行卡号
        map.put("LEGALRESERVEDMOBILE", phone); //法定代表人预留手机号
        map.put("CODE", code); //验证码
        // Pairs the entered code with the serial number from the most recent successful getCode
        // call.
        map.put("SERIANO", serialNo);//开通短信的序列号
        map.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(true, this, "https://api.service.example:65401/api",
                "/user/launchLegalBankAuth", map, Object.class,
                new JsonHttpRepSuccessListener<Object>() {
                    @Override
                    public void onRequestSuccess(Object response, String message) {
                        try {
                            // With isBack set, the caller receives RESULT_OK directly; otherwise
                            // verification continues in CheckBankCardActivity under request code
                            // 0, which onActivityResult handles.
                            if (getIntent().getBooleanExtra("isBack", false)) {
                                Utils.showToast(BankCompanyActivity.this, message);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                mSwipeBackHelper.forward(new Intent(BankCompanyActivity.this, CheckBankCardActivity.class)
                                        .putExtra("id", entpUid)
                                        .putExtra("name", cName), 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String message) {
                        // A rejected submission clears the code so the user has to enter a new
                        // one, and the server message is shown in a dialog whose single button
                        // only closes it.
                        etCode.setText("");
                        showApplyDialog(message);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(BankCompanyActivity.this, "网络开小差啦");
                    }
                });
    }

    private void showApplyDialog(String content) {
        final ApplyDialog applyDialog = new ApplyDialog(this, content, "确定");
        applyDialog.setOnApplySubmitListener(new ApplyDialog.OnApplySubmitListener() {
            @Override
            public void onApply() {
                applyDialog.dismiss();
            }
        });
        applyDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the CheckBankCardActivity launch. Its success closes this page too and
        // passes RESULT_OK on, so the chain of pages unwinds back to whoever opened this one.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first, then this page dispatches its own two ids.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_bank_company_code:
                getCode();
                break;
            case R.id.btn_bank_company_submit:
                submitBankAuth();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 页面关闭时停止倒计时
        if (timer != null) {
            timer.cancel();
        }
    }
}
