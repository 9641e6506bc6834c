/*
 * Runs SMS-code login or registration for the phone number passed in the Intent, choosing between
 * them by the isRegister extra. onCreate builds the views and immediately calls getCode. When
 * getCode succeeds it stores and displays serialNo and starts a 60-second countdown on the resend
 * link. Submitting needs both a typed code and that serialNo, and then calls register or
 * loginWithCode. Both paths save the returned token and pass it through bindDevice with the push
 * registration id, then either show the one-button notice dialog or finish with RESULT_OK. sec and
 * timer are shared by timerCount, its timer task and onDestroy, which cancels any countdown still
 * running.
 */
package com.bravavan.guarantee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.GetCodeResponse;
import com.bravavan.guarantee.response.LoginResponse;
import com.bravavan.guarantee.response.RegisterResponse;
import com.bravavan.guarantee.tools.EquipmentUtil;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.ConfirmOneBtnDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 手机验证码登录注册页面
 */
public class LoginCodeActivity extends BaseActivity {

    private TextView tvTips;
    private TextView tvGetCode;
    /**
     * Read once from the Intent. A missing extra defaults to false, which means login.
     */
    private boolean isRegister;
    private EditText etCode;
    private String phoneStr;
    /**
     * Null until the first getCode succeeds and replaced by each later success. It is sent back as
     * SERIANO together with the typed code.
     */
    private String serialNo;
    /**
     * Seconds left on the resend countdown, held at 60 while no countdown is running.
     */
    private int sec = 60;
    /**
     * Reassigned by each timerCount call, so only the latest Timer can be reached for cancelling.
     */
    private Timer timer;
    /**
     * Created on first use and then reused, so it keeps the tipMsg it was built with on the first
     * showConfirmDialog call.
     */
    private ConfirmOneBtnDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_login_code);
        initView();
        // A code is requested as soon as the page opens, so reaching this page sends an SMS
        // without any tap.
        getCode();
    }

    /**
     * 实例化控件
     * 设置值
     */
    public void initView() {
        isRegister = getIntent().getBooleanExtra("isRegister", false);
        setTitles(isRegister ? "注册" : "登录");
        phoneStr = getIntent().getStringExtra("phone");

        TextView tvTip = findViewById(R.id.tv_login_code_tip);
        tvTips = findViewById(R.id.tv_login_code_tips);
        tvTip.setText("您好");

        TextView tvPhoneTip = findViewById(R.id.tv_login_code_phone_tip);
        // Masks characters 3 to 6: 12345678901 is shown as 123****8901. LoginActivity guarantees
        // 11 characters, which fits this range.
        StringBuilder builder = new StringBuilder(phoneStr);
        builder.replace(3, 7, "****");
        tvPhoneTip.setText("请输入用户" + builder.toString() + "的验证码");

        etCode = findViewById(R.id.et_login_code_input);
        tvGetCode = findViewById(R.id.tv_login_code_get);
        tvGetCode.setOnClickListener(this);
        Button button = findViewById(R.id.btn_login_code_submit);
        button.setText(isRegister ? "注册" : "登录");
        button.setOnClickListener(this);
    }

    /*
     * 获取短信验证码
     * */
    private void getCode() {
        Map<String, String> map = new HashMap<>();
        map.put("PHONE", phoneStr);
        AsynHttpRequest.httpPost(true, this, "https://api.app.example:65401/api", "/user/sendVerifyCode", map, GetCodeResponse.class,
                new JsonHttpRepSuccessListener<GetCodeResponse>() {
                    @Override
                    public void onRequestSuccess(GetCodeResponse response, String sMessage) {
                        try {
                            Utils.showToast(LoginCodeActivity.this, "短信验证码已发送");
                            // Each new code replaces serialNo, so only the most recently sent SMS
                            // can be paired with a submitted code.
                            serialNo = response.serialNo;
                            tvTips.setVisibility(View.VISIBLE);
                            tvTips.setText("请输入序列号为" + serialNo + "的手机验证码");
                            // The countdown starts only on success, so after a failed request the
                            // resend link stays usable.
                            timerCount();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String sErrorCode, String sMsg) {
                        Utils.showToast(LoginCodeActivity.this, sMsg);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse,
                                        Map<String, String> headers) {
                        Utils.showToast(LoginCodeActivity.this, "网络开小差啦");
                    }
                });
    }

    /*
     * 登陆
     * */
    private void loginWithCode(String code) {
        Map<String, String> map = new HashMap<>();
        // TYPE 1 selects code login on /user/login. LoginPwdActivity sends TYPE 0 with PSW to the
        // same endpoint.
        map.put("TYPE", "1");
        map.put("PHONE", phoneStr);
        map.put("CODE", code);
        map.put("SERIANO", serialNo);
        AsynHttpRequest.httpPost(true, this, "https://api.app.example:65401/api", "/user/login", map, LoginResponse.class,
                new JsonHttpRepSuccessListener<LoginResponse>() {
                    @Override
                    public void onRequestSuccess(LoginResponse response, String sMessage) {
                        try {
                            Utils.showToast(LoginCodeActivity.this, sMessage);
                            // Must be stored before bindDevice, because bindDevice reads the token
                            // back from preferences for its TOKEN field.
                            preferences.setToken(response.token);
                            // 向服务端绑定设备信息及极光推送返回的registrationId
                            String registrationId = JPushInterface.getRegistrationID(LoginCodeActivity.this);
                            bindDevice(registrationId);
                            // Stores lastLogin exactly as the server sends it, whereas register
                            // stores the device's current time instead.
                            preferences.setLoginTime(response.lastLogin);
                            // When isTip is 1, finishing waits until the dialog's cancel listener
                            // fires.
                            if (response.isTip == 1) {
                                showConfirmDialog(response.tipMsg);
                            } else {
                                setResult(RESULT_OK);
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String sErrorCode, String sMsg) {
                        Utils.showToast(LoginCodeActivity.this, sMsg);
                        // Clears the wrong code for the next attempt, while serialNo is kept so a
                        // retry can use the same SMS.
                        etCode.setText("");
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse,
                                        Map<String, String> headers) {
                        Utils.showToast(LoginCodeActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * Both success paths come here when isTip is 1. The listener finishes with RESULT_OK whatever
     * isConfirm holds, so the opener always sees success.
     */
    private void showConfirmDialog(String tip) {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmOneBtnDialog(LoginCodeActivity.this, tip);
            confirmDialog.setOnCancelListener(new ConfirmOneBtnDialog.OnCancelListener() {
                @Override
                public void onCancelDone(boolean isConfirm) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
        confirmDialog.show();
    }

    /*
     * 注册
     * */
    private void register(String code) {
        // Unlike login, there is no TYPE field; phone, code and the serial number from getCode are
        // all that /user/reg receives.
        Map<String, String> map = new HashMap<>();
        map.put("PHONE", phoneStr);
        map.put("CODE", code);
        map.put("SERIANO", serialNo);
        AsynHttpRequest.httpPost(true, this, "https://api.app.example:65401/api", "/user/reg", map, RegisterResponse.class,
                new JsonHttpRepSuccessListener<RegisterResponse>() {
                    @Override
                    public void onRequestSuccess(RegisterResponse response, String sMessage) {
                        try {
                            preferences.setToken(response.token);
                            // 向服务端绑定设备信息及极光推送返回的registrationId
                            String registrationId = JPushInterface.getRegistrationID(LoginCodeActivity.this);
                            bindDevice(registrationId);
                            // The time is formatted as yyyy-MM-dd HH:mm:ss using the device clock
                            // and default time zone, because the registration reply supplies no
                            // login time here.
                            preferences.setLoginTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                            Utils.showToast(LoginCodeActivity.this, sMessage);
                            // With isTip 1 the ID-card page is not opened, and dismissing the
                            // dialog only finishes this page.
                            if (response.isTip == 1) {
                                showConfirmDialog(response.tipMsg);
                            } else {
                                // 注册后接着上传身份证
                                mSwipeBackHelper.forward(RegisterIDFrontActivity.class);
                                // Finishing right after the forward leaves the ID upload page in
                                // front, and RESULT_OK reaches LoginActivity, which then closes as
                                // well.
                                setResult(RESULT_OK);
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String sErrorCode, String sMsg) {
                        Utils.showToast(LoginCodeActivity.this, sMsg);
                        etCode.setText("");
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse,
                                        Map<String, String> headers) {
                        Utils.showToast(LoginCodeActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * Its listeners are empty, so the result never reaches the user. When the push library has not
     * produced a registration id yet, binding is simply skipped for this login.
     */
    private void bindDevice(String registrationId) {
        if (Utils.isEmpty(registrationId)) {
            return;
        }
        // Stays empty, and is sent as an empty DEVNAME, if the device lookup throws.
        String device = "";
        try {
            device = EquipmentUtil.getSystemDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("TOKEN", preferences.getToken());
        map.put("DEVMODEL", "android");
        map.put("DEVNAME", device);
        map.put("EQNUMBER", registrationId);
        AsynHttpRequest.httpPost(false, this, "https://api.app.example:65401/api", "/user/bindDevice", map, Object.class,
                new JsonHttpRepSuccessListener<Object>() {
                    @Override
                    public void onRequestSuccess(Object response, String msg) {

                    }

                    @Override
                    public void onRequestFail(String sErrorCode, String sMsg) {

                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse,
                                        Map<String, String> headers) {

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes a RESULT_OK from a request-code-0 child up to the opener and closes this page.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_login_code_get:
                // Each tap sends a new SMS request. The countdown disables this link until it runs
                // out, which allows at most one tap roughly every 61 seconds.
                getCode();
                break;
            case R.id.btn_login_code_submit:
                String code = etCode.getText().toString().trim();
                if (Utils.isEmpty(code)) {
                    Utils.showToast(this, "请输入验证码");
                    return;
                }
                // Submission is blocked until a code request has succeeded, because the server
                // needs SERIANO together with CODE.
                if (Utils.isEmpty(serialNo)) {
                    Utils.showToast(this, "请先获取验证码");
                    return;
                }
                if (isRegister) {
                    register(code);
                } else {
                    loginWithCode(code);
                }
                break;
        }
    }

    /*
     * 计时器
     * */
    private void timerCount() {
        // Restarts from 60 whatever value an earlier countdown left behind.
        if (sec != 60) {
            sec = 60;
        }
        tvGetCode.setEnabled(false);
        tvGetCode.setText(sec + "s后重新获取");
        // First tick comes one second after scheduling, then one every second.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so both the changes to sec and the
                // view updates are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        --sec;
                        // The label goes 60s, 59s … 0s. On the 61st tick sec becomes -1, the link
                        // is enabled again and sec returns to 60, ready for the next timerCount.
                        if (sec < 0) {
                            sec = 60;
                            tvGetCode.setEnabled(true);
                            tvGetCode.setText("获取验证码");
                            // Cancels both the Timer and this task, so no further ticks are
                            // queued.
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
            timer.cancel();
        }
    }
}
