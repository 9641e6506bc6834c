/*
 * Logs in an already registered phone number with its password, or hands off to code login or
 * password reset. The phone arrives as an Intent extra and is shown masked. loginWithPwd sends
 * TYPE 0 with PSW to the login endpoint, stores the token and the last-login time, and binds the
 * device's push registration id using that token. It then finishes with RESULT_OK, either at once
 * or after the one-button notice dialog is dismissed. The code-login page is opened with request
 * code 0, so onActivityResult can close this page when that page succeeds and carry RESULT_OK back
 * to LoginActivity.
 */
package com.bravavan.guarantee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.LoginResponse;
import com.bravavan.guarantee.tools.EquipmentUtil;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.ConfirmOneBtnDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录页面
 */
public class LoginPwdActivity extends BaseActivity {

    /**
     * Set only from the Intent and never edited on this page.
     */
    private String phoneStr;
    private EditText etPwd;
    private ConfirmOneBtnDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_login_pwd);
        initView();
    }

    /**
     * 实例化控件
     * 设置值
     */
    public void initView() {
        setTitles("登录");
        phoneStr = getIntent().getStringExtra("phone");
        TextView tvTip = findViewById(R.id.tv_login_pwd_tip);
        tvTip.setText("您好");
        TextView tvPhoneTip = findViewById(R.id.tv_login_pwd_phone_tip);
        // Masks characters 3 to 6, so 12345678901 is shown as 123****8901.
        StringBuilder builder = new StringBuilder(phoneStr);
        builder.replace(3, 7, "****");
        tvPhoneTip.setText("请输入用户" + builder.toString() + "的密码");

        etPwd = findViewById(R.id.et_login_pwd_input);

        findViewById(R.id.tv_login_pwd_code).setOnClickListener(this);
        findViewById(R.id.btn_login_pwd_submit).setOnClickListener(this);
        findViewById(R.id.tv_login_pwd_forget).setOnClickListener(this);
    }

    /**
     * The dialog is built once, so a later call shows the first tip again. Dismissing it finishes
     * with RESULT_OK whether or not the user confirmed.
     */
    private void showConfirmDialog(String tip) {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmOneBtnDialog(LoginPwdActivity.this, tip);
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
     * 登录
     * */
    private void loginWithPwd() {
        // Trimmed, so leading and trailing spaces are not sent as part of the password, and an
        // entry of only spaces counts as empty.
        final String pwd = etPwd.getText().toString().trim();
        if (Utils.isEmpty(pwd)) {
            Utils.showToast(this, "请输入密码");
            return;
        }
        Map<String, String> map = new HashMap<>();
        // TYPE 0 marks password login, while the code page sends TYPE 1 with CODE and SERIANO to
        // the same endpoint.
        map.put("TYPE", "0");
        map.put("PHONE", phoneStr);
        map.put("PSW", pwd);
        AsynHttpRequest.httpPost(true, this, "https://api.app.example:65401/api", "/user/login", map, LoginResponse.class,
                new JsonHttpRepSuccessListener<LoginResponse>() {
                    @Override
                    public void onRequestSuccess(LoginResponse response, String sMessage) {
                        try {
                            Utils.showToast(LoginPwdActivity.this, sMessage);
                            // Stored first, because bindDevice reads the token back from
                            // preferences.
                            preferences.setToken(response.token);
                            // 向服务端绑定设备信息及极光推送返回的registrationId
                            String registrationId = JPushInterface.getRegistrationID(LoginPwdActivity.this);
                            bindDevice(registrationId);

                            // Written after bindDevice is called, which is fine because bindDevice
                            // does not read the login time.
                            preferences.setLoginTime(response.lastLogin);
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
                        // Unlike the code page, a failure leaves the typed password in the field.
                        Utils.showToast(LoginPwdActivity.this, sMsg);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse,
                                        Map<String, String> headers) {
                        Utils.showToast(LoginPwdActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * Its listeners are empty, so the result never reaches the user, and an empty registration id
     * skips binding entirely.
     */
    private void bindDevice(String registrationId) {
        if (Utils.isEmpty(registrationId)) {
            return;
        }
        // Sent as an empty DEVNAME when the device lookup throws.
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
        // Only the code-login page is forwarded with request code 0, so its RESULT_OK closes this
        // page too and passes success up.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Bundle bundle = null;
        switch (v.getId()) {
            case R.id.tv_login_pwd_code:
                bundle = new Bundle();
                bundle.putString("phone", phoneStr);
                bundle.putBoolean("isRegister", false);
                // isRegister false keeps the code page in login mode, because this number is
                // already known to be registered.
                mSwipeBackHelper.forward(new Intent(LoginPwdActivity.this, LoginCodeActivity.class).putExtras(bundle), 0);
                break;
            case R.id.btn_login_pwd_submit:
                loginWithPwd();
                break;
            case R.id.tv_login_pwd_forget:
                // 找回密码后回到本页用新密码登录，不带请求码，找回页的 RESULT_OK 不会关闭登录页
                mSwipeBackHelper.forward(new Intent(this, ResetActivity.class).putExtra("isResetPwd", true));
                break;
        }
    }
}
