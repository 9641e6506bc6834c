/*
 * Collects and submits a company's business-licence details, either for a new company or, when the
 * intent carries isEdit and a companyId, for an existing one whose details are first loaded from
 * the server. Tapping the licence image asks for storage and camera permissions and opens a
 * picture chooser. The chosen file comes back through onActivityResult, is recompressed to Base64
 * in checkLicenseImage and sent for text recognition. The recognised fields fill the form, and
 * then the image is uploaded separately. The next button validates every required field and posts
 * the whole form, including the shared imgBase64, dateStr and classicStr state, then finishes with
 * RESULT_OK.
 */
package com.bravavan.guarantee.mine;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.luck.picture.lib.basic.IBridgePictureBehavior;
import com.luck.picture.lib.basic.PictureCommonFragment;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseFragmentActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.AddCompanyResponse;
import com.bravavan.guarantee.response.BankResponse;
import com.bravavan.guarantee.response.CheckLicenseResponse;
import com.bravavan.guarantee.response.CompanyInfoResponse;
import com.bravavan.guarantee.tools.NumberUtil;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.SelectBankDialog;
import com.bravavan.guarantee.view.SelectBirthdayDialog;
import com.bravavan.guarantee.view.SelectHMDialog;
import com.bravavan.guarantee.view.SelectPictureDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class AddCompanyActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener, IBridgePictureBehavior {
    /**
     * Requested together, so the RxPermissions callback gets a single combined answer for all
     * three.
     */
    private static final String[] permissionsGroup = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    private ImageView ivLicense;
    private EditText etName, etNum, etAddress, etPeople, etID, etAmount, etArm, etManage;
    private TextView tvClassic, tvFound;
    private LinearLayout layoutBankNameXXX;
    private TextView tvBankXXX;
    private EditText etBankZhiXXX, etLocationXXX, etCodeXXX, etAccountXXX, etBankXXX;

    /**
     * Base64 of the licence image, shared by loading, picking, recognition, upload and save; an
     * empty string means no licence yet and blocks saving.
     */
    private String imgBase64 = "";
    /**
     * Real file path of the last picked image, read again by checkLicenseImage to decode the
     * bitmap.
     */
    private String path = "";
    private SelectPictureDialog selectPictureDialog;

    /**
     * Founding date as shown in tvFound, normally in yyyy-MM-dd form; empty until set by the
     * server, recognition or the date dialog.
     */
    private String dateStr = "";
    private SelectBirthdayDialog selectBirthdayDialog;

    private AlertDialog classicDialog;

    /**
     * Value sent as ENTPNATURE: "0" for the first entry of classicArray and "3" for the second
     * when picked here, or whatever the server returned in edit mode.
     */
    private String classicStr = "";
    private String[] classicArray = {"国有独资/国有控股", "民营"};

    private boolean isEdit = false;

    private String companyId = "";

    private SelectHMDialog selectStartDialog, selectEndDialog;

    /**
     * Filled by getBankList alongside banArray; a new list is created in initView before any
     * request can add to it.
     */
    private List<BankResponse> bankList;
    private int bankIndex = 0;
    private String bankCodeXXX = "";
    private SelectBankDialog selectBankDialog;

    /**
     * Bank names from getBankList plus one extra trailing entry, so its length is always the
     * server list length plus one.
     */
    private String[] banArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_add_company);
        // initView must run first because it reads isEdit and companyId from the intent, and the
        // check below depends on both.
        initView();
        if (isEdit && !Utils.isEmpty(companyId))
            getCompanyInfo();
    }


    public void initView() {
        isEdit = getIntent().getBooleanExtra("isEdit", false);
        setTitles(isEdit ? "修改企业信息" : "添加企业");
        companyId = getIntent().getStringExtra("companyId");
        ivLicense = findViewById(R.id.iv_add_company);
        ivLicense.setOnClickListener(this);
        etName = findViewById(R.id.et_add_company_name);
        etNum = findViewById(R.id.et_add_company_num);
        etAddress = findViewById(R.id.et_add_company_address);
        etPeople = findViewById(R.id.et_add_company_people);
        etID = findViewById(R.id.et_add_company_id);
        tvClassic = findViewById(R.id.tv_add_company_classic);
        tvClassic.setOnClickListener(this);
        bankList = new ArrayList<>();
        etAmount = findViewById(R.id.et_add_company_amount);
        tvFound = findViewById(R.id.tv_add_company_found);
        tvFound.setOnClickListener(this);
        etArm = findViewById(R.id.et_add_company_arm);
        etManage = findViewById(R.id.et_add_company_manage);
        findViewById(R.id.btn_add_company_next).setOnClickListener(this);
        // The placeholder drawable is decoded only to learn its pixel size, which fixes the image
        // view's width and height whatever bitmap is shown later.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.yyzz);
        //设置图片的高度
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        params.topMargin = Utils.dp2px(this, 10);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        ivLicense.setLayoutParams(params);
    }


    private void requestPermission() {
        RxPermissions permissions = new RxPermissions(AddCompanyActivity.this);
        permissions.request(permissionsGroup)
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // With request() the library emits true only when every permission in
                        // permissionsGroup was granted; one refusal shows the toast and no
                        // chooser.
                        if (aBoolean) {
                            showPictureDialog();
                        } else
                            Utils.showToast(AddCompanyActivity.this, "请先打开权限设置，否则无法正常使用");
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
        // The dialog and its listener are built once and reused on later taps.
        if (selectPictureDialog == null) {
            selectPictureDialog = new SelectPictureDialog(this);
            selectPictureDialog.setOnSelectPictureListener(new SelectPictureDialog.OnSelectPictureListener() {
                @Override
                public void onSelectDone(boolean isCamera) {
                    // The picked or captured picture is expected to arrive back in
                    // onActivityResult.
                    Utils.callImageTake(AddCompanyActivity.this, isCamera, 1, 1, 1000, 1000, false);
                }
            });
        }
        selectPictureDialog.show();
    }

    public void getBankList() {
        Map<String, String> params = new HashMap<>();
        AsynHttpRequest.httpPost(false, this, "https://api.company.example:65401/api", "/main/bankList", params, JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>() {
            @Override
            public void onRequestSuccess(JSONArray data, String responseMsg) {
                try {
                    //解析json数组数据，重点为增加「其他」
                    int len = data.length();
                    // One extra slot is kept for the trailing "其他" entry; for example, 3 banks
                    // from the server give an array of 4 with "其他" at index 3.
                    banArray = new String[len + 1];
                    for (int i = 0; i < len; i++) {
                        BankResponse response = new Gson().fromJson(data.getJSONObject(i).toString(), BankResponse.class);
                        bankList.add(response);
                        banArray[i] = response.name;
                    }
                    banArray[len] = "其他";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String errorCode, String errorMsg) {

            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {

            }
        });
    }

    private void getCompanyInfo() {
        Map<String, String> params = new HashMap<>();
        // The company id from the intent is the only request parameter.
        params.put("ENTPUID", companyId);
        AsynHttpRequest.httpPost(false, this, "https://api.company.example:65401/api", "/user/companyDetail", params, CompanyInfoResponse.class, new JsonHttpRepSuccessListener<CompanyInfoResponse>() {
            @Override
            public void onRequestSuccess(CompanyInfoResponse data, String responseMsg) {
                try {
                    imgBase64 = data.fileBase64Str;
                    // An empty image string leaves the placeholder in place.
                    if (!Utils.isEmpty(imgBase64))
                        ivLicense.setImageBitmap(Utils.stringtoBitmap(imgBase64));
                    etName.setText(data.entpName);
                    etNum.setText(data.entpNo);
                    etAddress.setText(data.regAddr);
                    etPeople.setText(data.legalName);
                    etID.setText(data.legalCertNo);
                    etAmount.setText(data.regCapital);
                    etArm.setText(data.bizScope);
                    etManage.setText(data.managerNo);
                    dateStr = data.fundDate;
                    tvFound.setText(data.fundDate);
                    classicStr = data.entpNature;
                    // Any value other than "0" is shown as the second label, so "3" and unknown
                    // codes look the same on screen.
                    if (classicStr.equals("0")) {
                        tvClassic.setText(classicArray[0]);
                    } else
                        tvClassic.setText(classicArray[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String errorCode, String errorMsg) {
                Utils.showToast(AddCompanyActivity.this, errorMsg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(AddCompanyActivity.this, "网络开小差啦");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 0 that came back OK is passed on to the caller, and this
        // screen closes.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 188) {
            List<LocalMedia> medias = PictureSelector.obtainSelectorList(data);
            if (medias.size() > 0) {
                LocalMedia localMedia = medias.get(0);
                path = localMedia.getRealPath();
                File file = new File(localMedia.getRealPath());
                Log.i("Tag", "localMedia内容为：路劲" + path + "文件大小为:" + localMedia.getSize());
                Log.i("Tag", "localMedia内容为：path" + path + "文件名为为:" + localMedia.getFileName());
                Log.i("Tag", "localMedia内容为：path" + path + "文件位置position为:" + localMedia.getPosition());
                Log.i("Tag", "localMedia内容为：path" + path + "文件位置RealPath为:" + localMedia.getRealPath());
                Log.i("Tag", "localMedia内容为：path" + path + "文件位置OriginalPath为:" + localMedia.getOriginalPath());
                Log.i("Tag", "localMedia内容为：path" + path + "文件大小为:" + localMedia.getSize());
                Log.e("Tag", "localMedia内容为：path" + path + "文件地址为:" + localMedia.getPath());
                Log.e("Tag", "localMedia内容为：path" + path + "文件压缩地址为:" + localMedia.getCompressPath());
                Log.e("Tag", "localMedia内容为：path" + path + "File存在性为:" + file.exists());
                // This first Base64 value is only temporary; checkLicenseImage replaces it with a
                // smaller JPEG encoding.
                imgBase64 = Utils.fileToBase64(file);
                checkLicenseImage();
            }
        }
    }

    private void saveLicenseInfo() {
        // The checks run in form order and stop at the first gap, showing that field's hint as the
        // message.
        if (Utils.isEmpty(imgBase64)) {
            Utils.showToast(this, "请上传营业执照");
            return;
        }
        String name = etName.getText().toString();
        if (Utils.isEmpty(name)) {
            Utils.showToast(this, etName.getHint().toString());
            return;
        }
        String num = etNum.getText().toString();
        if (Utils.isEmpty(num)) {
            Utils.showToast(this, etNum.getHint().toString());
            return;
        }
        String address = etAddress.getText().toString();
        if (Utils.isEmpty(address)) {
            Utils.showToast(this, etAddress.getHint().toString());
            return;
        }
        String people = etPeople.getText().toString();
        if (Utils.isEmpty(people)) {
            Utils.showToast(this, etPeople.getHint().toString());
            return;
        }
        String id = etID.getText().toString();
        if (Utils.isEmpty(id)) {
            Utils.showToast(this, etID.getHint().toString());
            return;
        }
        // Only the length is checked: 15 or 18 characters pass and anything else, such as 17, is
        // rejected.
        if (id.length() != 18 && id.length() != 15) {
            {
                Utils.showToast(this, "请输入有效的身份证号码");
                return;
            }
        }
        if (Utils.isEmpty(classicStr)) {
            Utils.showToast(this, tvClassic.getHint().toString());
            return;
        }

        String amount = etAmount.getText().toString();
        if (Utils.isEmpty(amount)) {
            Utils.showToast(this, etAmount.getHint().toString());
            return;
        }
        if (Utils.isEmpty(dateStr)) {
            Utils.showToast(this, tvFound.getHint().toString());
            return;
        }
        String arm = etArm.getText().toString();
        if (Utils.isEmpty(arm)) {
            Utils.showToast(this, etArm.getHint().toString());
            return;
        }

        // The manager field is the only text field sent without an emptiness check, so an empty
        // value is allowed.
        String manage = etManage.getText().toString();
        Map<String, String> params = new HashMap<>();
        // ID is added only when editing, so a new company is posted without it.
        if (isEdit)
            params.put("ID", companyId);
        params.put("TOKEN", preferences.getToken());
        params.put("IMG", imgBase64);
        params.put("ENTPNAME", name);

        params.put("ENTPNO", num);
        params.put("LEGALNAME", people);
        params.put("LEGALCERTNO", id);
        params.put("ENTPNATURE", classicStr);
        // The four bank fields are always sent as empty strings; nothing on this screen fills
        // them.
        params.put("OPENBANK", "");
        params.put("SUBBRANCH", "");
        params.put("BANKCODE", "");
        params.put("BANKACCOUNT","");
        params.put("REGCAPITAL", amount);
        params.put("REGADDR", address);
        params.put("FUNDDATE", dateStr);
        params.put("BIZSCOPE", arm);
        params.put("MANAGERNO", manage);
        // On success the server message is shown and RESULT_OK is returned to the caller before
        // closing.
        AsynHttpRequest.httpPost(true, this, "https://api.company.example:65401/api", "/user/confirmEntpInfo", params, AddCompanyResponse.class, new JsonHttpRepSuccessListener<AddCompanyResponse>() {
            @Override
            public void onRequestSuccess(AddCompanyResponse data, String responseMsg) {
                try {
                    Utils.showToast(AddCompanyActivity.this, responseMsg);
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String errorCode, String errorMsg) {
                Utils.showToast(AddCompanyActivity.this, errorMsg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(AddCompanyActivity.this, "网络开小差啦");
            }
        });
    }

    private void uploadLicenseImage() {
        Map<String, String> params = new HashMap<>();
        //增加图片类型
        params.put("FILETYPE", "BIZ_LICENSE");
        params.put("IMG", imgBase64);
        params.put("TOKEN", preferences.getToken());
        Utils.loge("===" + params.keySet());
        AsynHttpRequest.httpPost(true, this, "https://api.company.example:65401/api", "/user/uploadUserFile", params, Object.class, new JsonHttpRepSuccessListener<Object>() {
            // Success needs no further action here; only failures are reported to the user.
            @Override
            public void onRequestSuccess(Object data, String responseMsg) {
            }

            @Override
            public void onRequestFail(String errorCode, String errorMsg) {
                Utils.showToast(AddCompanyActivity.this, errorMsg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(AddCompanyActivity.this, "网络开小差啦");
            }
        });
    }


    @Override
    public void onSelectFinish(PictureCommonFragment.SelectorResult result) {
        Log.v("Pic Test：----", "Pic Test：----" + result.mResultCode + result.mResultData.toString());
        Log.d("Pic Test：----", "Pic Test：----" + result.mResultCode + result.mResultData.toString());
        Log.i("Pic Test：----", "Pic Test：----" + result.mResultCode + result.mResultData.toString());
        Log.e("Pic Test：----", "Pic Test：----" + result.mResultCode + result.mResultData.toString());
        Log.w("Pic Test：----", "Pic Test：----" + result.mResultCode + result.mResultData.toString());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        matchBankNameId();
    }

    //    识别营业执照
    private void checkLicenseImage() {
        Map<String, String> param = new HashMap<>();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Decoding from path means the result depends on the file still being readable at its real
        // path.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // A file that cannot be decoded as an image is not taken as the licence.
        if (bitmap == null) {
            imgBase64 = "";
            Utils.showToast(this, "图片读取失败，请重新选择");
            return;
        }
        // Quality 10 JPEG shrinks the image heavily before both the recognition request and the
        // later upload and save, which all reuse imgBase64.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 10, baos);
        Log.i("TAG", "图片Base64原大小为：" + imgBase64.getBytes().length);
        imgBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        Log.i("TAG", "图片Base64压缩后大小为：" + imgBase64.getBytes().length);
        param.put("base64", imgBase64);
        // The recognition call goes to an external endpoint with only the compressed Base64 image
        // as its parameter.
        AsynHttpRequest.httpPostForLicenseCheck(true, this, "https://dm-58.data.aliyun.com/rest/160601/ocr/ocr_business_license.json", param, CheckLicenseResponse.class, new JsonHttpRepSuccessListener<CheckLicenseResponse>() {
            @Override
            public void onRequestSuccess(CheckLicenseResponse data, String responseMsg) {
                try {
                    // The decoded bitmap is shown only after recognition succeeds, so a failed
                    // request keeps the previous picture on screen.
                    ivLicense.setImageBitmap(bitmap);
                    // A field whose recognised text contains "Fail" is cleared rather than filled;
                    // ID number, company type and manager are never filled here.
                    etName.setText(data.name.contains("Fail") ? "" : data.name);
                    etNum.setText(data.reg_num.contains("Fail") ? "" : data.reg_num);
                    etAddress.setText(data.address.contains("Fail") ? "" : data.address);
                    etArm.setText(data.business.contains("Fail") ? "" : data.business);
                    etPeople.setText(data.person.contains("Fail") ? "" : data.person);
                    // Capital is divided by 10000 for display; for example, if formatAmount
                    // returns "5000000" the field shows 500.0, and a failed capital becomes "0",
                    // which shows 0.0.
                    etAmount.setText((Double.valueOf(NumberUtil.formatAmount(data.capital.contains("Fail") ? "0" : data.capital)) / 10000) + "");
                    dateStr = data.establish_date.contains("Fail") ? "" : data.establish_date;
//                    处理yyyyMMdd转为yyyy-MM-dd
                    if (dateStr.length() == 8)
                        dateStr = dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6) + "-" + dateStr.substring(6, 8);
                    tvFound.setText(dateStr);
                    // The upload starts only after recognition has filled the form, and it sends
                    // the same compressed imgBase64.
                    uploadLicenseImage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String errorCode, String errorMsg) {
                Utils.showToast(AddCompanyActivity.this, errorMsg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                // Network-level failures get their own recognition message instead of the generic
                // network one.
                Utils.showToast(AddCompanyActivity.this, "营业执照识别失败，请稍后重试");
            }
        });
    }

    private void showDateDialog() {
        // The dialog is built once, seeded with dateStr as it was at first opening, and then
        // reused.
        if (selectBirthdayDialog == null) {
            selectBirthdayDialog = new SelectBirthdayDialog(this, dateStr);
            selectBirthdayDialog.setOnDateListener(new SelectBirthdayDialog.OnDateListener() {
                @Override
                public void onGet(String date) {
                    // The date is kept only when Utils.isAfterToday returns true; otherwise
                    // dateStr and the label stay as they were.
                    if (!Utils.isAfterToday(date)) {
                        Utils.showToast(AddCompanyActivity.this, "您选择的日期无效，请重新选择");
                    } else {
                        dateStr = date;
                        tvFound.setText(dateStr);
                    }
                }
            });
        }
        selectBirthdayDialog.show();
    }


    private void matchBankNameId() {
    }


    private void showClassicDialog() {
        if (classicDialog == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            // Item 0 is preselected, but classicStr changes only when an item is actually clicked.
            alert.setSingleChoiceItems(classicArray, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        classicStr = "0";
                    } else
                        classicStr = "3";
                    tvClassic.setText(classicArray[which]);
                    // classicDialog is assigned after create(), which is before any item can be
                    // clicked, so it is set when this runs.
                    classicDialog.dismiss();
                }
            });
            classicDialog = alert.create();
        }
        classicDialog.show();
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own views first; the switch only acts on this screen's ids.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_add_company:
                requestPermission();
                break;
            case R.id.btn_add_company_next:
                saveLicenseInfo();
                break;
            case R.id.tv_add_company_classic:
                showClassicDialog();
                break;
            case R.id.tv_add_company_found:
                showDateDialog();
                break;

        }
    }

}
