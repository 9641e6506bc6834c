/*
 * Shows a project's document as a PDF and drives the electronic signing flow for it. Project data
 * arrives as JSON in the infoJson intent extra; initView parses it, decodes its base64 filePath
 * into a file on external storage and loads that into the PDFView. onCreate then checks the
 * certificate status and offers an application page in WebActivity when the certificate is not yet
 * opened. Tapping the next button requests an SMS code, whose serialNo feeds the code dialog, and
 * submitting a code calls the sign endpoint with the project ids, phone, code and serialNo.
 */
package com.bravavan.guarantee.project;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.gson.Gson;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseActivity;
import com.bravavan.guarantee.activity.WebActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.GetCodeResponse;
import com.bravavan.guarantee.response.GetStatusResponse;
import com.bravavan.guarantee.response.ProjectInfoResponse;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.ApplyDialog;
import com.bravavan.guarantee.view.InputCodeDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ProjectInfoActivity extends BaseActivity {

    private String mUrl= "http://203.0.113.10:8080/yishuFiles/proitem/1.pdf";
    private PDFView pdfView;
    private ApplyDialog applyDialog;
    private InputCodeDialog inputCodeDialog;

    private ImageView ivSign;
    /**
     * Set only by a successful getCode response; sign is never called while it is empty.
     */
    private String serialNo;

    /**
     * phoneStr comes from projectInfo in initView; codeStr holds the last code submitted from the
     * dialog.
     */
    private String phoneStr,codeStr;

    /**
     * Parsed once in initView and read by getStatus, sign and the apply URL.
     */
    private ProjectInfoResponse projectInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_project_info);
        initView();
        // Must follow initView, which fills the projectInfo that getStatus reads.
        getStatus();
    }

    public void initView(){
        setTitles("项目信息");
        pdfView=findViewById(R.id.pdf_project_info);

        // With no infoJson extra Gson returns null, and the next line then throws.
        projectInfo = new Gson().fromJson(getIntent().getStringExtra("infoJson"), ProjectInfoResponse.class);
        phoneStr = projectInfo.phone;
        // filePath carries the PDF itself as base64 text, not a path; it is written to one fixed
        // file, replacing the previous project's copy.
        base64StringToPdf(projectInfo.filePath, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "sxdb_pdf/_right.pdf");

        ivSign = findViewById(R.id.iv_project_info_sign);
        // Clicks on this button go to this activity's onClick, which starts the code request.
        findViewById(R.id.btn_project_info_next).setOnClickListener(this);
    }

    /**
     * base64转pdf
     * @param base64sPdfStr
     *            PDF字符串
     * @param outPutPdfFilePath
     *            转换后PDF存储路径
     */
    private void base64StringToPdf(String base64sPdfStr, String outPutPdfFilePath) {
        // Decodes, writes the whole file and then loads it into pdfView. On any failure the view
        // stays empty and the user is told.
        BufferedInputStream bin = null;
        FileOutputStream fout = null;
        BufferedOutputStream bout = null;
        try {
            // 将base64编码的PDF字符串转成byte数组
            byte[] pdfBytes = Base64.decode(base64sPdfStr, Base64.DEFAULT);
            // 将PDF文件保存到本地路径
            bin = new BufferedInputStream(new ByteArrayInputStream(pdfBytes));
            File file = new File(outPutPdfFilePath);
            File path = file.getParentFile();
            // The parent directory is created first, otherwise opening the FileOutputStream would
            // fail.
            if (!path.exists()) {
                path.mkdirs();
            }

            fout = new FileOutputStream(file);
            bout = new BufferedOutputStream(fout);
            // Copies in 1024-byte chunks until read returns -1; for example, 2500 decoded bytes
            // are written as 1024, 1024 and 452.
            byte[] buffers = new byte[1024];
            int len = bin.read(buffers);
            while (len != -1) {
                bout.write(buffers, 0, len);
                len = bin.read(buffers);
            }

            // Flushing before load puts the whole buffered content into the file the viewer opens.
            bout.flush();
            pdfView.fromFile(file)
                    .enableAnnotationRendering(true)
                    .load();
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(this, "文件加载失败");
        } finally {
            try {
                if (bin != null) {
                    bin.close();
                }
                if (fout != null) {
                    fout.close();
                }
                if (bout != null) {
                    bout.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server for the certificate status of the enterprise number; only the exact
     * not-yet-opened status text opens the apply dialog, and any other status does nothing.
     */
    private void getStatus() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("IDNO", projectInfo.entpNo);
        params.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(true, this, "https://api.guarantee.example:65401/api", "/user/getCertStatus",
                params, GetStatusResponse.class, new JsonHttpRepSuccessListener<GetStatusResponse>() {
                    @Override
                    public void onRequestSuccess(GetStatusResponse entity, String message) {
                        try {
                            // A null certStatus throws here and is swallowed by the catch, so no
                            // dialog appears.
                            if (entity.certStatus.equals("暂未开通")){
                                showApplyDialog();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Called with the server's own error message, which is shown as is.
                    @Override
                    public void onRequestFail(String errorCode, String errorMsg) {
                        Utils.showToast(ProjectInfoActivity.this, errorMsg);
                    }
                }, new JsonHttpRepFailListener() {
                    // Covers requests that failed outright and shows a generic network toast.
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(ProjectInfoActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * A new dialog is built on each call with the current phone and serialNo, and its code field
     * is cleared before it is shown.
     */
    private void showInputCodeDialog(){
        inputCodeDialog = new InputCodeDialog(this, phoneStr, serialNo);
        inputCodeDialog.setOnInputCodeSubmitListener(new InputCodeDialog.OnInputCodeSubmitListener() {
            @Override
            public void onGetCode(String inputCode) {
                codeStr=inputCode;
                // Blocks submitting until a code request has succeeded and set serialNo.
                if(Utils.isEmpty(serialNo)){
                    Utils.showToast(ProjectInfoActivity.this, "请先获取验证码");
                }else{
                    sign();
                }
            }
        });
        if(inputCodeDialog.etCode != null){
            inputCodeDialog.etCode.setText("");
        }
        inputCodeDialog.show();
    }

    private void showApplyDialog(){
        // The apply dialog is created once and reused; the URL is built at click time, so it
        // carries the token current then.
        if(applyDialog == null) {
            applyDialog = new ApplyDialog(this, "您还没有申请个人电子签章，现在立即申请。", "立即申请");
            applyDialog.setOnApplySubmitListener(new ApplyDialog.OnApplySubmitListener() {
                @Override
                public void onApply() {
                    Bundle bundle = new Bundle();
                    bundle.putString("title","证书申请");
                    bundle.putString("url","https://api.guarantee.example:65401/api/main/certApply"
                            + "?companyid=" + projectInfo.companyid
                            + "&TOKEN=" + preferences.getToken());
                    mSwipeBackHelper.forward(new Intent(ProjectInfoActivity.this,WebActivity.class).putExtras(bundle));
                }
            });
        }
        applyDialog.show();
    }

    /**
     * Sends an SMS code to the project's phone; on success it stores serialNo and opens the input
     * dialog, which leads into sign.
     */
    private void getCode() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("PHONE", phoneStr);
        AsynHttpRequest.httpPost(true, this, "https://api.guarantee.example:65401/api", "/user/sendVerifyCode",
                params, GetCodeResponse.class, new JsonHttpRepSuccessListener<GetCodeResponse>() {
                    @Override
                    public void onRequestSuccess(GetCodeResponse entity, String message) {
                        try {
                            Utils.showToast(ProjectInfoActivity.this, "短信验证码已发送");
                            // serialNo has to be stored before showInputCodeDialog, which passes
                            // it into the dialog.
                            serialNo = entity.serialNo;
                            showInputCodeDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorCode, String errorMsg) {
                        Utils.showToast(ProjectInfoActivity.this, errorMsg);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(ProjectInfoActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * Submits the signature; the values come from projectInfo, the stored phone, the code typed
     * last and the serialNo of the last code request.
     */
    private void sign() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("FILEID", projectInfo.fileid);
        params.put("IDNO", projectInfo.entpNo);
        params.put("KEYWORD", "666");
        params.put("TOKEN", preferences.getToken());
        params.put("PROJECTID", projectInfo.projectid);
        params.put("PHONE", phoneStr);
        params.put("CODE", codeStr);
        params.put("SERIANO", serialNo);
        // The response is read as a plain Object and only its message is shown.
        AsynHttpRequest.httpPost(true, this, "https://api.guarantee.example:65401/api", "/user/signByDefault",
                params, Object.class, new JsonHttpRepSuccessListener<Object>() {
                    @Override
                    public void onRequestSuccess(Object response, String msg) {
                        try {
                            Utils.showToast(ProjectInfoActivity.this, msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorCode, String errorMsg) {
                        Utils.showToast(ProjectInfoActivity.this, errorMsg);
                        // Clears the typed code after a rejected request so a new one can be
                        // entered; inputCodeDialog is set here because sign is reached only from
                        // that dialog.
                        if(inputCodeDialog.etCode != null){
                            inputCodeDialog.etCode.setText("");
                        }
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(ProjectInfoActivity.this, "网络开小差啦");
                    }
                });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the next button is handled here; other ids get just the base class handling called
        // above.
        switch (v.getId()){
            case R.id.btn_project_info_next:
                getCode();
                break;
        }
    }
}
