/*
 * Collects a phone number, checks it on the device, asks the server whether that number is
 * registered, and then forwards to either the SMS-code page or the password page. initView
 * connects the agreement checkbox to onCheckedChanged, which keeps isRuleSelected in step with it,
 * and connects the submit button to getPhoneForward. getPhoneForward refuses to send the request
 * until the number is non-empty, exactly 11 characters long and the agreement is ticked. The next
 * pages are forwarded with request code 0, and onActivityResult closes this screen with RESULT_OK
 * when such a page reports RESULT_OK, so a finished login unwinds back past this screen.
 */
package com.bravavan.guarantee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.GetUserStatusResponse;
import com.bravavan.guarantee.tools.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 输入手机号，进行登录注册方式判断
 */
public class LoginActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private EditText etPhone;
    /**
     * Mirrors the agreement checkbox and starts false, so a submit made before the box is ticked
     * is rejected with the agreement toast.
     */
    private boolean isRuleSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_login);
        // Has to run after setContentView, because initView looks up its views in the
        // activity_login layout.
        initView();
    }

    /**
     * 实例化控件
     */
    public void initView() {
        setTitles("登录");
        etPhone = findViewById(R.id.et_login_phone);
        ((CheckBox) findViewById(R.id.cb_login_rule)).setOnCheckedChangeListener(this);
        findViewById(R.id.tv_login_rule).setOnClickListener(this);
        findViewById(R.id.tv_login_rule2).setOnClickListener(this);
        findViewById(R.id.btn_login_submit).setOnClickListener(this);
    }

    /**
     * 根据输入的手机号进行登录注册方式判断
     */
    private void getPhoneForward() {
        // Trimmed, so surrounding spaces don't count toward the length check: an 11-digit number
        // typed with a trailing space still passes.
        final String phoneStr = etPhone.getText().toString().trim();
        if (Utils.isEmpty(phoneStr)) {
            Utils.showToast(this, "请输入手机号码");
            return;
        }
        // Only the length is checked, so any 11 characters pass and the content of the number is
        // left to the server.
        if (phoneStr.length() != 11) {
            Utils.showToast(this, "请输入有效的手机号码");
            return;
        }
        // Checked last, so a missing or wrong-length number is reported before the agreement
        // reminder.
        if (!isRuleSelected) {
            Utils.showToast(this, "请阅读并同意《示例注册协议》");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("PHONE", phoneStr);
        // map supplies the POST fields, and the reply is parsed into GetUserStatusResponse for
        // onRequestSuccess. Server-side refusals arrive in onRequestFail with the server's
        // message, and transport failures arrive in onError.
        AsynHttpRequest.httpPost(true, this, "https://api.app.example:65401/api", "/user/getUserInfoByMobile", map, GetUserStatusResponse.class,
                new JsonHttpRepSuccessListener<GetUserStatusResponse>() {
                    @Override
                    public void onRequestSuccess(GetUserStatusResponse response, String sMessage) {
                        try {
                            // isreg 1 (not verified) and 2 (verified) are registered; 0 goes to
                            // the code page in register mode.
                            if (response.isreg == 1 || response.isreg == 2) {
                                // 已注册
                                if (response.userInfo != null && "0".equals(response.userInfo.auth)) {
                                    // Reached only for a registered user whose userInfo.auth is
                                    // "0". isRegister false keeps LoginCodeActivity in login mode,
                                    // so it calls /user/login rather than /user/reg.
                                    Bundle bundle1 = new Bundle();
                                    bundle1.putString("phone", phoneStr);
                                    bundle1.putBoolean("isRegister", false);
                                    mSwipeBackHelper.forward(new Intent(LoginActivity.this, LoginCodeActivity.class).putExtras(bundle1), 0);
                                } else {
                                    // Every other registered case, including a null userInfo, goes
                                    // to password login, which needs only the phone extra.
                                    mSwipeBackHelper.forward(new Intent(LoginActivity.this, LoginPwdActivity.class).putExtra("phone", phoneStr), 0);
                                }
                            } else {
                                // 未注册
                                Bundle bundle1 = new Bundle();
                                // Any isreg value other than 1 or 2 lands here with isRegister
                                // true, not only 0.
                                bundle1.putString("phone", phoneStr);
                                bundle1.putBoolean("isRegister", true);
                                mSwipeBackHelper.forward(new Intent(LoginActivity.this, LoginCodeActivity.class).putExtras(bundle1), 0);
                            }
                        } catch (Exception e) {
                            // A reply that throws while being read is only logged, and the user
                            // stays on this page with no toast.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String sErrorCode, String sMsg) {
                        Utils.showToast(LoginActivity.this, sMsg);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse,
                                        Map<String, String> headers) {
                        Utils.showToast(LoginActivity.this, "网络开小差啦");
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches both forwards in getPhoneForward. Passing RESULT_OK up lets
        // whichever screen opened login learn that it succeeded.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Filled only by the two agreement branches, and each of them opens WebActivity with an
        // empty title.
        Bundle bundle = null;
        switch (v.getId()) {
            case R.id.tv_login_rule:
                bundle = new Bundle();
                bundle.putString("title", "");
                bundle.putString("url", "https://api.app.example:65401/api/main/regAgreement");
                mSwipeBackHelper.forward(new Intent(this, WebActivity.class).putExtras(bundle));
                break;
            case R.id.tv_login_rule2:
                bundle = new Bundle();
                bundle.putString("title", "");
                bundle.putString("url", "https://api.app.example:65401/api/main/regSecurity");
                mSwipeBackHelper.forward(new Intent(this, WebActivity.class).putExtras(bundle));
                break;
            case R.id.btn_login_submit:
                getPhoneForward();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unticking clears the flag again, so consent is checked again on every submit.
        isRuleSelected = isChecked;
    }
}
