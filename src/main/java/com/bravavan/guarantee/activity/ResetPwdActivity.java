/*
 * Collects a new password twice and submits it in one of two modes, chosen by the isRegister
 * extra, which defaults to false. In recovery mode reset() sends the uid, body, code and number
 * extras written by ResetCodeActivity. In register mode set() sends the session token and the
 * realCode extra instead. Both post only after the same three checks and finish with RESULT_OK on
 * success, which lets the caller close as well.
 */
package com.bravavan.guarantee.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.tools.Utils;

import java.util.HashMap;
import java.util.Map;

public class ResetPwdActivity extends BaseActivity {

    private EditText etInput;
    private EditText etAgain;

    /**
     * Read once in initView; it sets the title and decides which request onClick sends.
     */
    private boolean isRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_reset_pwd);
        initView();
    }

    public void initView() {
        isRegister = getIntent().getBooleanExtra("isRegister", false);
        setTitles(isRegister ? "注册" : "找回密码");
        etInput = findViewById(R.id.et_reset_pwd_input);
        etAgain = findViewById(R.id.et_reset_pwd_again);
        findViewById(R.id.btn_reset_pwd_submit).setOnClickListener(this);
    }

    /**
     * Both fields are trimmed before they are compared, so "abc" and " abc " count as equal, and
     * the trimmed value is the one sent.
     */
    private void reset() {
        String input = etInput.getText().toString().trim();
        if (Utils.isEmpty(input)) {
            Utils.showToast(this, "请输入密码");
            return;
        }
        String again = etAgain.getText().toString().trim();
        if (Utils.isEmpty(again)) {
            Utils.showToast(this, "请再次输入密码");
            return;
        }
        if (!input.equals(again)) {
            Utils.showToast(this, "两次输入的密码不一致");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // getStringExtra yields null for any of these four extras that the launcher did not set.
        params.put("UID", getIntent().getStringExtra("uid"));
        params.put("PSW", input);
        // SERIANO is the liveness serial number ResetCodeActivity put under "body"; CODESERIANO
        // below is the SMS serial it put under "number".
        params.put("SERIANO", getIntent().getStringExtra("body"));
        params.put("CODE", getIntent().getStringExtra("code"));
        params.put("CODESERIANO", getIntent().getStringExtra("number"));
        AsynHttpRequest.httpPost(true,
                ResetPwdActivity.this,
                "https://api.service.example:65401/api",
                "/user/resetLoginPwd",
                params,
                Object.class,
                new JsonHttpRepSuccessListener<Object>() {
                    @Override
                    public void onRequestSuccess(Object entry, String msg) {
                        try {
                            Utils.showToast(ResetPwdActivity.this, msg);
                            // ResetCodeActivity.onActivityResult waits for RESULT_OK before
                            // finishing itself.
                            setResult(RESULT_OK);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        Utils.showToast(ResetPwdActivity.this, msg);
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode,
                                        byte[] errorResponse,
                                        Map<String, String> headers) {
                        Utils.showToast(ResetPwdActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * Same validation as reset, but a different request: the token replaces UID, and no SMS code
     * is sent.
     */
    private void set() {
        String input = etInput.getText().toString().trim();
        if (Utils.isEmpty(input)) {
            Utils.showToast(this, "请输入密码");
            return;
        }
        String again = etAgain.getText().toString().trim();
        if (Utils.isEmpty(again)) {
            Utils.showToast(this, "请再次输入密码");
            return;
        }
        if (!input.equals(again)) {
            Utils.showToast(this, "两次输入的密码不一致");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("PSW", input);
        params.put("TOKEN", preferences.getToken());
        // This screen never writes realCode, so the screen that opens it in register mode must
        // supply it.
        params.put("SERIANO", getIntent().getStringExtra("realCode"));
        AsynHttpRequest.httpPost(true,
                ResetPwdActivity.this,
                "https://api.service.example:65401/api",
                "/user/setLoginPwd",
                params,
                Object.class,
                new JsonHttpRepSuccessListener<Object>() {
                    @Override
                    public void onRequestSuccess(Object entry, String msg) {
                        try {
                            Utils.showToast(ResetPwdActivity.this, msg);
                            setResult(RESULT_OK);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        // On failure a toast is shown and the screen stays open for another try.
                        Utils.showToast(ResetPwdActivity.this, msg);
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode,
                                        byte[] errorResponse,
                                        Map<String, String> headers) {
                        Utils.showToast(ResetPwdActivity.this, "网络开小差啦");
                    }
                });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_reset_pwd_submit:
                // ResetCodeActivity always passes false, so on that path this branch calls
                // reset().
                if (isRegister) {
                    set();
                } else {
                    reset();
                }
                break;
        }
    }
}
