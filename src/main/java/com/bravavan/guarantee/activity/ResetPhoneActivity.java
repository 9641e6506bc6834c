/*
 * Changes the account's login phone number. The user types the new number, requests an SMS code
 * for it, and submits the code together with the authSeqNo extra from the launching intent and the
 * stored session token. getCode and setNewPhone both require an 11-character number. Only a
 * successful send stores serialNo and starts a 60-second resend countdown. A successful change
 * stops push, clears caches and preferences, opens the main screen and calls App.exit.
 */
package com.bravavan.guarantee.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.Const;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.GetCodeResponse;
import com.bravavan.guarantee.tools.ACache;
import com.bravavan.guarantee.tools.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ResetPhoneActivity extends BaseActivity {

    private EditText etPhone;
    private EditText etCode;
    private TextView tvTips;
    private TextView tvGetCode;
    /**
     * Serial number from the latest successful send, sent as CODESERIANO; it is null until a send
     * succeeds.
     */
    private String serialNo;

    /**
     * Seconds left in the resend countdown; it only changes on the UI thread inside timerCount.
     */
    private int sec = 60;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_reset_phone);
        // No code is sent when the screen opens, because the target number is typed here.
        initView();
    }

    public void initView() {
        setTitles("修改手机号");
        tvTips = findViewById(R.id.tv_login_code_tips);
        etPhone = findViewById(R.id.et_reset_phone_new);
        etCode = findViewById(R.id.et_reset_phone_code);
        tvGetCode = findViewById(R.id.tv_reset_phone_get);
        tvGetCode.setOnClickListener(this);
        findViewById(R.id.btn_reset_phone_submit).setOnClickListener(this);
    }

    private void getCode() {
        String phone = etPhone.getText().toString().trim();
        if (Utils.isEmpty(phone)) {
            Utils.showToast(this, "请输入新手机号码");
            return;
        }
        // After trimming, the number must be non-empty and exactly 11 characters long; its
        // contents are left to the server.
        if (phone.length() != 11) {
            Utils.showToast(this, "请输入有效的手机号码");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("PHONE", phone);
        AsynHttpRequest.httpPost(true,
                ResetPhoneActivity.this,
                "https://api.service.example:65401/api",
                "/user/sendVerifyCode",
                params,
                GetCodeResponse.class,
                new JsonHttpRepSuccessListener<GetCodeResponse>() {
                    @Override
                    public void onRequestSuccess(GetCodeResponse entry, String message) {
                        try {
                            Utils.showToast(ResetPhoneActivity.this, "短信验证码已发送");
                            // A new send replaces the old serial number, so the typed code must
                            // come from the newest message.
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
                        Utils.showToast(ResetPhoneActivity.this, msg);
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode,
                                        byte[] errorResponse,
                                        Map<String, String> headers) {
                        Utils.showToast(ResetPhoneActivity.this, "网络开小差啦");
                    }
                });
    }

    private void setNewPhone() {
        // The number is checked again because it may have been edited after the code was sent; the
        // code itself is only checked for being non-empty.
        String phone = etPhone.getText().toString().trim();
        if (Utils.isEmpty(phone)) {
            Utils.showToast(this, "请输入新手机号码");
            return;
        }
        if (phone.length() != 11) {
            Utils.showToast(this, "请输入有效的手机号码");
            return;
        }
        String code = etCode.getText().toString().trim();
        if (Utils.isEmpty(code)) {
            Utils.showToast(this, "请输入验证码");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // TOKEN identifies the current session, which the success branch below clears.
        params.put("TOKEN", preferences.getToken());
        params.put("NEWPHONE", phone);
        // SERIANO comes from the authSeqNo extra of the launching intent, not from anything on
        // this screen.
        params.put("SERIANO", getIntent().getStringExtra("authSeqNo"));
        params.put("CODE", code);
        params.put("CODESERIANO", serialNo);
        AsynHttpRequest.httpPost(true,
                ResetPhoneActivity.this,
                "https://api.service.example:65401/api",
                "/user/modLoginMobile",
                params,
                Object.class,
                new JsonHttpRepSuccessListener<Object>() {
                    @Override
                    public void onRequestSuccess(Object entry, String msg) {
                        try {
                            Utils.showToast(ResetPhoneActivity.this, msg);
                            // the phone changed: drop the session and go back to the main screen
                            JPushInterface.stopPush(ResetPhoneActivity.this);
                            ACache.get(ResetPhoneActivity.this).clear();
                            preferences.clear();
                            // Const.lastIndex goes back to 0 along with the rest of the cleared
                            // state.
                            Const.lastIndex = 0;
                            mSwipeBackHelper.forward(MainActivity.class);
                            App.getInstance().exit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        Utils.showToast(ResetPhoneActivity.this, msg);
                        // Only the code field is cleared on rejection; the new number stays for
                        // another try.
                        etCode.setText("");
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode,
                                        byte[] errorResponse,
                                        Map<String, String> headers) {
                        Utils.showToast(ResetPhoneActivity.this, "网络开小差啦");
                    }
                });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_reset_phone_get:
                getCode();
                break;
            case R.id.btn_reset_phone_submit:
                setNewPhone();
                break;
        }
    }

    /**
     * Same countdown as password recovery: 60s is shown at once and one tick per second is posted
     * to the UI thread. On the tick that takes sec below 0, the link is re-enabled and the timer
     * stops.
     */
    private void timerCount() {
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
                            // Here cancel() refers to the enclosing TimerTask.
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
            // timer stays null until a send succeeds, so it is checked first.
            timer.cancel();
        }
    }
}
