/*
 * Second step of ID-card registration. It takes the front-side recognition result passed in as the
 * "front" extra and lets the user pick or shoot a cropped photo of the card's back. That photo is
 * sent as base64 to an OCR endpoint; the validity dates and issuing authority it returns are
 * merged into the same object, and then the image is uploaded to the backend. Tapping next runs a
 * chain of backend calls, each started only from the previous call's success callback:
 * launchPersonBioAuth (storing realCode), save to confirmPersonInfo, queryPersonAuthResult,
 * launchPersonBioAuth with TYPE 1, queryPersonBioAuthResult, then BankPersonalActivity. A failed
 * request or an exception at any link shows a toast or prints the trace, and the chain stops
 * there.
 */
package com.bravavan.guarantee.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.CheckBodyResultResponse;
import com.bravavan.guarantee.response.CheckImageResponse;
import com.bravavan.guarantee.response.RequestBodyCheckResponse;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.SelectPictureDialog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterIDBehindActivity extends BaseActivity {
    /**
     * Front-side OCR fields from the previous screen. Only a successful back-side recognition adds
     * start_date, end_date and issue to it, and save() posts every field it holds.
     */
    private CheckImageResponse imageResponse;
    private ImageView ivBehind;
    private TextView tvStart, tvEnd;
    /**
     * authSeqNo from the first launchPersonBioAuth call. It is sent as SERIANO by
     * checkBodyResultReal and forwarded to BankPersonalActivity. It stays empty until the next
     * button's first request succeeds.
     */
    private String realCode = "";
    private SelectPictureDialog selectPictureDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_register_id_behind);
        initView();
    }

    public void initView() {
        setTitles("注册");
        // The key "front" matches the bundle key that RegisterIDFrontActivity uses when it
        // forwards here.
        imageResponse = (CheckImageResponse) getIntent().getSerializableExtra("front");
        ivBehind = findViewById(R.id.iv_register_id_behind);
        tvStart = findViewById(R.id.tv_register_id_behind_start);
        tvEnd = findViewById(R.id.tv_register_id_behind_end);
        ivBehind.setOnClickListener(this);
        findViewById(R.id.btn_register_id_behind_next).setOnClickListener(this);
    }

    /**
     * Reads the cropped image at path, base64-encodes it into the "base64" parameter and posts it
     * for recognition. Only on success are the preview, the merged fields and the date views
     * updated and the backend upload started, so an image that fails recognition is never
     * uploaded. A failure shows the server message, or the retake prompt on a transport error.
     */
    private void checkBehindImage(String path) {
        Map<String, String> param = new HashMap<>();
        param.put("base64", Utils.fileToBase64(new File(path)));
        AsynHttpRequest.httpPostForLicenseCheck(true, this, "https://dm-58.data.aliyun.com/rest/160601/ocr/ocr_idcard.json", param, CheckImageResponse.class, new JsonHttpRepSuccessListener<CheckImageResponse>() {
            @Override
            public void onRequestSuccess(CheckImageResponse data, String responseMsg) {
                try {
                    ivBehind.setImageBitmap(BitmapFactory.decodeFile(path));
                    // The back side's dates and issuer join the front side's fields.
                    imageResponse.start_date = data.start_date;
                    imageResponse.end_date = data.end_date;
                    imageResponse.issue = data.issue;
                    tvStart.setText(data.start_date);
                    tvEnd.setText(data.end_date);
                    uploadBehindImage(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String errorCode, String errorMsg) {
                Utils.showToast(RegisterIDBehindActivity.this, errorMsg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(RegisterIDBehindActivity.this, "身份证识别失败，请重新拍摄");
            }
        });
    }

    private void save() {
        // start_date is set only by a successful back-side recognition, so this check blocks
        // confirmation until the back has been read. Because save() runs inside the first launch
        // request's callback, realCode is already set when this check fails.
        if (Utils.isEmpty(imageResponse.start_date)) {
            Utils.showToast(this, "请上传并识别身份证反面");
            return;
        }
        // The keys are the backend's field names. NAME, SEX, BIRTH, CERTNO, NATION and ADDR come
        // from the front-side result; the two dates and AUTHORITY come from the back.
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("TOKEN", preferences.getToken());
        stringMap.put("NAME", imageResponse.name);
        stringMap.put("SEX", imageResponse.sex);
        stringMap.put("BIRTH", imageResponse.birth);
        stringMap.put("CERTNO", imageResponse.num);
        stringMap.put("CERTSTARTDATE", imageResponse.start_date);
        stringMap.put("CERTENDDATE", imageResponse.end_date);
        stringMap.put("AUTHORITY", imageResponse.issue);
        stringMap.put("NATION", imageResponse.nationality);
        stringMap.put("ADDR", imageResponse.address);
        AsynHttpRequest.httpPost(true, this, "https://api.guarantee.example:65401/api", "/user/confirmPersonInfo", stringMap, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object response, String message) {
                try {
                    // The confirmed details lead to the query keyed by realCode. If confirmation
                    // is rejected, the chain ends with the server's message.
                    checkBodyResultReal();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String err_msg) {
                Utils.showToast(RegisterIDBehindActivity.this, err_msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(RegisterIDBehindActivity.this, "网络开小差啦");
            }
        });

    }

    /**
     * The dialog is built on first use and reused afterwards. Its listener passes the
     * camera-or-gallery choice to Utils.callImageTake with fixed cropping arguments, and the
     * picked image comes back through onActivityResult.
     */
    private void showPictureDialog() {
        if (selectPictureDialog == null) {
            selectPictureDialog = new SelectPictureDialog(this);
            selectPictureDialog.setOnSelectPictureListener(new SelectPictureDialog.OnSelectPictureListener() {
                @Override
                public void onSelectDone(boolean isCamera) {
                    Utils.callImageTake(RegisterIDBehindActivity.this, isCamera, 71, 45, 856, 540, false);
                }
            });
        }
        selectPictureDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one checkBodyResult forwards with. When the bank screen ends with
        // RESULT_OK, this screen reports RESULT_OK and closes, and RegisterIDFrontActivity, which
        // also forwards with 0, then does the same.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 188) {
            // Only the first selected item's cropped path is used. An empty list leaves the screen
            // unchanged, and resultCode is not checked for this request code.
            List<LocalMedia> selectList = PictureSelector.obtainSelectorList(data);
            if (selectList.size() > 0) {
                checkBehindImage(selectList.get(0).getCutPath());
            }
        }
    }

    /**
     * Uploads the back image with FILETYPE ID_CARD_BACK. Success is ignored, and a failure only
     * shows a toast: the recognized fields stay in imageResponse, so save() can still go ahead.
     */
    private void uploadBehindImage(String path) {
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("FILETYPE", "ID_CARD_BACK");
        stringMap.put("IMG", Utils.fileToBase64(new File(path)));
        stringMap.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(true, this, "https://api.guarantee.example:65401/api", "/user/uploadUserFile", stringMap, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object response, String message) {

            }

            @Override
            public void onRequestFail(String code, String err_msg) {
                Utils.showToast(RegisterIDBehindActivity.this, err_msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(RegisterIDBehindActivity.this, "网络开小差啦");
            }
        });
    }

    /**
     * First link of the next-button chain; it sends only the token. The returned authSeqNo is kept
     * in realCode before save() runs, because later links and the forwarded bundle need it.
     */
    private void requestBodyCheckReal() {
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(true, this, "https://api.guarantee.example:65401/api", "/user/launchPersonBioAuth", stringMap, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(RequestBodyCheckResponse response, String message) {
                try {
                    realCode = response.authSeqNo;
                    save();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String err_msg) {
                Utils.showToast(RegisterIDBehindActivity.this, err_msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(RegisterIDBehindActivity.this, "网络开小差啦");
            }
        });
    }

    /**
     * Queries the result for realCode (sent as SERIANO). The response is not examined, so any
     * successful reply moves on to requestBodyCheck.
     */
    private void checkBodyResultReal() {
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("SERIANO", realCode);
        stringMap.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(true, this, "https://api.guarantee.example:65401/api", "/user/queryPersonAuthResult", stringMap, CheckBodyResultResponse.class, new JsonHttpRepSuccessListener<CheckBodyResultResponse>() {
            @Override
            public void onRequestSuccess(CheckBodyResultResponse response, String message) {
                try {
                    requestBodyCheck();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String err_msg) {
                Utils.showToast(RegisterIDBehindActivity.this, err_msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(RegisterIDBehindActivity.this, "网络开小差啦");
            }
        });
    }

    /**
     * Launches bio authentication again, this time with TYPE "1". Its authSeqNo is passed straight
     * to checkBodyResult and is not stored, so realCode keeps the first value.
     */
    private void requestBodyCheck() {
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("TOKEN", preferences.getToken());
        stringMap.put("TYPE", "1");
        AsynHttpRequest.httpPost(true, this, "https://api.guarantee.example:65401/api", "/user/launchPersonBioAuth", stringMap, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(RequestBodyCheckResponse response, String message) {
                try {
                    checkBodyResult(response.authSeqNo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String err_msg) {
                Utils.showToast(RegisterIDBehindActivity.this, err_msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(RegisterIDBehindActivity.this, "网络开小差啦");
            }
        });
    }

    /**
     * Queries the TYPE 1 result for the sequence number from requestBodyCheck. The response is not
     * examined; a successful reply forwards to the bank screen with request code 0, and that
     * screen's outcome returns through onActivityResult.
     */
    private void checkBodyResult(String authSeqNo) {
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("SERIANO", authSeqNo);
        stringMap.put("TOKEN", preferences.getToken());
        stringMap.put("TYPE", "1");
        AsynHttpRequest.httpPost(true, this, "https://api.guarantee.example:65401/api", "/user/queryPersonBioAuthResult", stringMap, CheckBodyResultResponse.class, new JsonHttpRepSuccessListener<CheckBodyResultResponse>() {
            @Override
            public void onRequestSuccess(CheckBodyResultResponse response, String message) {
                try {
                    Bundle bundle = new Bundle();
                    // This is the sequence number from the first launch, not the authSeqNo received by
                    // this method.
                    bundle.putString("realCode", realCode);
                    bundle.putBoolean("isRegister", true);
                    mSwipeBackHelper.forward(new Intent(RegisterIDBehindActivity.this, BankPersonalActivity.class).putExtras(bundle), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String err_msg) {
                Utils.showToast(RegisterIDBehindActivity.this, err_msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(RegisterIDBehindActivity.this, "网络开小差啦");
            }
        });
    }

    /**
     * Encodes raw bytes using the byte-array form of Utils.fileToBase64 and posts them to the same
     * upload endpoint as the card images, with FILETYPE FACE_VIDEO. Success is ignored; failures
     * only show a toast.
     */
    private void uploadBodyImage(byte[] bytes) {
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("FILETYPE", "FACE_VIDEO");
        stringMap.put("IMG", Utils.fileToBase64(bytes));
        stringMap.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(true, this, "https://api.guarantee.example:65401/api", "/user/uploadUserFile", stringMap, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object response, String message) {

            }

            @Override
            public void onRequestFail(String code, String err_msg) {
                Utils.showToast(RegisterIDBehindActivity.this, err_msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(RegisterIDBehindActivity.this, "网络开小差啦");
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Tapping the image opens the picker. The next button starts the chain at
        // requestBodyCheckReal, so the back-side check in save() only happens after that first
        // backend call succeeds.
        switch (v.getId()) {
            case R.id.iv_register_id_behind:
                showPictureDialog();
                break;
            case R.id.btn_register_id_behind_next:
                requestBodyCheckReal();
                break;
        }
    }
}
