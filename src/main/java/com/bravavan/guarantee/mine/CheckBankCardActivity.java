/*
 * Collects a company's bank account for company real-name verification and submits it to start a
 * bank-account check. The bank and its branch are chosen from search-as-you-type dropdowns. Each
 * edit waits 500 ms, queries the bank search endpoint and fills the dropdown. A pick records
 * bankCode and bankId, and a flag stops the pick's own text change from searching again. The
 * company name comes from the intent or, if it is absent, from a company-detail request. On submit
 * the fields are checked and the request is posted, and a success opens a dialog that forwards to
 * AddCompanyConfirmActivity, whose OK result also closes this screen.
 */
package com.bravavan.guarantee.mine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.CompanyInfoResponse;
import com.bravavan.guarantee.response.ReadTimeResponse;
import com.bravavan.guarantee.response.RequestBodyCheckResponse;
import com.bravavan.guarantee.response.SearchBankResponse;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.ApplyDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckBankCardActivity extends BaseActivity {

    private TextView tvName, tvTip;
    private EditText etCard;
    private AutoCompleteTextView etName, etNameZhi;

    /**
     * Empty strings, not null, mean "not chosen yet". bankCode and bankId are set only by picking
     * a bank from the dropdown, and any later edit of the bank name clears bankCode.
     */
    private String companyId = "", bankCode = "", cName = "", bankId = "";
    private LinearLayout layoutBankNameZhi;

    private List<SearchBankResponse> bankList;

    private ArrayAdapter<String> adapterSearch, adapterSearchZhi;

    /**
     * Parallel arrays of the names shown in each dropdown. banArray[i] is the name of
     * bankList.get(i), and banZhiArray holds only branch names because nothing else about a branch
     * is kept.
     */
    private String[] banArray, banZhiArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before getCompanyPaymentTip because that request's callback writes to
        // tvTip, which initView looks up.
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_check_bank_card);
        initView();
        getCompanyPaymentTip();
    }

    /**
     * Cleared by a bank pick so that the delayed search posted by the pick's own text change is
     * skipped. That delayed run sets it back to true, so the next typed edit searches again.
     */
    private boolean isName = true;
    /**
     * Same role as isName for the branch field: a branch pick suppresses one delayed branch
     * search.
     */
    private boolean isNameZhi = true;

    public void initView() {
        setTitles("申请企业电子签章");
        bankList = new ArrayList<>();
        // Null if the intent carries no "id" extra, which replaces the empty-string default.
        companyId = getIntent().getStringExtra("id");
        etCard = findViewById(R.id.et_check_bank_card_input);
        layoutBankNameZhi = findViewById(R.id.layout_check_bank_card_zhi);
        etName = findViewById(R.id.et_check_bank_card_name);
        etName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                isName = false;
                etName.dismissDropDown();
                // Maps the clicked row back to its bank through its displayed name. If two banks
                // share a name, indexOf returns the first, so the first of them is taken. For
                // example, a pick of the name at banArray[2] reads bankList.get(2).
                SearchBankResponse response = bankList.get(Arrays.asList(banArray).indexOf(parent.getItemAtPosition(position)));
                bankCode = response.bankCode;
                bankId = response.id;
                // A new bank voids any branch typed for the old one. This also fires the branch
                // watcher, but getZhiBankList returns at once on empty text.
                etNameZhi.setText("");
                // The branch row is shown only when the picked bank's code is "0000" and hidden
                // for any other code. sendLicenseRequest checks the row's visibility to decide
                // whether a branch is required.
                layoutBankNameZhi.setVisibility(bankCode.equals("0000") ? View.VISIBLE : View.GONE);
            }
        });
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // An edit by hand leaves no picked bank. A pick sets its text first and then, in
                // the item click above, its bankCode.
                bankCode = "";
                // Each edit posts its own run, and each run reads the Editable when it fires, so
                // it searches the text as it stands 500 ms later. This delay also lets the item
                // click, which comes after the text change, set isName to false before the check.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (isName) {
                            getBankList(s.toString());
                        }
                        isName = true;
                    }

                }, 500);
            }
        });

        etNameZhi = findViewById(R.id.et_check_bank_card_name_zhi);
        etNameZhi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Branch picks keep only the text, so no code or id is stored here.
                isNameZhi = false;
                etNameZhi.dismissDropDown();
            }
        });
        etNameZhi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Works like the bank-name watcher, but nothing is cleared, because a branch has
                // no separate code to invalidate.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (isNameZhi) {
                            getZhiBankList(s.toString());
                        }
                        isNameZhi = true;
                    }

                }, 500);
            }
        });

        tvName = findViewById(R.id.tv_check_bank_card_name);
        cName = getIntent().getStringExtra("name");
        // Without a name in the intent, the name is fetched and the prompt is filled in by the
        // callback. Otherwise the prompt is built here at once.
        if (Utils.isEmpty(cName)) {
            getCompanyInfo();
        } else {
            cName = Utils.isEmpty(cName) ? "公司" : cName;
            tvName.setText("请输入" + cName + "银行账户，进行企业实名认证");
        }
        tvTip = findViewById(R.id.tv_check_bank_card_tip);
        findViewById(R.id.btn_check_bank_card_submit).setOnClickListener(this);
    }

    // 获取公司信息
    private void getCompanyInfo() {
        HashMap<String, String> params = new HashMap<>();
        params.put("ENTPUID", companyId);
        AsynHttpRequest.httpPost(false, this, "https://api.lender.example:65401/api", "/user/companyDetail",
                params, CompanyInfoResponse.class, new JsonHttpRepSuccessListener<CompanyInfoResponse>() {

                    @Override
                    public void onRequestSuccess(CompanyInfoResponse response,
                                                 String description) {
                        try {
                            // Falls back to the generic "公司" when the server returns an empty
                            // company name.
                            cName = Utils.isEmpty(response.entpName) ? "公司" : response.entpName;
                            tvName.setText("请输入" + cName + "银行账户，进行企业实名认证");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String responseCode, String msg) {
                        Utils.showToast(CheckBankCardActivity.this, msg);
                    }

                }, new JsonHttpRepFailListener() {

                    @Override
                    public void onError(boolean isReqFailed, int statusCode,
                                        byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(CheckBankCardActivity.this, "网络开小差啦");
                    }
                });
    }

    // 获取对公付款提示语
    private void getCompanyPaymentTip() {
        AsynHttpRequest.httpPost(false, this, "https://api.lender.example:65401/api",
                "/main/getSettingByCode?CODE=companyPaymentTip", new HashMap<String, String>(), ReadTimeResponse.class,
                new JsonHttpRepSuccessListener<ReadTimeResponse>() {

                    @Override
                    public void onRequestSuccess(ReadTimeResponse response, String description) {
                        try {
                            // AppSetting is itself a JSON string whose "data" field is the tip
                            // text. A parse failure is only logged and leaves the tip view
                            // unchanged.
                            JSONObject jo = new JSONObject(response.AppSetting);
                            tvTip.setText(jo.getString("data"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String responseCode, String msg) {
                        Utils.showToast(CheckBankCardActivity.this, msg);
                    }

                }, new JsonHttpRepFailListener() {

                    @Override
                    public void onError(boolean isReqFailed, int statusCode,
                                        byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(CheckBankCardActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * Shows a server failure message in a one-button dialog whose button only dismisses it.
     */
    private void showApplyDialog(String des) {
        final ApplyDialog dialog = new ApplyDialog(this, des, "确定");
        dialog.setOnApplySubmitListener(new ApplyDialog.OnApplySubmitListener() {
            @Override
            public void onApply() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shown after the auth request succeeds. Confirming passes the account, company id, authSeqNo
     * and name on to the confirmation screen.
     */
    private void showApplyDialog(final String account, final RequestBodyCheckResponse response) {
        final ApplyDialog dialog = new ApplyDialog(this,
                "系统已向您输入的公司银行账\n户转入一笔随机金额，请向财\n务人员获取该金额，用于企业认证。", "确定");
        dialog.setOnApplySubmitListener(new ApplyDialog.OnApplySubmitListener() {
            @Override
            public void onApply() {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putString("id", companyId);
                bundle.putString("authSeqNo", response.authSeqNo);
                bundle.putString("name", cName);
                // Request code 0 is the one onActivityResult checks to close this screen after
                // confirmation.
                mSwipeBackHelper.forward(new Intent(CheckBankCardActivity.this, AddCompanyConfirmActivity.class).putExtras(bundle),
                        0);
            }
        });
        dialog.show();
    }

    private void sendLicenseRequest() {
        final String account = etCard.getText().toString();
        // An empty account shows the field's own hint text as the error.
        if (Utils.isEmpty(account)) {
            Utils.showToast(this, etCard.getHint().toString());
            return;
        }
        // Accounts shorter than six characters are rejected. For example, "12345" stops here,
        // while "123456" passes this check.
        if (account.length() < 6) {
            Utils.showToast(this, "请输入有效的对公账号");
            return;
        }
        String name = etName.getText().toString();
        // An empty bankCode means no bank has been picked from the suggestions, even if text was
        // typed, or the name was edited after the pick.
        if (Utils.isEmpty(bankCode) || Utils.isEmpty(name)) {
            Utils.showToast(this, "请选择开户行");
            return;
        }
        String name_zhi = etNameZhi.getText().toString();
        // A branch is required only while its row is visible, that is, after a "0000" bank was
        // picked. Otherwise SUBBRANCH is sent with whatever the branch field holds.
        if (layoutBankNameZhi.getVisibility() == View.VISIBLE && Utils.isEmpty(name_zhi)) {
            Utils.showToast(this, "请选择开户行支行");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("ID", companyId);
        params.put("BANKCODE", bankCode);
        params.put("BANKACCOUNT", account);
        params.put("OPENBANK", name);
        params.put("SUBBRANCH", name_zhi);
        AsynHttpRequest.httpPost(true, this, "https://api.lender.example:65401/api", "/user/launchEntpBankAccountAuth",
                params, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {

                    @Override
                    public void onRequestSuccess(RequestBodyCheckResponse response,
                                                 String description) {
                        try {
                            showApplyDialog(account, response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String responseCode, String msg) {
                        // Failures reported by the server are shown in a dialog, while network
                        // errors below only get a toast.
                        showApplyDialog(msg);
                    }

                }, new JsonHttpRepFailListener() {

                    @Override
                    public void onError(boolean isReqFailed, int statusCode,
                                        byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(CheckBankCardActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * 按关键字搜索银行
     */
    public void getBankList(String keyword) {
        // Empty text, for example after the field is cleared, triggers no search and leaves the
        // old dropdown adapter in place.
        if (Utils.isEmpty(keyword)) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        AsynHttpRequest.httpPost(false, this, "https://api.lender.example:65401/api",
                "/main/searchBankList?ISBRANCHMODE=0&KEYWORDS=" + Uri.encode(keyword), params, JSONArray.class,
                new JsonHttpRepSuccessListener<JSONArray>() {

                    @Override
                    public void onRequestSuccess(JSONArray response, String description) {
                        try {
                            int bankcount = response.length();
                            // bankList and banArray are rebuilt in the same loop, so the name a
                            // picked row shows finds its bank at the same index in the click handler.
                            banArray = new String[bankcount];
                            bankList.clear();
                            for (int i = 0; i < bankcount; i++) {
                                SearchBankResponse bankResponse = new Gson().fromJson(response.getJSONObject(i).toString(), SearchBankResponse.class);
                                bankList.add(bankResponse);
                                banArray[i] = bankResponse.bankName;
                            }
                            // A new adapter is built for every result set and the dropdown is
                            // forced open, even when fewer characters were typed than the view's
                            // completion threshold.
                            adapterSearch = new ArrayAdapter<>(CheckBankCardActivity.this, android.R.layout.simple_list_item_1, banArray);
                            etName.setAdapter(adapterSearch);
                            etName.showDropDown();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Failures and network errors are ignored, and the previous suggestions
                    // remain.
                    @Override
                    public void onRequestFail(String responseCode, String msg) {
                    }

                }, new JsonHttpRepFailListener() {

                    @Override
                    public void onError(boolean isReqFailed, int statusCode,
                                        byte[] errorResponse, Map<String, String> headers) {
                    }
                });
    }

    /**
     * 按关键字搜索所选银行的支行
     */
    public void getZhiBankList(String keyword) {
        if (Utils.isEmpty(keyword)) {
            return;
        }
        // bankId is set only by a bank pick, so branch search cannot run before one. Editing the
        // bank name afterwards clears bankCode but not bankId.
        if (Utils.isEmpty(bankId)) {
            Utils.showToast(this, "请先选择开户行");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        AsynHttpRequest.httpPost(false, this, "https://api.lender.example:65401/api",
                "/main/searchBankList?ISBRANCHMODE=1&KEYWORDS=" + Uri.encode(keyword) + "&BANKID=" + bankId,
                params, JSONArray.class,
                new JsonHttpRepSuccessListener<JSONArray>() {

                    @Override
                    public void onRequestSuccess(JSONArray response, String description) {
                        try {
                            int bankcount = response.length();
                            // Only the subbranch names are kept. A branch pick sends just its text
                            // as SUBBRANCH.
                            banZhiArray = new String[bankcount];
                            for (int i = 0; i < bankcount; i++) {
                                SearchBankResponse bankResponse = new Gson().fromJson(response.getJSONObject(i).toString(), SearchBankResponse.class);
                                banZhiArray[i] = bankResponse.subbranch;
                            }
                            adapterSearchZhi = new ArrayAdapter<>(CheckBankCardActivity.this, android.R.layout.simple_list_item_1, banZhiArray);
                            etNameZhi.setAdapter(adapterSearchZhi);
                            etNameZhi.showDropDown();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String responseCode, String msg) {
                    }

                }, new JsonHttpRepFailListener() {

                    @Override
                    public void onError(boolean isReqFailed, int statusCode,
                                        byte[] errorResponse, Map<String, String> headers) {
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the confirmation screen launched with code 0 reporting RESULT_OK closes this
        // screen, and it passes RESULT_OK on to whoever started it.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The submit button is the only view this screen routes here, registered in initView.
        if (v.getId() == R.id.btn_check_bank_card_submit) {
            sendLicenseRequest();
        }
    }
}
