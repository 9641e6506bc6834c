/*
 * Runs the personal e-signature application screen, where the user confirms their name and ID and
 * enters a bank card number and its reserved phone number. onCreate fires four separate requests.
 * Their callbacks fill the name and ID labels, prefill the card and phone fields, show the failure
 * tip and preload the success message in doneStr. The camera icon leads through a permission check
 * and the picture dialog to onActivityResult, which passes the chosen image to uploadCardImage.
 * That upload reads the card number from the image and writes it into the card field. Submit
 * checks the inputs, posts them, and then continues registration or shows the completion dialog.
 */
package com.bravavan.guarantee.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.net.MultipartRequest;
import com.bravavan.guarantee.response.InfosResponse;
import com.bravavan.guarantee.response.ReadTimeResponse;
import com.bravavan.guarantee.response.TipsResponse;
import com.bravavan.guarantee.response.UserInfoResponse;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.ApplyDialog;
import com.bravavan.guarantee.view.SelectPictureDialog;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//申请个人电子签章（银行卡认证）
public class BankPersonalActivity extends BaseFragmentActivity {

    /**
     * Name and ID are only displayed, never typed, but submitBankAuth sends their current text as
     * NAME and IDCARDNO. If getUserInfo has not succeeded yet, those values are whatever the
     * layout shows.
     */
    private TextView tvName, tvID, tvTips;
    private EditText etCard, etPhone;
    /**
     * Success message taken from the settings call; it stays null until getDoneStr parses a
     * response.
     */
    private String doneStr;
    /**
     * Requested together, so the picture dialog opens only if the whole group is granted.
     */
    private static final String[] permissionsGroup = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };
    private SelectPictureDialog selectPictureDialog;
    private ApplyDialog applyDialog;
    /**
     * Set in onActivityResult just before uploadCardImage reads it to build the upload File.
     */
    private String filePathForUpload;
    /**
     * A new loading dialog is created for each upload; every exit path of the upload closes it.
     */
    private LoadingDialog ld;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with App so that App.getInstance().exit(), called from the completion dialog,
        // can reach this screen too.
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_bank_personal);
        initView();
        // None of these four calls waits for another, and each callback writes only its own views
        // or field. getDoneStr(false) preloads the message without showing the dialog.
        getUserInfo();
        getInfo();
        getTips();
        getDoneStr(false);
    }

    public void initView() {
        setTitles("申请个人电子签章");
        tvName = findViewById(R.id.tv_bank_personal_name);
        tvID = findViewById(R.id.tv_bank_personal_id);
        tvTips = findViewById(R.id.tv_bank_personal_tip);
        etCard = findViewById(R.id.et_bank_personal_card);
        etPhone = findViewById(R.id.et_bank_personal_phone);

        findViewById(R.id.iv_bank_personal_take).setOnClickListener(this);
        findViewById(R.id.btn_bank_personal_submit).setOnClickListener(this);
    }

    private void requestPermission() {
        // RxPermissions emits one Boolean for the whole array: true only when every permission in
        // permissionsGroup is granted, false if any is refused.
        new RxPermissions(this)
                .request(permissionsGroup)
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean permission) {
                        if (permission) {
                            showPictureDialog();
                        } else {
                            Utils.showToast(BankPersonalActivity.this, "请先打开权限设置，否则无法正常使用");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void showPictureDialog() {
        // Created once and reused, so the listener is attached only on first use.
        if (selectPictureDialog == null) {
            selectPictureDialog = new SelectPictureDialog(this);
            selectPictureDialog.setOnSelectPictureListener(new SelectPictureDialog.OnSelectPictureListener() {
                @Override
                public void onSelectDone(boolean isTake) {
                    // The selected or cropped picture comes back through onActivityResult.
                    Utils.callImageTake(BankPersonalActivity.this, isTake, 4, 3, 800, 600, true);
                }
            });
        }
        selectPictureDialog.show();
    }

    private void getInfo() {
        Map<String, String> params = new HashMap<>();
        // The token goes in the query string and the params map stays empty. Failures are ignored,
        // so the card and phone fields simply stay blank for manual entry.
        AsynHttpRequest.httpGet(false, this, "https://api.host.example:65401/api", "/user/getBankAndPhone" +
                        "?TOKEN=" + preferences.getToken(),
                params, InfosResponse.class,
                new JsonHttpRepSuccessListener<InfosResponse>() {

                    @Override
                    public void onRequestSuccess(InfosResponse response, String msg) {
                        try {

                            // Any exception here, such as a null response, is caught and only
                            // printed; the fields keep their text.
                            etCard.setText(response.bankCardNo);
                            etPhone.setText(response.phone);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorCode, String msg) {

                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode,
                                        byte[] errorResponse,
                                        Map<String, String> headers) {
                    }
                });
    }

    private void getDoneStr(final boolean isShow) {
        Map<String, String> params = new HashMap<>();
        // Reads the setting with code personCertSuccess. isShow decides whether the dialog opens
        // once the text arrives.
        AsynHttpRequest.httpGet(false, this, "https://api.host.example:65401/api", "/main/getSettingByCode?TOKEN=" + preferences.getToken()
                + "&CODE=" + "personCertSuccess", params, ReadTimeResponse.class, new JsonHttpRepSuccessListener<ReadTimeResponse>() {
            @Override
            public void onRequestSuccess(ReadTimeResponse response, String msg) {
                try {
                    // AppSetting is itself a JSON string; its "data" member becomes doneStr. If
                    // parsing fails, the exception is caught, doneStr keeps its old value, and no
                    // dialog is shown.
                    doneStr = new JSONObject(response.AppSetting).getString("data");
                    // Only the submit path passes true, so the dialog waits until the message it
                    // displays has arrived.
                    if (isShow) {
                        showApplyDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String errorCode, String msg) {

            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
            }
        });
    }

    /**
     * 获取认证失败提示
     */
    private void getTips() {
        Map<String, String> params = new HashMap<>();
        AsynHttpRequest.httpGet(false, this, "https://api.host.example:65401/api", "/user/getPersonAuthFailOfMsg"
                        + "?TOKEN=" + preferences.getToken(),
                params, TipsResponse.class,
                new JsonHttpRepSuccessListener<TipsResponse>() {

                    @Override
                    public void onRequestSuccess(TipsResponse response, String msg) {
                        try {

                            // The tip stays hidden until this response arrives; request or network
                            // failures only show a toast.
                            tvTips.setVisibility(View.VISIBLE);
                            tvTips.setText(response.tips);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorCode, String msg) {
                        Utils.showToast(BankPersonalActivity.this, msg);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode,
                                        byte[] errorResponse,
                                        Map<String, String> headers) {
                        Utils.showToast(BankPersonalActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * 获取用户详细信息
     */
    private void getUserInfo() {
        Map<String, String> params = new HashMap<>();
        // Unlike the GET calls, this POST sends the token as a body parameter.
        params.put("TOKEN", preferences.getToken());

        AsynHttpRequest.httpPost(false, this, "https://api.host.example:65401/api", "/user/getUserInfo",
                params, UserInfoResponse.class,
                new JsonHttpRepSuccessListener<UserInfoResponse>() {

                    @Override
                    public void onRequestSuccess(UserInfoResponse response, String msg) {
                        try {
                            tvName.setText(response.userInfo.trueName);
                            tvID.setText(response.userInfo.certNo);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorCode, String msg) {
                        Utils.showToast(BankPersonalActivity.this, msg);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode,
                                        byte[] errorResponse,
                                        Map<String, String> headers) {
                        Utils.showToast(BankPersonalActivity.this, "网络开小差啦");
                    }
                });
    }

    //申请完成提示
    private void showApplyDialog() {
        // Built once with doneStr as it is at that moment. Later changes to doneStr do not reach a
        // dialog that already exists.
        if (applyDialog == null) {
            applyDialog = new ApplyDialog(this, doneStr, "确定");
            applyDialog.setOnApplySubmitListener(new ApplyDialog.OnApplySubmitListener() {
                @Override
                public void onApply() {
                    Intent intent = new Intent(BankPersonalActivity.this, MainActivity.class);
                    intent.putExtra("isMine", true);
                    // CLEAR_TOP, together with the isMine extra, returns to MainActivity.
                    // App.exit() then runs on the activities registered with App.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mSwipeBackHelper.forwardAndFinish(intent);
                    App.getInstance().exit();
                }
            });
        }
        applyDialog.show();
    }

    //提交银行卡认证
    private void submitBankAuth() {
        // The checks run in order and stop at the first failure. An empty field shows its own hint
        // as the toast. The card needs at least 10 characters after trimming; for example
        // "123456789" has 9 and is rejected. trim removes only outer spaces, so inner spaces still
        // count toward the length.
        String card = etCard.getText().toString().trim();
        if (Utils.isEmpty(card)) {
            Utils.showToast(this, etCard.getHint().toString());
            return;
        }
        if (card.length() < 10) {
            Utils.showToast(this, "请输入有效的银行卡号");
            return;
        }
        String phone = etPhone.getText().toString().trim();
        if (Utils.isEmpty(phone)) {
            Utils.showToast(this, etPhone.getHint().toString());
            return;
        }
        // The phone must be exactly 11 characters; "1380013800" has 10 and is rejected.
        if (phone.length() != 11) {
            Utils.showToast(this, "请输入有效的手机号码");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("NAME", tvName.getText().toString());
        params.put("IDCARDNO", tvID.getText().toString());
        params.put("BANKCARDNO", card);
        params.put("RESERVEDMOBILE", phone);
        params.put("TOKEN", preferences.getToken());

        AsynHttpRequest.httpPost(true, this, "https://api.host.example:65401/api", "/user/launchBankAuth",
                params, Object.class,
                new JsonHttpRepSuccessListener<Object>() {

                    @Override
                    public void onRequestSuccess(Object response, String msg) {
                        try {
                            // 注册时接着设置登录密码
                            if (getIntent().getBooleanExtra("isRegister", false)) {
                                mSwipeBackHelper.forward(new Intent(BankPersonalActivity.this, ResetPwdActivity.class).putExtras(getIntent()), 0);
                                return;
                            }
                            // If the preload has not arrived, doneStr is fetched again with isShow
                            // true, so the dialog appears after the message is parsed.
                            if (Utils.isEmpty(doneStr)) {
                                getDoneStr(true);
                            } else {
                                showApplyDialog();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorCode, String msg) {
                        // A rejection from the server shows its message in a one-off dialog, not
                        // the completion dialog.
                        showApplyDialog(msg);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode,
                                        byte[] errorResponse,
                                        Map<String, String> headers) {
                        Utils.showToast(BankPersonalActivity.this, "网络开小差啦");
                    }
                });
    }

    private void showApplyDialog(String msg) {
        // A fresh dialog each time, whose button only dismisses it. The screen stays open so the
        // user can correct the inputs and submit again.
        final ApplyDialog applyDialog = new ApplyDialog(this, msg, "确定");
        applyDialog.setOnApplySubmitListener(new ApplyDialog.OnApplySubmitListener() {
            @Override
            public void onApply() {
                applyDialog.dismiss();
            }
        });
        applyDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 is the ResetPwdActivity forward from submitBankAuth. Passing RESULT_OK up lets
        // the caller continue registration.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 188) {
            // 图片选择/裁剪返回
            List<LocalMedia> list = PictureSelector.obtainSelectorList(data);
            // An empty list means nothing was picked, so no upload starts. Only the first item's
            // cut path is used.
            if (list.size() > 0) {
                filePathForUpload = list.get(0).getCutPath();
                uploadCardImage();
            }
        }
    }

    private void uploadCardImage() {
        try {

            ld = new LoadingDialog(this);
            // Back presses are intercepted while the dialog is up, so the user cannot dismiss it
            // during the upload.
            ld.setInterceptBack(true).setLoadingText("加载中...").setLoadStyle(0);
            ld.show();

            // The app's one Volley queue, so no upload leaves dispatcher threads behind.
            RequestQueue mQueue = AsynHttpRequest.getQueue(this);
            Map<String, String> params = new HashMap<>();
            params.put("TOKEN", preferences.getToken());
            params.put("TYPE", "2");

            File file = new File(filePathForUpload);
            // Posts the file under the "picture" part, with TOKEN and TYPE as form fields.
            MultipartRequest multipartRequest = new MultipartRequest("https://api.host.example:65401/api"
                    + "/user/bizAlyOCR", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        if (ld != null) {
                            ld.close();
                        }
                        Utils.loge( "==========" + response);
                        JSONObject json = new JSONObject(response);
                        // CODE is compared as the string "200". On success the number is read from
                        // DATA.data.cardNumber; any other code shows the server's MSG.
                        if (json.getString("CODE").equals("200")) {

                            String text = json.getJSONObject("DATA").getJSONObject("data").getString("cardNumber");
                            etCard.setText(text);
                            // Puts the cursor after the filled-in number so the user can edit it
                            // from the end.
                            etCard.setSelection(text.length());
                        } else {
                            Utils.showToast(BankPersonalActivity.this, json.getString("MSG"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (ld != null) {
                        ld.close();
                    }
                    Utils.showToast(BankPersonalActivity.this, error.getMessage());
                }
            }, "picture", file, params);

            mQueue.add(multipartRequest);
        } catch (Exception e) {
            if (ld != null) {
                ld.close();
            }
            e.printStackTrace();
            Utils.showToast(this, "上传失败");
        }
    }

    @Override
    public void onClick(View v) {
        // The parent's onClick runs first, then the view id picks the picture flow or submission.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_bank_personal_take:
                requestPermission();
                break;
            case R.id.btn_bank_personal_submit:
                submitBankAuth();
                break;
        }
    }
}
