/*
 * Identity check screen for two flows, chosen by the "isResetPwd" extra: password recovery or
 * phone-number change. Both first validate the name and ID number locally and post them to
 * identityCheck. For recovery, the mobile and uId returned are forwarded to ResetCodeActivity. For
 * a phone change, the screen launches bio authentication on the backend and runs the RPVerify
 * native flow with the returned verifyToken. On a pass it queries the result and forwards the
 * authSeqNo to ResetPhoneActivity. Any forwarded screen returning RESULT_OK under request code 0
 * makes this one finish with RESULT_OK.
 */
package com.bravavan.guarantee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alibaba.security.realidentity.RPEventListener;
import com.alibaba.security.realidentity.RPResult;
import com.alibaba.security.realidentity.RPVerify;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.CheckNameIdResponse;
import com.bravavan.guarantee.response.RequestBodyCheckResponse;
import com.bravavan.guarantee.tools.Utils;

import java.util.HashMap;
import java.util.Map;

public class ResetActivity extends BaseActivity {
    /**
     * Read once from the intent. It picks the title and which branch a successful identityCheck
     * takes.
     */
    private boolean isResetPwd = false;
    /**
     * Set to true when verification starts, so a second tap that passes identityCheck only shows a
     * wait message. It is cleared when verification fails or is cancelled, when a request fails,
     * or when the final query succeeds.
     */
    private boolean isRealChecking = false;
    private EditText etId, etName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_reset);
        initView();
    }

    public void initView() {
        isResetPwd = getIntent().getBooleanExtra("isResetPwd", false);
        setTitles(isResetPwd ? "找回密码" : "修改手机号");
        etName = findViewById(R.id.et_reset_name);
        etId = findViewById(R.id.et_reset_id);
        findViewById(R.id.btn_reset_next).setOnClickListener(this);
    }

    /**
     * Checks in order: name present, ID present, ID length. The first failing check shows its
     * toast and returns before any request is made. Both values are trimmed first, so input that
     * is all spaces counts as empty.
     */
    private void checkNameId() {
        String name = etName.getText().toString().trim();
        if (Utils.isEmpty(name)) {
            Utils.showToast(this, "请输入姓名");
            return;
        }
        String id = etId.getText().toString().trim();
        if (Utils.isEmpty(id)) {
            Utils.showToast(this, "请输入身份证号码");
            return;
        }
        // Only the length is checked, not the characters. For example, 18 letters pass, while a
        // 17-character number is rejected.
        if (id.length() != 18 && id.length() != 15) {
            Utils.showToast(this, "请输入有效的身份证号码");
            return;
        }
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("NAME", name);
        stringMap.put("CERTNO", id);
        AsynHttpRequest.httpPost(true, this, "https://api.guarantee.example:65401/api", "/user/identityCheck", stringMap, CheckNameIdResponse.class, new JsonHttpRepSuccessListener<CheckNameIdResponse>() {
            @Override
            public void onRequestSuccess(CheckNameIdResponse response, String message) {
                try {
                    // Recovery goes straight on using the account data returned by identityCheck.
                    // A phone change needs the bio verification below before it can continue.
                    if (isResetPwd) {
                        Utils.showToast(ResetActivity.this, message);
                        Bundle bundle = new Bundle();
                        bundle.putString("phone", response.mobile);
                        bundle.putString("uid", response.uId);
                        mSwipeBackHelper.forward(new Intent(ResetActivity.this, ResetCodeActivity.class).putExtras(bundle), 0);
                    } else {
                        if (!isRealChecking) {
                            requestBodyCheckReal();
                        } else {
                            Utils.showToast(ResetActivity.this, "实人认证正在进行，请稍候");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String err_msg) {
                Utils.showToast(ResetActivity.this, err_msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(ResetActivity.this, "网络开小差啦");
            }
        });
    }

    private void requestBodyCheckReal() {
        // The flag is set before the request is sent, so no second chain can start while this one
        // is in flight.
        isRealChecking = true;
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("TOKEN", preferences.getToken());
        stringMap.put("TYPE", "1");
        AsynHttpRequest.httpPost(false, this, "https://api.guarantee.example:65401/api", "/user/launchPersonBioAuth", stringMap, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(RequestBodyCheckResponse response, String message) {
                try {
                    // Starts the SDK's verification with the backend-issued verifyToken; the
                    // outcome arrives in onFinish. The flag stays true until one of the handled
                    // outcomes below, or the later query, clears it.
                    RPVerify.startByNative(ResetActivity.this, response.verifyToken, new RPEventListener() {
                        @Override
                        public void onFinish(RPResult auditResult, String code, String msg) {
                            if (auditResult == RPResult.AUDIT_PASS) {
                                // On a pass, the flag stays set while findBodyCheckReal confirms
                                // the result with the backend, and that method clears it.
                                findBodyCheckReal(response.authSeqNo);
                            } else if (auditResult == RPResult.AUDIT_FAIL) {
                                Utils.loge("---" + auditResult.code + "---" + auditResult.message);
                                Utils.showToast(ResetActivity.this, "实人认证不通过");
                                isRealChecking = false;
                            } else if (auditResult == RPResult.AUDIT_NOT) {
                                Utils.loge("===" + auditResult.code + "===" + auditResult.message);
                                Utils.showToast(ResetActivity.this, "未认证或实人认证已取消");
                                isRealChecking = false;
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    isRealChecking = false;
                }
            }

            @Override
            public void onRequestFail(String code, String err_msg) {
                isRealChecking = false;
                Utils.showToast(ResetActivity.this, err_msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;
                Utils.showToast(ResetActivity.this, "网络开小差啦");
            }
        });
    }

    /**
     * Confirms the TYPE 1 result for authSeqNo. The response body is not examined; a successful
     * reply clears the flag and forwards the launch's authSeqNo to ResetPhoneActivity with request
     * code 0.
     */
    private void findBodyCheckReal(String authSeqNo) {
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("TOKEN", preferences.getToken());
        stringMap.put("SERIANO", authSeqNo);
        stringMap.put("TYPE", "1");
        AsynHttpRequest.httpPost(false, this, "https://api.guarantee.example:65401/api", "/user/queryPersonBioAuthResult", stringMap, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(RequestBodyCheckResponse response, String message) {
                try {
                    isRealChecking = false;
                    mSwipeBackHelper.forward(new Intent(ResetActivity.this, ResetPhoneActivity.class).putExtra("authSeqNo", authSeqNo), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String err_msg) {
                isRealChecking = false;
                Utils.showToast(ResetActivity.this, err_msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;
                Utils.showToast(ResetActivity.this, "网络开小差啦");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 covers both forwards, to ResetCodeActivity and to ResetPhoneActivity. Either one
        // finishing with RESULT_OK closes this screen with the same result.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_reset_next:
                checkNameId();
                break;
        }
    }
}
