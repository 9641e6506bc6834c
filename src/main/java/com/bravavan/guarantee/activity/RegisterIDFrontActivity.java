/*
 * First step of ID-card registration. The user picks or shoots a cropped photo of the card's
 * front, which is base64-encoded and sent to an OCR endpoint. A successful result replaces
 * imageResponse, fills the name, number, address and sex views, and triggers an upload of the
 * image to the backend. The next button refuses to continue while imageResponse.name is empty;
 * otherwise it passes the whole object as the "front" extra to RegisterIDBehindActivity with
 * request code 0. If that screen returns RESULT_OK, this one does the same and finishes.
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
import com.bravavan.guarantee.response.CheckImageResponse;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.SelectPictureDialog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterIDFrontActivity extends BaseActivity {
    private ImageView ivFront;
    private TextView tvName, tvNum, tvAddress, tvSex;
    /**
     * Starts as an empty object so the name check in onClick can run before any recognition. Each
     * successful recognition replaces it entirely, so a retake overwrites all fields from the
     * earlier photo.
     */
    private CheckImageResponse imageResponse = new CheckImageResponse();
    private SelectPictureDialog selectPictureDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_register_id_front);
        initView();
    }

    public void initView() {
        setTitles("注册");
        ivFront = findViewById(R.id.iv_register_id_front);
        tvName = findViewById(R.id.tv_register_id_front_name);
        tvNum = findViewById(R.id.tv_register_id_front_number);
        tvAddress = findViewById(R.id.tv_register_id_front_address);
        tvSex = findViewById(R.id.tv_register_id_front_sex);
        ivFront.setOnClickListener(this);
        findViewById(R.id.btn_register_id_front_next).setOnClickListener(this);
    }

    /**
     * Posts the base64 of the cropped image at path for recognition. On success it shows the image
     * and fields, stores the result, and only then uploads the image. A rejected request shows the
     * server message, and a transport error shows the retake prompt.
     */
    private void checkFrontImage(String path) {
        Map<String, String> param = new HashMap<>();
        param.put("base64", Utils.fileToBase64(new File(path)));
        AsynHttpRequest.httpPostForLicenseCheck(true, this, "https://dm-58.data.aliyun.com/rest/160601/ocr/ocr_idcard.json", param, CheckImageResponse.class, new JsonHttpRepSuccessListener<CheckImageResponse>() {
            @Override
            public void onRequestSuccess(CheckImageResponse data, String responseMsg) {
                try {
                    ivFront.setImageBitmap(BitmapFactory.decodeFile(path));
                    tvName.setText(data.name);
                    tvNum.setText(data.num);
                    tvAddress.setText(data.address);
                    tvSex.setText(data.sex);
                    // The result is stored before the upload starts, so a failed upload does not
                    // undo recognition and the next button still works.
                    imageResponse = data;
                    uploadFrontImage(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String errorCode, String errorMsg) {
                Utils.showToast(RegisterIDFrontActivity.this, errorMsg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(RegisterIDFrontActivity.this, "身份证识别失败，请重新拍摄");
            }
        });
    }

    /**
     * The dialog is created on first use and reused. The chosen source goes to Utils.callImageTake
     * with fixed cropping arguments, and the result returns through onActivityResult.
     */
    private void showPictureDialog() {
        if (selectPictureDialog == null) {
            selectPictureDialog = new SelectPictureDialog(this);
            selectPictureDialog.setOnSelectPictureListener(new SelectPictureDialog.OnSelectPictureListener() {
                @Override
                public void onSelectDone(boolean isCamera) {
                    Utils.callImageTake(RegisterIDFrontActivity.this, isCamera, 71, 45, 856, 540, false);
                }
            });
        }
        selectPictureDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 is used when forwarding to RegisterIDBehindActivity. Its RESULT_OK is passed up
        // so the whole registration stack closes together.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 188) {
            // Only the first item's cropped path is recognized. An empty selection changes
            // nothing.
            List<LocalMedia> selectList = PictureSelector.obtainSelectorList(data);
            if (selectList.size() > 0) {
                checkFrontImage(selectList.get(0).getCutPath());
            }
        }
    }

    /**
     * Uploads the front image with FILETYPE ID_CARD_FRONT. Success is ignored; failures only show
     * a toast.
     */
    private void uploadFrontImage(String path) {
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("FILETYPE", "ID_CARD_FRONT");
        stringMap.put("IMG", Utils.fileToBase64(new File(path)));
        stringMap.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(true, this, "https://api.guarantee.example:65401/api", "/user/uploadUserFile", stringMap, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object response, String message) {

            }

            @Override
            public void onRequestFail(String code, String err_msg) {
                Utils.showToast(RegisterIDFrontActivity.this, err_msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(RegisterIDFrontActivity.this, "网络开小差啦");
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_register_id_front:
                showPictureDialog();
                break;
            case R.id.btn_register_id_front_next:
                // name is set only by a successful recognition, so this blocks moving on until the
                // front has been read.
                if (Utils.isEmpty(imageResponse.name)) {
                    Utils.showToast(this, "请上传并识别身份证正面");
                    return;
                }
                Bundle bundle = new Bundle();
                // The object goes as a Serializable so the next screen can add the back-side
                // fields to the same record and submit them together.
                bundle.putSerializable("front", imageResponse);
                mSwipeBackHelper.forward(new Intent(this, RegisterIDBehindActivity.class).putExtras(bundle), 0);
                break;
        }
    }
}
