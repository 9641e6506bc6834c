/*
 * Sets the login password only after an identity check. A submit click validates both password
 * fields and asks for confirmation in a dialog, then chains four POST requests. checkNameId sends
 * the name and ID number from the launching Intent and stores the returned uid, then
 * requestBodyCheckReal starts RPVerify face verification with the token it gets back. On a pass,
 * findBodyCheckReal queries the result by its sequence number and set() posts the password with
 * the stored session token. The isRealChecking flag is raised when the face-verification request
 * starts and cleared by its failure callbacks or when the result query returns, blocking new
 * submits meanwhile.
 */
package com.bravavan.guarantee.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alibaba.security.realidentity.RPEventListener;
import com.alibaba.security.realidentity.RPResult;
import com.alibaba.security.realidentity.RPVerify;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.CheckNameIdResponse;
import com.bravavan.guarantee.response.RequestBodyCheckResponse;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.ConfirmDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述:设置登录密码
 */
public class SetPwdActivity extends BaseActivity {

    /**
     * etInput holds the new password and etAgain its repeat; both are read twice, once before the
     * dialog opens and again in set() at the end of the verification chain.
     */
    private EditText etInput;
    private EditText etAgain;

    /**
     * Created on the first valid submit and reused afterwards, so its cancel listener is attached
     * only once.
     */
    private ConfirmDialog confirmDialog;

    /**
     * User id returned by the identity check; requestBodyCheckReal and findBodyCheckReal both send
     * it as UID, so it must be set before either of them runs.
     */
    private String uidStr;

    /**
     * True from the start of the face-verification request until it fails, is cancelled, or its
     * result query returns; onClick refuses a new submit while it is true, so two verification
     * flows cannot overlap.
     */
    private boolean isRealChecking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_reset_pwd);
        initView();
    }

    public void initView() {
        setTitles("设置密码");

        etInput = findViewById(R.id.et_reset_pwd_input);
        etAgain = findViewById(R.id.et_reset_pwd_again);
        // The activity itself is the click listener, and onClick dispatches on the view id.
        findViewById(R.id.btn_reset_pwd_submit).setOnClickListener(this);

    }

    /**
     * 身份验证
     */
    private void checkNameId() {
        Map<String, String> params = new HashMap<>();
        // Name and ID number come from the Intent extras "name" and "ids", so the screen that
        // launches this activity must supply them.
        params.put("NAME", getIntent().getStringExtra("name"));
        params.put("CERTNO", getIntent().getStringExtra("ids"));

        AsynHttpRequest.httpPost(true, this, "https://api.service.example:65401/api", "/user/identityCheck", params, CheckNameIdResponse.class, new JsonHttpRepSuccessListener<CheckNameIdResponse>() {
            @Override
            public void onRequestSuccess(CheckNameIdResponse data, String message) {
                try {
                    // The returned uId is kept for the next two requests, and face verification
                    // starts straight away.
                    uidStr = data.uId;
                    requestBodyCheckReal();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                Utils.showToast(SetPwdActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(SetPwdActivity.this, "网络开小差啦");
            }
        });
    }

    /**
     * 请求实人认证
     */
    private void requestBodyCheckReal() {
        // Raised before the request goes out, so a second tap during the network round trip is
        // already rejected.
        isRealChecking = true;
        Map<String, String> params = new HashMap<>();
        params.put("UID", uidStr);
        params.put("TYPE", "0");

        AsynHttpRequest.httpPost(false, this, "https://api.service.example:65401/api", "/user/launchPersonBioAuth", params, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(RequestBodyCheckResponse data, String message) {
                try {
                    // RPVerify runs the native verification UI with the server-issued verifyToken
                    // and reports back through onFinish; authSeqNo from this same response
                    // identifies the attempt when the result is queried.
                    RPVerify.startByNative(SetPwdActivity.this, data.verifyToken, new RPEventListener() {

                        // Only AUDIT_PASS continues the chain; a fail or not-verified result shows
                        // a toast and clears the flag so the user can submit again.
                        @Override
                        public void onFinish(RPResult auditResult, String code, String msg) {
                            /**
                             * 请根据RPResult返回的验证结果auditResult判断
                             */
                            if (auditResult == RPResult.AUDIT_PASS) {
                                /*验证成功*/
                                findBodyCheckReal(data.authSeqNo);
                            } else if (auditResult == RPResult.AUDIT_FAIL) {
                                /*验证失败*/
                                Utils.loge("---" + auditResult.code + "---" + auditResult.message);
                                Utils.showToast(SetPwdActivity.this, "实人认证不通过");
                                isRealChecking = false;
                            } else if (auditResult == RPResult.AUDIT_NOT) {
                                /*未认证或实人认证已取消*/
                                Utils.loge("===" + auditResult.code + "===" + auditResult.message);
                                Utils.showToast(SetPwdActivity.this, "未认证或实人认证已取消");
                                isRealChecking = false;
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Clearing the flag here keeps a failed launch from locking the submit button.
                    isRealChecking = false;
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                isRealChecking = false;
                Utils.showToast(SetPwdActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;
                Utils.showToast(SetPwdActivity.this, "网络开小差啦");
            }
        });
    }

    /**
     * 查询人脸认证结果
     */
    private void findBodyCheckReal(String authNo) {
        Map<String, String> params = new HashMap<>();
        params.put("UID", uidStr);
        // The sequence number from the launch response goes out as SERIANO, together with the
        // stored uid and the same TYPE value as the launch request.
        params.put("SERIANO", authNo);
        params.put("TYPE", "0");

        AsynHttpRequest.httpPost(false, this, "https://api.service.example:65401/api", "/user/queryPersonBioAuthResult", params, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(RequestBodyCheckResponse data, String message) {
                try {
                    // The flag is cleared before set() so that a validation failure there still
                    // leaves the button usable for a retry.
                    isRealChecking = false;
                    set();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                isRealChecking = false;
                Utils.showToast(SetPwdActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;
                Utils.showToast(SetPwdActivity.this, "网络开小差啦");
            }
        });
    }


    private void set() {
        // Both fields are trimmed before checking, so " abc123 " counts as the 6-character
        // "abc123" and passes the length rule, while "abc12" has 5 characters and fails it.
        String checkPwd = etInput.getText().toString().trim();
        if (Utils.isEmpty(checkPwd)) {
            Utils.showToast(this, "请输入密码");
            return;
        }
        if (checkPwd.length() > 20 || checkPwd.length() < 6) {
            Utils.showToast(this, "请输入6~20位数字和字母的组合");
            return;
        }
        String checkAgain = etAgain.getText().toString().trim();
        if (Utils.isEmpty(checkAgain)) {
            Utils.showToast(this, "请再次输入密码");
            return;
        }
        if (checkAgain.length() > 20 || checkAgain.length() < 6) {
            Utils.showToast(this, "请输入6~20位数字和字母的组合");
            return;
        }
        // Compared after trimming, so "abc123" and "abc123 " match, but "abc123" and "abc124" stop
        // here with a mismatch toast.
        if (!checkPwd.equals(checkAgain)) {
            Utils.showToast(this, "两次输入的密码不一致");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("PSW", checkPwd);
        // The password is sent with the stored session token from preferences rather than with
        // uidStr.
        params.put("TOKEN", preferences.getToken());

        AsynHttpRequest.httpPost(true, this, "https://api.service.example:65401/api", "/user/setLoginPwd", params, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object data, String message) {
                try {
                    Utils.showToast(SetPwdActivity.this, message);
                    // RESULT_OK lets the launching activity know the password was set before this
                    // screen closes.
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                Utils.showToast(SetPwdActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(SetPwdActivity.this, "网络开小差啦");
            }
        });
    }

    /**
     * Runs the same checks as set(), so the user hears about a bad password before facing
     * verification, and only a fully valid pair reaches the dialog.
     */
    private void showConfirmDialog() {
        String checkPwd = etInput.getText().toString().trim();
        if (Utils.isEmpty(checkPwd)) {
            Utils.showToast(this, "请输入密码");
            return;
        }
        if (checkPwd.length() > 20 || checkPwd.length() < 6) {
            Utils.showToast(this, "请输入6~20位数字和字母的组合");
            return;
        }
        String checkAgain = etAgain.getText().toString().trim();
        if (Utils.isEmpty(checkAgain)) {
            Utils.showToast(this, "请再次输入密码");
            return;
        }
        if (checkAgain.length() > 20 || checkAgain.length() < 6) {
            Utils.showToast(this, "请输入6~20位数字和字母的组合");
            return;
        }
        if (!checkPwd.equals(checkAgain)) {
            Utils.showToast(this, "两次输入的密码不一致");
            return;
        }
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this, true, "设置密码需要进行面部识别身份认证，是否继续？", "取消", "确定");
            confirmDialog.setOnCancelListener(new ConfirmDialog.OnCancelListener() {
                @Override
                public void onCancelDone(boolean isCancel) {
                    // Only when the dialog reports isCancel as false does the identity check
                    // start; a cancel leaves the flag and fields untouched.
                    if (!isCancel) {
                        checkNameId();
                    }
                }
            });
        }
        confirmDialog.show();
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_reset_pwd_submit:
                // While a verification flow is running, a tap only shows a wait toast instead of
                // reopening the dialog.
                if (!isRealChecking)
                    showConfirmDialog();
                else
                    Utils.showToast(this, "实人认证正在进行，请稍候");
                break;
        }
    }
}
