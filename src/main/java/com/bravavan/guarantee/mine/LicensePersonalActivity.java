/*
 * Handles the application for a personal electronic seal. It shows the user's name, ID number and
 * phone number partly masked, sends an SMS code, and keeps a handwritten signature as a base64
 * image. Submitting runs a chain of calls: requestBodyCheckReal gets a verify token, RPVerify runs
 * the liveness check, findBodyCheckReal asks the server for the result, and licensePersonalApply
 * sends the application and closes the screen. The isRealChecking flag blocks a second submit
 * while this chain runs, and the failure callbacks clear it. getCode stores the serialNo that
 * submission needs and starts a 60-second countdown on the "get code" view.
 */
package com.bravavan.guarantee.mine;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.security.realidentity.RPEventListener;
import com.alibaba.security.realidentity.RPResult;
import com.alibaba.security.realidentity.RPVerify;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.GetCodeResponse;
import com.bravavan.guarantee.response.RequestBodyCheckResponse;
import com.bravavan.guarantee.response.UserInfoResponse;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.SignDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 个人电子签章申请
 */

public class LicensePersonalActivity extends BaseActivity {

    /**
     * The first three come from intent extras, or from the server through getUserInfo. codeStr is
     * read again from etCode each time a submit step checks its inputs.
     */
    private String nameStr, idStr, phoneStr, codeStr;
    private EditText etCode;
    private TextView tvGetCode;

    private String base64Str;//签名的图片base64
    private ImageView ivSign;
    private TextView tvSign, tvTips;

    /**
     * Serial number returned with the SMS code. It is shown to the user and sent as SERIANO, and
     * submission is refused while it is empty.
     */
    private String serialNo;

    /**
     * Set once requestBodyCheckReal passes its input checks. It is cleared by failure callbacks,
     * by a non-passing liveness result and by a successful application.
     */
    private boolean isRealChecking = false;//实人认证中
    /**
     * Countdown seconds, read and changed only on the UI thread, both by timerCount and by its
     * timer task.
     */
    private int sec = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_license_personal);
        initView();
    }

    /**
     * Can run twice: once from onCreate and again after getUserInfo has stored the missing values
     * as extras. On the second run the extras are present, so the fields are filled in.
     */
    public void initView() {
        setTitles("个人电子签章申请");

        tvTips = findViewById(R.id.tv_login_code_tips);

        tvSign = findViewById(R.id.tv_license_personal_input);
        // These signature listeners are set before the early return, so signing works even while
        // user info is still loading.
        tvSign.setOnClickListener(this);
        ivSign = findViewById(R.id.iv_license_personal_input);
        ivSign.setOnClickListener(this);

        nameStr = getIntent().getStringExtra("name");
        idStr = getIntent().getStringExtra("id");
        phoneStr = getIntent().getStringExtra("phone");
        // 从广告、推送或首页打开时没有带姓名、身份证号和手机号：查到后再显示
        if (nameStr == null || idStr == null || phoneStr == null) {
            // Returning here leaves etCode, tvGetCode and the submit button unbound until the
            // second run of initView.
            getUserInfo();
            return;
        }

        TextView nameTv = findViewById(R.id.tv_license_personal_name);
        // Masks the first character, e.g. a two-character name keeps only its last character. An
        // empty name gives "*".
        StringBuilder nameSB = new StringBuilder(nameStr);
        nameSB.replace(0, 1, "*");
        nameTv.setText(nameSB.toString());

        TextView idTv = findViewById(R.id.tv_license_personal_id);
        StringBuilder idSB = new StringBuilder(idStr);
        // Keeps the first 6 characters, then puts 8 stars over indices 6 to 13. An 18-character ID
        // keeps its last 4 characters. StringBuilder.replace throws if the ID is shorter than 6
        // characters and clamps the end index if it is shorter than 14.
        idSB.replace(6, 14, "********");
        idTv.setText(idSB.toString());

        TextView phoneTv = findViewById(R.id.tv_license_personal_phone);
        StringBuilder phoneSB = new StringBuilder(phoneStr);
        // For an 11-digit number this keeps the first three and the last four digits, for example
        // 13812345678 becomes 138****5678.
        phoneSB.replace(3, 7, "****");
        phoneTv.setText(phoneSB.toString());

        etCode = findViewById(R.id.et_license_personal_code);
        tvGetCode = findViewById(R.id.tv_license_personal_get);
        tvGetCode.setOnClickListener(this);

        findViewById(R.id.btn_license_personal_submit).setOnClickListener(this);
    }

    /**
     * 查询用户的姓名、身份证号和手机号
     */
    private void getUserInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(false, this, "https://api.lender.example:65401/api", "/user/getUserInfo", params, UserInfoResponse.class,
                new JsonHttpRepSuccessListener<UserInfoResponse>() {
                    @Override
                    public void onRequestSuccess(UserInfoResponse bean, String msg) {
                        // If any of the three values is missing, the user is treated as not yet
                        // identity-verified and the screen closes.
                        if (bean.userInfo == null || bean.userInfo.trueName == null || bean.userInfo.certNo == null
                                || bean.userInfo.mobile == null) {
                            Utils.showToast(LicensePersonalActivity.this, "请先完成实名认证");
                            finish();
                            return;
                        }
                        // Putting the values back into the intent lets the second initView run
                        // read them the same way as a normal launch.
                        getIntent().putExtra("name", bean.userInfo.trueName).putExtra("id", bean.userInfo.certNo)
                                .putExtra("phone", bean.userInfo.mobile);
                        initView();
                    }

                    @Override
                    public void onRequestFail(String errorNo, String errorMsg) {
                        // The activity stays open without its code field or submit button wired,
                        // because initView returned early.
                        Utils.showToast(LicensePersonalActivity.this, errorMsg);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(LicensePersonalActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * 发送验证码
     */
    private void getCode() {
        Map<String, String> params = new HashMap<>();
        // Uses the unmasked phone number. This can only run after the full initView run, because
        // that is where tvGetCode gets its listener.
        params.put("PHONE", phoneStr);
        AsynHttpRequest.httpPost(true, this, "https://api.lender.example:65401/api", "/user/sendVerifyCode", params, GetCodeResponse.class,
                new JsonHttpRepSuccessListener<GetCodeResponse>() {
                    @Override
                    public void onRequestSuccess(GetCodeResponse bean, String msg) {
                        try {
                            Utils.showToast(LicensePersonalActivity.this, "短信验证码已发送");
                            // Stored for the later application request. It also satisfies the
                            // serialNo check that both submit steps make.
                            serialNo = bean.serialNo;
                            tvTips.setVisibility(View.VISIBLE);
                            tvTips.setText("请输入序列号为" + serialNo + "的手机验证码");
                            // Disables tvGetCode until the countdown ends, so another code cannot
                            // be requested in the meantime.
                            timerCount();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorNo, String errorMsg) {
                        Utils.showToast(LicensePersonalActivity.this, errorMsg);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(LicensePersonalActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * 实人认证请求
     */
    private void requestBodyCheckReal() {
        // These are the same three checks licensePersonalApply makes. Running them first means the
        // liveness check never starts for a submission that would be rejected afterwards.
        if (Utils.isEmpty(base64Str)) {
            Utils.showToast(LicensePersonalActivity.this, "请签署您的真实姓名");
            return;
        }
        codeStr = etCode.getText().toString().trim();
        if (Utils.isEmpty(codeStr)) {
            Utils.showToast(LicensePersonalActivity.this, "请输入验证码");
            return;
        }
        if (Utils.isEmpty(serialNo)) {
            Utils.showToast(LicensePersonalActivity.this, "请先获取验证码");
            return;
        }

        // Set only after the checks pass, so a rejected input does not leave the submit button
        // locked.
        isRealChecking = true;

        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        // The same TYPE value is sent again when the result is queried in findBodyCheckReal.
        params.put("TYPE", "1");

        AsynHttpRequest.httpPost(false, this, "https://api.lender.example:65401/api", "/user/launchPersonBioAuth", params, RequestBodyCheckResponse.class,
                new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
                    @Override
                    public void onRequestSuccess(final RequestBodyCheckResponse response, String msg) {
                        try {
                            // The server-issued verifyToken starts the liveness flow. response is final
                            // so its authSeqNo can be used when the flow finishes.
                            RPVerify.startByNative(LicensePersonalActivity.this, response.verifyToken, new RPEventListener() {
                                @Override
                                public void onFinish(RPResult audit, String code, String msg) {
                                    // Continues only when the audit passes and the code is "1".
                                    // Every other branch clears the flag so the user can submit
                                    // again.
                                    if (audit == RPResult.AUDIT_PASS) {
                                        //认证通过，调用BODY网络验证接口，获取认证结果
                                        if (code.equals("1")) {//BODY实人认证通过
                                            // authSeqNo from the launch response identifies this
                                            // check when its result is queried.
                                            findBodyCheckReal(response.authSeqNo);
                                        } else {
                                            Utils.showToast(LicensePersonalActivity.this, "实人认证不通过");
                                            isRealChecking = false;
                                        }
                                    } else if (audit == RPResult.AUDIT_FAIL) {
                                        //认证不通过
                                        Utils.loge("---" + audit.code + "---" + audit.message);
                                        Utils.showToast(LicensePersonalActivity.this, "实人认证不通过");
                                        isRealChecking = false;
                                    } else if (audit == RPResult.AUDIT_NOT) {
                                        //未认证或已取消
                                        Utils.loge("===" + audit.code + "===" + audit.message);
                                        Utils.showToast(LicensePersonalActivity.this, "未认证或实人认证已取消");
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
                    public void onRequestFail(String errorNo, String errorMsg) {
                        isRealChecking = false;
                        Utils.showToast(LicensePersonalActivity.this, errorMsg);
                        // Clears the typed code so the user has to enter it again.
                        etCode.setText("");
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        isRealChecking = false;
                        Utils.showToast(LicensePersonalActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * BODY网络结果请求
     */
    private void findBodyCheckReal(String seriaNo) {
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("SERIANO", seriaNo);
        params.put("TYPE", "1");
        AsynHttpRequest.httpPost(false, this, "https://api.lender.example:65401/api", "/user/queryPersonBioAuthResult", params, RequestBodyCheckResponse.class,
                new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
                    @Override
                    public void onRequestSuccess(RequestBodyCheckResponse bean, String msg) {
                        try {
                            // isRealChecking stays true here. licensePersonalApply's own callbacks
                            // are what clear it.
                            licensePersonalApply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorNo, String errorMsg) {
                        isRealChecking = false;
                        Utils.showToast(LicensePersonalActivity.this, errorMsg);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        isRealChecking = false;
                        Utils.showToast(LicensePersonalActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * 电子签章申请
     */
    private void licensePersonalApply() {
        // The checks are repeated because the code field may have changed while the liveness check
        // was running. This also refreshes codeStr before it is sent.
        if (Utils.isEmpty(base64Str)) {
            Utils.showToast(LicensePersonalActivity.this, "请签署您的真实姓名");
            return;
        }
        codeStr = etCode.getText().toString().trim();
        if (Utils.isEmpty(codeStr)) {
            Utils.showToast(LicensePersonalActivity.this, "请输入验证码");
            return;
        }
        if (Utils.isEmpty(serialNo)) {
            Utils.showToast(LicensePersonalActivity.this, "请先获取验证码");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("NAME", nameStr);//姓名
        params.put("IDNO", idStr);//身份证号
        params.put("PHONE", phoneStr);//手机号
        params.put("CODE", codeStr);//手机验证码
        params.put("SERIANO", serialNo);//手机验证码序列号
        params.put("SEALPNG", base64Str);//签名图片

        // The body is parsed as a plain Object because only the server message is used, shown as a
        // toast on success.
        AsynHttpRequest.httpPost(true, this, "https://api.lender.example:65401/api", "/user/certApplyForPerson", params, Object.class,
                new JsonHttpRepSuccessListener<Object>() {
                    @Override
                    public void onRequestSuccess(Object bean, String msg) {
                        try {
                            isRealChecking = false;
                            Utils.showToast(LicensePersonalActivity.this, msg);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorNo, String errorMsg) {
                        isRealChecking = false;
                        Utils.showToast(LicensePersonalActivity.this, errorMsg);
                        etCode.setText("");
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        isRealChecking = false;
                        Utils.showToast(LicensePersonalActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * 展示签名框
     */
    private void showSignDialog() {
        SignDialog dialog = new SignDialog(this);
        dialog.setOnCancelListener(new SignDialog.OnCancelListener() {
            @Override
            public void onCancelDone(Bitmap bitmap) {
                // A null bitmap keeps any earlier signature and leaves the views as they are.
                if (bitmap != null) {
                    // This is the value the submit checks look for and send as SEALPNG.
                    base64Str = Utils.bitmapToBase64(bitmap);
                    // Swaps the "tap to sign" text for the signature image. Both views open the
                    // dialog again, so the user can sign again.
                    tvSign.setVisibility(View.GONE);
                    ivSign.setVisibility(View.VISIBLE);
                    ivSign.setImageBitmap(bitmap);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Lets BaseActivity handle its own clicks before the ids below are matched.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_license_personal_get:
                getCode();
                break;
            case R.id.tv_license_personal_input:
            case R.id.iv_license_personal_input:
                showSignDialog();
                break;
            case R.id.btn_license_personal_submit:
                // Refuses a new submit while a liveness check or application from an earlier tap
                // is still running.
                if (!isRealChecking) {
                    requestBodyCheckReal();
                } else {
                    Utils.showToast(LicensePersonalActivity.this, "实人认证正在进行，请稍候");
                }
                break;
            default:
                break;
        }
    }

    // 验证码 60s倒计时
    private void timerCount() {
        // Restarts the count at 60 so the label always begins from the full time.
        if (sec != 60) {
            sec = 60;
        }
        tvGetCode.setEnabled(false);
        tvGetCode.setText(sec + "s后重新获取");
        // A new Timer for each countdown. The first tick comes after 1 second and then every
        // second after that.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                // The TimerTask runs on the timer's background thread. Posting to the UI thread
                // keeps both the view updates and the sec changes there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        sec--;
                        // Tracing the count: 60 is shown at start and "0s" after 60 ticks. On the
                        // 61st tick sec becomes -1, so the view is enabled again about 61 seconds
                        // after the code was sent, and sec goes back to 60.
                        if (sec < 0) {
                            sec = 60;
                            tvGetCode.setEnabled(true);
                            tvGetCode.setText("获取验证码");
                            // Stops the timer thread. The cancel() that follows resolves to the
                            // enclosing TimerTask, because Runnable has no cancel method.
                            timer.cancel();
                            cancel();
                        } else {
                            tvGetCode.setText(sec + "s后重新获取");
                        }
                    }
                });
            }
        };
        timer.schedule(task, 1000, 1000);
    }

}
