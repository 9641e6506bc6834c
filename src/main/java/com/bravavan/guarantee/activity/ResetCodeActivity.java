/*
 * Runs the phone step of password recovery. It sends an SMS code to the phone passed in the
 * launching intent, runs a liveness check, and on success opens ResetPwdActivity with the values
 * the reset request needs. onCreate requests the code at once, and getCode stores the returned
 * serial number and starts a 60-second countdown that disables the resend link. Tapping next reads
 * the typed code, asks the server for a verify token, hands it to RPVerify, and on AUDIT_PASS
 * queries the result with the returned authSeqNo before moving on. When the password screen
 * reports RESULT_OK for request code 0, this screen finishes with RESULT_OK too.
 */
package com.bravavan.guarantee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.security.realidentity.RPEventListener;
import com.alibaba.security.realidentity.RPResult;
import com.alibaba.security.realidentity.RPVerify;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.GetCodeResponse;
import com.bravavan.guarantee.response.RequestBodyCheckResponse;
import com.bravavan.guarantee.tools.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ResetCodeActivity extends BaseActivity {

    /**
     * Phone number from the "phone" extra; it is masked for the prompt and sent as PHONE with
     * every code request.
     */
    private String phoneStr;
    /**
     * Serial number returned with the latest SMS code. It stays null until a send succeeds, and
     * requestBodyCheckReal checks it before starting the liveness flow.
     */
    private String serialNo;
    /**
     * From the "uid" extra; it is sent as UID to both bio-auth calls and forwarded to the password
     * screen.
     */
    private String uidStr;

    private TextView tvTips;
    private EditText etCode;
    /**
     * Captured when next is tapped, so the value forwarded later is the one typed then, even if
     * the field changes while the liveness check runs.
     */
    private String codeStr;

    private TextView tvGetCode;
    /**
     * True from the start of the bio-auth request until that chain fails, is rejected or the
     * result query answers. onClick refuses new attempts while it is set.
     */
    private boolean isRealChecking = false;

    /**
     * Seconds left in the resend countdown; it only changes inside the runnable that timerCount
     * posts to the UI thread.
     */
    private int sec = 60;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_reset_code);
        initView();
        // Sends the first message without a tap as soon as the screen opens.
        getCode();
    }

    public void initView() {
        setTitles("找回密码");
        tvTips = findViewById(R.id.tv_login_code_tips);
        phoneStr = getIntent().getStringExtra("phone");
        uidStr = getIntent().getStringExtra("uid");
        TextView tvPhone = findViewById(R.id.tv_reset_code_tip);
        // mask the middle four digits of the phone number
        StringBuilder phone = new StringBuilder(phoneStr);
        // Characters at indices 3 to 6 become stars, so a made-up 12345678901 shows as
        // 123****8901. This needs a non-null phone of at least 3 characters; the end index is
        // clamped, so a shorter tail only gets the four stars appended.
        phone.replace(3, 7, "****");
        tvPhone.setText("已将短信发送至手机号" + phone.toString());
        etCode = findViewById(R.id.et_reset_code_input);
        tvGetCode = findViewById(R.id.tv_reset_code_get);
        tvGetCode.setOnClickListener(this);
        findViewById(R.id.btn_reset_code_next).setOnClickListener(this);
    }

    /**
     * Posts the phone to sendVerifyCode. Only the success callback stores serialNo and starts the
     * countdown, so after a failed send the link stays enabled for another try.
     */
    private void getCode() {
        Map<String, String> params = new HashMap<>();
        params.put("PHONE", phoneStr);
        AsynHttpRequest.httpPost(true,
                ResetCodeActivity.this,
                "https://api.service.example:65401/api",
                "/user/sendVerifyCode",
                params,
                GetCodeResponse.class,
                new JsonHttpRepSuccessListener<GetCodeResponse>() {
                    @Override
                    public void onRequestSuccess(GetCodeResponse entry, String message) {
                        try {
                            Utils.showToast(ResetCodeActivity.this, "短信验证码已发送");
                            // Replaces any earlier serial number, so the one shown and later
                            // forwarded belongs to the most recent message.
                            serialNo = entry.serialNo;
                            tvTips.setVisibility(View.VISIBLE);
                            tvTips.setText("请输入序列号为" + serialNo + "的手机验证码");
                            timerCount();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        Utils.showToast(ResetCodeActivity.this, msg);
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode,
                                        byte[] errorResponse,
                                        Map<String, String> headers) {
                        Utils.showToast(ResetCodeActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * Validates input, then starts the first step of the liveness flow. The SMS code is not sent
     * here: it is kept in codeStr and reaches the server only when ResetPwdActivity submits it.
     */
    private void requestBodyCheckReal() {
        codeStr = etCode.getText().toString().trim();
        if (Utils.isEmpty(codeStr)) {
            Utils.showToast(this, "请输入验证码");
            return;
        }
        if (Utils.isEmpty(serialNo)) {
            Utils.showToast(this, "请先获取验证码");
            return;
        }
        // Set before the request goes out, so a second tap during the network wait is also
        // refused.
        isRealChecking = true;
        Map<String, String> params = new HashMap<>();
        params.put("UID", uidStr);
        params.put("TYPE", "0");
        AsynHttpRequest.httpPost(false,
                ResetCodeActivity.this,
                "https://api.service.example:65401/api",
                "/user/launchPersonBioAuth",
                params,
                RequestBodyCheckResponse.class,
                new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
                    @Override
                    public void onRequestSuccess(final RequestBodyCheckResponse response, String message) {
                        try {
                            // Hands the server-issued verifyToken to RPVerify; onFinish reports
                            // the outcome, and three RPResult values are handled below.
                            RPVerify.startByNative(
                                    ResetCodeActivity.this,
                                    response.verifyToken,
                                    new RPEventListener() {
                                        @Override
                                        public void onFinish(RPResult auditResult, String code, String msg) {
                                            if (auditResult == RPResult.AUDIT_PASS) {
                                                // isRealChecking stays true on this branch;
                                                // findBodyCheckReal lowers it when its own request
                                                // answers.
                                                findBodyCheckReal(response.authSeqNo);
                                            } else if (auditResult == RPResult.AUDIT_FAIL) {
                                                Utils.loge("---"+ auditResult.code + "---" + auditResult.message);
                                                Utils.showToast(ResetCodeActivity.this, "实人认证不通过");
                                                isRealChecking = false;
                                            } else if (auditResult == RPResult.AUDIT_NOT) {
                                                Utils.loge("===" + auditResult.code + "===" + auditResult.message);
                                                Utils.showToast(ResetCodeActivity.this, "未认证或实人认证已取消");
                                                isRealChecking = false;
                                            }
                                        }
                                    });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // An exception from the SDK launch ends the attempt, so the flag is
                            // lowered to allow a retry.
                            isRealChecking = false;
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        isRealChecking = false;
                        Utils.showToast(ResetCodeActivity.this, msg);
                        // A server rejection clears the code field, so the user must retype the
                        // code.
                        etCode.setText("");
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode,
                                        byte[] errorResponse,
                                        Map<String, String> headers) {
                        isRealChecking = false;
                        Utils.showToast(ResetCodeActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * authSeqNo comes from the liveness step. It is sent as SERIANO and forwarded as "body".
     */
    private void findBodyCheckReal(final String authSeqNo) {
        // Confirms the liveness result on the server before the password screen can be opened.
        Map<String, String> params = new HashMap<>();
        params.put("UID", uidStr);
        params.put("SERIANO", authSeqNo);
        params.put("TYPE", "0");
        AsynHttpRequest.httpPost(false,
                ResetCodeActivity.this,
                "https://api.service.example:65401/api",
                "/user/queryPersonBioAuthResult",
                params,
                RequestBodyCheckResponse.class,
                new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
                    @Override
                    public void onRequestSuccess(RequestBodyCheckResponse entry, String message) {
                        try {
                            // Lowered before navigating, so coming back to this screen without a
                            // finished reset allows another attempt.
                            isRealChecking = false;
                            // ResetPwdActivity.reset reads these extras: code becomes CODE, number
                            // becomes CODESERIANO and uid becomes UID. isRegister false makes it
                            // choose reset over set.
                            Bundle bundle = new Bundle();
                            bundle.putString("code", codeStr);
                            bundle.putString("number", serialNo);
                            bundle.putString("body", authSeqNo);
                            bundle.putString("uid", uidStr);
                            bundle.putBoolean("isRegister", false);
                            // onActivityResult matches request code 0 to finish this screen after
                            // a successful reset.
                            mSwipeBackHelper.forward(new Intent(ResetCodeActivity.this, ResetPwdActivity.class)
                                    .putExtras(bundle), 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        isRealChecking = false;
                        Utils.showToast(ResetCodeActivity.this, msg);
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode,
                                        byte[] errorResponse,
                                        Map<String, String> headers) {
                        isRealChecking = false;
                        Utils.showToast(ResetCodeActivity.this, "网络开小差啦");
                    }
                });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ResetPwdActivity sets RESULT_OK only after resetLoginPwd succeeds. Passing it up lets
        // the screen that opened this one react as well.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_reset_code_get:
                getCode();
                break;
            case R.id.btn_reset_code_next:
                // The flag covers the whole chain of request, SDK and result query, not only one
                // network call.
                if (!isRealChecking) {
                    requestBodyCheckReal();
                } else {
                    Utils.showToast(ResetCodeActivity.this, "实人认证正在进行，请稍候");
                }
                break;
        }
    }

    /**
     * Restarts the resend countdown from 60 and disables the link. A background Timer fires every
     * 1000 ms after a first 1000 ms delay and posts each tick to the UI thread, so sec and the
     * view change only there. Trace: the link shows 60s, then 59s after one second, and 0s after
     * 60 ticks. The 61st tick makes sec -1, which resets it to 60, re-enables the link and stops
     * the timer.
     */
    private void timerCount() {
        // Resets sec in case an earlier countdown was left part way.
        if (sec != 60)
            sec = 60;
        tvGetCode.setEnabled(false);
        tvGetCode.setText(sec + "s后重新获取");
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sec--;
                        if (sec < 0) {
                            sec = 60;
                            tvGetCode.setEnabled(true);
                            tvGetCode.setText("获取验证码");
                            // timer.cancel stops the Timer thread. The bare cancel() resolves to
                            // the enclosing TimerTask, since Runnable has no such method.
                            timer.cancel();
                            cancel();
                        } else {
                            tvGetCode.setText(sec + "s后重新获取");
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 页面关闭时停止倒计时
        if (timer != null) {
            // timer is created only in timerCount, so it is still null here if no send ever
            // succeeded.
            timer.cancel();
        }
    }
}
