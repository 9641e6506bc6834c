/*
 * Shows a PDF that arrives as a Base64 string in the static base64StrForCheck, makes the user wait
 * out a server-set reading countdown, then runs signing. A tap on the button fetches the project
 * amount and asks for confirmation. For role "0" it then runs a biometric check in three steps:
 * launch on the server, SDK verification, then a query of the result. For any other role it sends
 * an SMS code, which is entered in a dialog and verified. Both branches end in sign(), which marks
 * the screen signed and sets RESULT_OK. The fields status, isRealChecking, serialNo and ld carry
 * state between these asynchronous callbacks.
 */
package com.bravavan.guarantee.activity;

import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.alibaba.security.realidentity.RPEventListener;
import com.alibaba.security.realidentity.RPResult;
import com.alibaba.security.realidentity.RPVerify;
import com.github.barteksc.pdfviewer.PDFView;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.GetCodeResponse;
import com.bravavan.guarantee.response.GetProjectAmountResponse;
import com.bravavan.guarantee.response.ReadTimeResponse;
import com.bravavan.guarantee.response.RequestBodyCheckResponse;
import com.bravavan.guarantee.response.SignResponse;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.ConfirmDialog;
import com.bravavan.guarantee.view.InputCodeCompanyDialog;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Each network step runs in the success callback of the one before it, so the order is fixed by
 * the call chain, not by one method.
 */
public class PdfSignActivity extends BaseActivity {

    /**
     * The title only checks for "0"; a missing or empty role, or any other value, gets the 签章
     * label.
     */
    private String role; // 0融资端  1担保端
    /**
     * Only "1" counts as signed; sign() sets it to "1" after a successful request.
     */
    private String status; // 0未签署 1已签署
    /**
     * Static and read once in initView, so the caller must assign it before starting this
     * activity.
     */
    public static String base64StrForCheck = "";
    private String fid; // 签署文件编号
    private String pid; // 项目ID

    private PDFView pdfView;
    private ImageView ivStatus;
    private Button btnSign;

    private String eSignBy; // 签章/员工编号
    private String phoneStr;
    private String codeStr;
    /**
     * Returned by sendVerifyCode, shown to the input dialog and sent back as SERIANO in
     * verifyCode; showInputCodeDialog refuses to verify while it is empty.
     */
    private String serialNo;
    private InputCodeCompanyDialog inputCodeDialog;
    /**
     * Shared by the two biometric requests; each request creates a new dialog and overwrites this
     * reference.
     */
    private LoadingDialog ld;
    /**
     * Blocks a second biometric flow. It is set at launch and cleared on each failure path and
     * when the result query succeeds, so it stays true through the SDK screen and the query.
     */
    private boolean isRealChecking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the App singleton's activity list before the layout is set.
        App.getInstance().addActivity(PdfSignActivity.this);
        setContentView(R.layout.activity_pdf_sign);
        initView();
    }

    public void initView() {
        // All parameters come from intent extras; an absent extra leaves the field null.
        role = getIntent().getStringExtra("role");
        status = getIntent().getStringExtra("status");
        phoneStr = getIntent().getStringExtra("phone");
        eSignBy = getIntent().getStringExtra("eSignBy");
        fid = getIntent().getStringExtra("fid");
        pid = getIntent().getStringExtra("pid");
        setTitles(Utils.isEmpty(role) || !role.equals("0") ? "签章" : "签约");

        pdfView = findViewById(R.id.pdf_sign);
        // The same cache path is deleted again in onDestroy.
        String path = getCacheDir().getAbsolutePath() + File.separator + "sxdb_pdf/_right.pdf";
        // This must run after pdfView is assigned, because base64StringToPdf loads the written
        // file straight into it.
        base64StringToPdf(base64StrForCheck, path);

        ivStatus = findViewById(R.id.iv_pdf_sign_status);
        btnSign = findViewById(R.id.btn_pdf_sign_submit);
        // Clicks reach onClick below, which checks the view id.
        btnSign.setOnClickListener(this);

        // An already signed file gets an enabled button with the return label and no countdown.
        // Otherwise the button state is left to the countdown request.
        if (!Utils.isEmpty(status) && status.equals("1")) {
            btnSign.setEnabled(true);
            btnSign.setText("返回");
        } else {
            // 倒计时
            getReadTime();
        }
    }

    /**
     * Seconds left on the reading countdown, set from the server and decremented only on the UI
     * thread.
     */
    private int sec = 0;
    /**
     * 获取阅读倒计时
     */
    private void getReadTime() {
        Map<String, String> params = new HashMap<>();
        // The setting is requested by code in the query string; the params map is sent empty.
        AsynHttpRequest.httpPost(false,
                this,
                "https://backend.example:65401/api", "/main/getSettingByCode?CODE=PDFReadTime",
                params, ReadTimeResponse.class,
                new JsonHttpRepSuccessListener<ReadTimeResponse>() {
                    @Override
                    public void onRequestSuccess(ReadTimeResponse data, String msg) {
                        try {
                            // 开始倒计时
                            String time = new JSONObject(data.AppSetting).getString("data");
                            // "0" means no wait, so the button unlocks at once.
                            if (!time.equals("0")) {
                                btnSign.setEnabled(false);
                                // A non-numeric value throws here and is caught below, leaving the
                                // button as it was.
                                sec = Integer.valueOf(time);
                                timerCount();
                            } else {
                                btnSign.setEnabled(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        // On failure the button keeps its state from the layout and no countdown
                        // starts.
                        Utils.showToast(PdfSignActivity.this, msg);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(PdfSignActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * Example with sec = 5: the label shows 5s at once, then 4, 3, 2, 1, 0 on later ticks. The
     * tick after that drops sec to -1 and unlocks the button, about six seconds after start.
     */
    private void timerCount() {
        btnSign.setText("立即签署(" + sec + "s)");
        // Timer runs its task on its own background thread, so each tick posts its view changes
        // back to the UI thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The decrement happens inside the UI runnable, so sec is only touched on
                        // the main thread.
                        sec--;
                        if (sec < 0) {
                            btnSign.setEnabled(true);
                            btnSign.setText("立即签署");
                            // timer.cancel() stops the Timer thread. The bare cancel() resolves to
                            // the enclosing TimerTask, since Runnable has no such method.
                            timer.cancel();
                            cancel();
                        } else {
                            btnSign.setText("立即签署(" + sec + "s)");
                        }
                    }
                });
            }
        }, 1000, 1000);
    }



    /**
     * 将Base64字符串按照文件路径转化为pdf
     *
     * @param base64 Base64字符串
     * @param path pdf存储路径
     */
    private void base64StringToPdf(String base64, String path){
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // Base64.DEFAULT decoding throws IllegalArgumentException on malformed input, which
            // the catch below swallows, so no PDF is shown.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);//将字符串转换为byte数组
            bis = new BufferedInputStream(new ByteArrayInputStream(bytes));
            File file = new File(path);
            File fileParent = file.getParentFile();
            // Creates the sxdb_pdf directory under the cache dir the first time it is needed.
            if (!fileParent.exists()) {
                fileParent.mkdirs();
            }
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);

            // Copies in 1024-byte chunks until read returns -1 at the end of the decoded bytes.
            byte[] buffer = new byte[1024];
            int len = bis.read(buffer);
            while (len != -1) {
                bos.write(buffer, 0, len);
                len = bis.read(buffer);
            }
            // Flushes before loading so the file on disk is complete when PDFView opens it.
            bos.flush();
            // load pdf from file
            pdfView.fromFile(file)
                    .enableAnnotationRendering(true)
                    .load();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed only if it was opened, so a failure partway through still
            // releases what exists.
            try {
                if (bis != null) {
                    bis.close();
                }
                if (fos != null) {
                    fos.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * 请求kyc认证
     */
    private void requestBodyCheckReal() {
        // Set before the request is sent, so a repeated confirmation during the flow only shows
        // the "in progress" toast.
        isRealChecking = true;
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        // TYPE "1" is sent again in findBodyCheckReal for the same flow.
        params.put("TYPE", "1");
        ld = new LoadingDialog(this);
        ld.setInterceptBack(true).setLoadingText("加载中...").setLoadStyle(0);
        ld.show();
        AsynHttpRequest.httpPost(false,
                this,
                "https://backend.example:65401/api", "/user/launchPersonBioAuth",
                params, RequestBodyCheckResponse.class,
                new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
                    @Override
                    public void onRequestSuccess(final RequestBodyCheckResponse data, String msg) {
                        try {
                            // The server's verifyToken starts the native verification screen; its
                            // outcome comes back in onFinish.
                            RPVerify.startByNative(PdfSignActivity.this, data.verifyToken, new RPEventListener() {
                                @Override
                                public void onFinish(RPResult auditResult, String code, String msg) {
                                    if (ld != null) {
                                        ld.close();
                                    }
                                    //请求认证结束
                                    if (auditResult == RPResult.AUDIT_PASS) {
                                        // The sequence number from the launch response is sent
                                        // back as SERIANO to query the result.
                                        findBodyCheckReal(data.authSeqNo);
                                    } else if (auditResult == RPResult.AUDIT_FAIL) {
                                        Utils.loge("---" + auditResult.code + "---" + auditResult.message);
                                        Utils.showToast(PdfSignActivity.this, "实人认证不通过");
                                        // Failing and cancelled checks clear the flag so the user
                                        // can start again from the button.
                                        isRealChecking = false;
                                    } else if (auditResult == RPResult.AUDIT_NOT) {
                                        Utils.loge("===" + auditResult.code + "===" + auditResult.message);
                                        Utils.showToast(PdfSignActivity.this, "未认证或实人认证已取消");
                                        isRealChecking = false;
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // If the SDK cannot be started, the loading dialog is closed and the
                            // flag reset, as on a request failure.
                            e.printStackTrace();
                            ld.close();
                            isRealChecking = false;
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        ld.close();
                        isRealChecking = false;
                        Utils.showToast(PdfSignActivity.this, msg);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        ld.close();
                        isRealChecking = false;
                        Utils.showToast(PdfSignActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * 根据认证序列号查询认证状态
     * @param authSeqNo 识别流水号
     */
    private void findBodyCheckReal(String authSeqNo) {
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("SERIANO", authSeqNo);
        params.put("TYPE", "1");
        // Replaces the dialog reference from requestBodyCheckReal, which onFinish already closed.
        ld = new LoadingDialog(this);
        ld.setInterceptBack(true).setLoadingText("加载中...").setLoadStyle(0);
        ld.show();
        AsynHttpRequest.httpPost(false,
                this,
                "https://backend.example:65401/api", "/user/queryPersonBioAuthResult",
                params, RequestBodyCheckResponse.class,
                new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
                    // The response body is not inspected; reaching this callback is enough to go
                    // on to sign().
                    @Override
                    public void onRequestSuccess(RequestBodyCheckResponse data, String msg) {
                        try {
                            if (ld != null) {
                                ld.close();
                            }
                            // The flag is cleared before signing, so a failed sign lets the whole
                            // check run again.
                            isRealChecking = false;
                            sign();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        ld.close();
                        isRealChecking = false;
                        Utils.showToast(PdfSignActivity.this, msg);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        ld.close();
                        isRealChecking = false;
                        Utils.showToast(PdfSignActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * 签章/签约
     */
    private void sign() {
        // Builds the signing request from the intent extras and the field values.
        Map<String, String> params = new HashMap<>();
        // Re-reads the same extra that initView stored in fid.
        params.put("FILEID", getIntent().getStringExtra("fid"));
        // Role "0" sends the "iid" extra as IDNO; any other role sends "qid".
        params.put("IDNO", getIntent().getStringExtra(role.equals("0") ? "iid" : "qid"));
        params.put("KEYWORD", "666");
        params.put("TOKEN", preferences.getToken());
        params.put("ESIGNBY", eSignBy);
        params.put("PROJECTID", pid);
        // The result of this request is shown only as toasts and view changes.
        AsynHttpRequest.httpPost(true,
                this,
                "https://backend.example:65401/api", "/user/signByDefault",
                params, SignResponse.class,
                new JsonHttpRepSuccessListener<SignResponse>() {
                    @Override
                    public void onRequestSuccess(SignResponse data, String msg) {
                        try {
                            Utils.showToast(PdfSignActivity.this, msg);
                            ivStatus.setVisibility(View.VISIBLE);
                            btnSign.setEnabled(true);
                            btnSign.setText("返回");
                            // After this, a click on the button finishes the screen instead of
                            // starting the flow again.
                            status = "1";
                            // The caller gets RESULT_OK once the screen closes, on the button or
                            // otherwise.
                            setResult(RESULT_OK);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        Utils.showToast(PdfSignActivity.this, msg);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(PdfSignActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * 获取验证码
     */
    private void getCode() {
        // Sends the code to the phone number passed in the intent.
        Map<String, String> params = new HashMap<>();
        params.put("PHONE", phoneStr);
        AsynHttpRequest.httpPost(true,
                this,
                "https://backend.example:65401/api", "/user/sendVerifyCode",
                params, GetCodeResponse.class,
                new JsonHttpRepSuccessListener<GetCodeResponse>() {
                    @Override
                    public void onRequestSuccess(GetCodeResponse data, String msg) {
                        try {
                            Utils.showToast(PdfSignActivity.this, "短信验证码已发送");
                            // Stored before the dialog opens, because both the dialog and
                            // checkCode read it.
                            serialNo = data.serialNo;
                            // 显示弹窗
                            showInputCodeDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        Utils.showToast(PdfSignActivity.this, msg);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(PdfSignActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * 校验验证码
     */
    private void checkCode() {
        // PHONE, CODE and SERIANO must match what sendVerifyCode returned for this phone.
        Map<String, String> map = new HashMap<>();
        map.put("PHONE", phoneStr);
        map.put("CODE", codeStr);
        map.put("SERIANO", serialNo);
        AsynHttpRequest.httpPost(true,
                PdfSignActivity.this,
                "https://backend.example:65401/api", "/user/verifyCode",
                map, GetCodeResponse.class,
                new JsonHttpRepSuccessListener<GetCodeResponse>() {
                    @Override
                    public void onRequestSuccess(GetCodeResponse data, String msg) {
                        try {
                            // 开始签章/签约
                            sign();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        Utils.showToast(PdfSignActivity.this, msg);
                        // On a rejected code the input is cleared so the user can type again.
                        if (inputCodeDialog.etCode != null) {
                            inputCodeDialog.etCode.setText("");
                        }
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(PdfSignActivity.this, "网络开小差啦");
                    }
                });
    }
    
    /**
     * 显示输入验证码弹窗
     */
    private void showInputCodeDialog() {
        // A new dialog is built each time a code is sent, so it always carries the latest
        // serialNo.
        inputCodeDialog = new InputCodeCompanyDialog(PdfSignActivity.this, phoneStr, serialNo);
        inputCodeDialog.setOnInputCodeSubmitListener(new InputCodeCompanyDialog.OnInputCodeSubmitListener() {
            @Override
            public void onGetCode(String code) {
                codeStr = code;
                // The code is verified only after a serial number has come back from getCode.
                if (Utils.isEmpty(serialNo)) {
                    Utils.showToast(PdfSignActivity.this, "请先获取验证码");
                } else {
                    // 开始校验验证码
                    checkCode();
                }
            }
        });
        // Clears any earlier input before showing.
        if (inputCodeDialog.etCode != null) {
            inputCodeDialog.etCode.setText("");
        }
        inputCodeDialog.show();
    }

    /**
     * 显示授信金额弹窗
     */
    private void showAmountDialog(String amount) {
        // The amount is shown as the server returned it. Role "0" gets the 签约 verb and any other
        // role 签章.
        final ConfirmDialog dialog = new ConfirmDialog(PdfSignActivity.this, true, "您的授信金额为：" + amount + "元。是否立即" + (role.equals("0") ? "签约" : "签章") + "？", "取消", "确定");
        dialog.setOnCancelListener(new ConfirmDialog.OnCancelListener() {
            @Override
            public void onCancelDone(boolean isCancel) {
                // Confirming starts the role's verification path; cancelling closes the whole
                // screen, not just the dialog.
                if (isCancel == false) {
                    // 融资端
                    if (role.equals("0")) {
                        // 开始实人认证
                        if (!isRealChecking) {
                            // 请求认证
                            requestBodyCheckReal();
                        } else {
                            Utils.showToast(PdfSignActivity.this, "实人认证正在进行，请稍候");
                        }
                    } else {
                        // 担保端
                        // 获取验证码后弹框输入
                        getCode();
                    }
                } else {
                    finish();
                }
            }
        });
        dialog.show();
    }

    /**
     * 查询金额
     */
    private void getProjectAmount() {

        // Looks up the amount for this project and file before any verification starts.
        Map<String, String> params = new HashMap<>();
        params.put("PROJECTID", pid);
        params.put("FILEID", fid);
        AsynHttpRequest.httpPost(true,
                this,
                "https://backend.example:65401/api", "/project/getProjectAuditAmount",
                params, GetProjectAmountResponse.class,
                new JsonHttpRepSuccessListener<GetProjectAmountResponse>() {
                    @Override
                    public void onRequestSuccess(GetProjectAmountResponse data, String msg) {
                        try {
                            // 显示签章弹窗
                            showAmountDialog(data.projectAmt);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        // A failure with code "0" skips the amount dialog and goes straight to
                        // verification.
                        if ("0".equals(code)) {
                            // 正常继续
                            // 融资端
                            if (role.equals("0")) {
                                // 开始实人认证
                                if (!isRealChecking) {
                                    // 请求认证
                                    requestBodyCheckReal();
                                } else {
                                    Utils.showToast(PdfSignActivity.this, "实人认证正在进行，请稍候");
                                }
                            } else {
                                // 担保端
                                // 获取验证码后弹框输入
                                getCode();
                            }
                        } else {
                            // 出错，退出
                            Utils.showToast(PdfSignActivity.this, msg);
                            // Any other failure code shows the message and closes the screen.
                            finish();
                        }
                    }

                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        // A network error only shows a toast; the user can tap again.
                        Utils.showToast(PdfSignActivity.this, "网络开小差啦");
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // The base class gets the click first; only the sign button is handled here.
        super.onClick(view);
        if (view.getId() == R.id.btn_pdf_sign_submit) {
            // While unsigned the button starts the whole chain; once status is "1" it closes the
            // screen.
            if (!status.equals("1")) {
                // 签名
                // 查询金额弹框，实人认证/输入验证码弹框，调用
                getProjectAmount();
            } else {
                // 返回
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Deletes the cached PDF written in initView and a second file under external storage. Any
        // exception is caught and printed, so teardown goes on.
        super.onDestroy();
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            String _right1 = getCacheDir().getAbsolutePath() + File.separator + "sxdb_pdf/_right.pdf";
            String _right2 = path + File.separator + "sxdb_pdf/_right2.pdf";
            Utils.delete(_right1);
            Utils.delete(_right2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
