/*
 * Shows a grid of home-menu items passed in through the launching Intent and sends each tapped
 * item to an in-app screen, a web page or another installed app, based on the item's link string.
 * linkToPage splits that string on "@" into a type, a link type and optional data. Type "A" covers
 * in-app destinations, "C" covers web pages and "B" covers launching installed packages. The
 * "apply" route chains three server calls: getUserInfo picks the apply page, bank binding or a
 * real-name dialog. Confirming the dialog runs requestBodyCheckReal, and a passing RPVerify result
 * leads to findBodyCheckReal and then BankPersonalActivity. isRealChecking is shared by these
 * callbacks so that a second verification cannot start while one is running.
 */
package com.bravavan.guarantee.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alibaba.security.realidentity.RPEventListener;
import com.alibaba.security.realidentity.RPResult;
import com.alibaba.security.realidentity.RPVerify;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BankPersonalActivity;
import com.bravavan.guarantee.activity.BaseActivity;
import com.bravavan.guarantee.activity.GestureLoginActivity;
import com.bravavan.guarantee.activity.LoginActivity;
import com.bravavan.guarantee.activity.MainActivity;
import com.bravavan.guarantee.activity.WebActivity;
import com.bravavan.guarantee.adapter.AdapterHomeMenuMore;
import com.bravavan.guarantee.mine.LicensePersonalActivity;
import com.bravavan.guarantee.mine.MsgDetailsActivity;
import com.bravavan.guarantee.mine.SafeActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.MainDataResponse;
import com.bravavan.guarantee.response.RequestBodyCheckResponse;
import com.bravavan.guarantee.response.UserInfoResponse;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页全部板块
 */
public class MorePageActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Set when a verification request starts and cleared on its failure paths and when the result
     * query returns. While it is true, getUserInfo shows a toast instead of the dialog.
     */
    private boolean isRealChecking = false;
    /**
     * Created on first use and reused afterwards, so the cancel listener is attached only once.
     */
    private ConfirmDialog confirmDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);

        setContentView(R.layout.activity_more_page);

        initView();
    }

    private void initView() {
        setTitles("全部");

        Utils.showImage(this, getIntent().getStringExtra("bg"), R.drawable.more_bg, findViewById(R.id.iv_more_bg));

        GridView gvMorePage = findViewById(R.id.gv_more_page);
        List<MainDataResponse.ItemData> list = new ArrayList<>();
        // Copies the serialized "list" extra into a fresh list. The caller must supply that extra,
        // because addAll on a null argument throws.
        list.addAll((List<MainDataResponse.ItemData>) getIntent().getSerializableExtra("list"));
        gvMorePage.setAdapter(new AdapterHomeMenuMore(this, list));
        gvMorePage.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter returns the item at the tapped position, and only its imgLinkTo is used for
        // navigation.
        MainDataResponse.ItemData itemData = (MainDataResponse.ItemData) parent.getItemAtPosition(position);
        linkToPage(itemData.imgLinkTo);
    }

    private void linkToPage(String linkTo) {
        Utils.loge("==============" + linkTo);
        if (Utils.isEmpty(linkTo)) {
            return;
        }

        String[] dataArray = linkTo.split("@");
        String type = dataArray[0];
        String linkType = dataArray[1];
        // Defaults to "" when there are only two parts, so the equals and isEmpty checks below
        // never receive null.
        String data = "";
        if (dataArray.length > 2) {
            data = dataArray[2];
        }
        Bundle bundle = new Bundle();

        if (type.equals("A")) {
            if (linkType.equals("product")) {
                if (Utils.isEmpty(data)) {
                    bundle.putString("title", "产品列表");
                    bundle.putString("url", "https://api.server.example:65401/api/product/list?TOKEN=" + preferences.getToken());
                    mSwipeBackHelper.forward(new Intent(this, WebActivity.class).putExtras(bundle));
                } else {
                    bundle.putString("title", "产品详情");
                    bundle.putString("url", "https://api.server.example:65401/api/product/productDetail?PROCODE=" + data + "&TOKEN=" + preferences.getToken());
                    mSwipeBackHelper.forward(new Intent(this, WebActivity.class).putExtras(bundle));
                }
            } else if (linkType.equals("post")) {
                mSwipeBackHelper.forward(new Intent(this, NewsDetailsActivity.class).putExtra("newsId", data));
            } else if (linkType.equals("h5")) {
                bundle.putString("title", "");
                if (isApiUrl(data)) {
                    bundle.putString("url", data + getRightChar(data) + "TOKEN=" + preferences.getToken());
                } else {
                    bundle.putString("url", data);
                }
                mSwipeBackHelper.forward(new Intent(this, WebActivity.class).putExtras(bundle));
            } else if (linkType.equals("notice")) {
                mSwipeBackHelper.forward(new Intent(this, NoticeDetailsActivity.class).putExtra("noticeId", data));
            } else if (linkType.equals("site")) {
                mSwipeBackHelper.forward(new Intent(this, MsgDetailsActivity.class).putExtra("msgId", data));
            } else if (linkType.equals("page")) {
                if (data.equals("mine")) {
                    // Switches MainActivity to its mine tab through that class's static instance
                    // instead of starting a new screen.
                    MainActivity.instance.rbMine.setChecked(true);
                } else if (data.equals("certificate")) {
                    mSwipeBackHelper.forward(new Intent(this, LicensePersonalActivity.class));
                } else if (data.equals("safe")) {
                    mSwipeBackHelper.forward(new Intent(this, SafeActivity.class));
                } else if (data.equals("more")) {

                }
            } else if (linkType.equals("apply")) {
                // The order of checks matters here. With no token the user is sent to login. With
                // a token and the login lock set, the user goes to gesture login. Only an
                // unlocked, logged-in user reaches the server check.
                if (Utils.isEmpty(preferences.getToken())) {
                    mSwipeBackHelper.forward(LoginActivity.class, 0);
                } else if (!preferences.getLoginLock()) {
                    getUserInfo(data);
                } else {
                    mSwipeBackHelper.forward(GestureLoginActivity.class, 0);
                }
            } else if (linkType.equals("applyProcess")) {
                bundle.putString("title", "");
                bundle.putString("url", "https://api.server.example:65401/api/product/goApplyProcess?PROCODE=" + data + "&TOKEN=" + preferences.getToken());
                mSwipeBackHelper.forward(new Intent(this, WebActivity.class).putExtras(bundle));
            } else if (linkType.equals("productList")) {
                bundle.putString("title", "产品列表");
                bundle.putString("url", "https://api.server.example:65401/api/product/list?TYPECODE=" + data + "&TOKEN=" + preferences.getToken());
                mSwipeBackHelper.forward(new Intent(this, WebActivity.class).putExtras(bundle));
            }
        } else if (type.equals("C")) {
            // "0" opens the data URL in the in-app WebActivity without adding a token. "1" hands
            // it to the system as an ACTION_VIEW intent.
            if (linkType.equals("0")) {
                bundle.putString("title", "");
                bundle.putString("url", data);
                mSwipeBackHelper.forward(new Intent(this, WebActivity.class).putExtras(bundle));
            } else if (linkType.equals("1")) {
                mSwipeBackHelper.forward(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
            }
        } else if (type.equals("B")) {
            if (linkType.equals("alipay")) {
                // The package is launched only if it is installed; otherwise a toast asks the user
                // to install it. The second branch below follows the same pattern for another
                // package.
                if (!Utils.isAvilible(this, "com.eg.android.AlipayGphone")) {
                    Utils.showToast(this, "请先安装支付宝app");
                } else {
                    mSwipeBackHelper.forward(getPackageManager().getLaunchIntentForPackage("com.eg.android.AlipayGphone"));
                }
            } else if (linkType.equals("wechat")) {
                if (!Utils.isAvilible(this, "com.tencent.mm")) {
                    Utils.showToast(this, "请先安装微信app");
                } else {
                    mSwipeBackHelper.forward(getPackageManager().getLaunchIntentForPackage("com.tencent.mm"));
                }
            }
        }
    }

    /**
     * Picks the separator that comes before an extra query parameter. "…/a" gets "?" and "…/a?x=1"
     * gets "&".
     */
    private String getRightChar(String url) {
        return url.contains("?") ? "&" : "?";
    }

    private boolean isApiUrl(String url) {
        Uri uri = Uri.parse(url);
        Uri api = Uri.parse("https://api.server.example:65401/api");
        return "https".equalsIgnoreCase(uri.getScheme())
                && api.getHost().equalsIgnoreCase(uri.getHost())
                && uri.getPort() == api.getPort();
    }

    /**
     * code is the product code taken from the link. The server's user flags decide between the
     * apply page, bank binding and real-name verification.
     */
    private void getUserInfo(final String code) {
        Map<String, String> map = new HashMap<>();
        map.put("TOKEN", preferences.getToken());

        AsynHttpRequest.httpPost(false, this, "https://api.server.example:65401/api", "/user/getUserInfo", map, UserInfoResponse.class, new JsonHttpRepSuccessListener<UserInfoResponse>() {
            @Override
            public void onRequestSuccess(UserInfoResponse data, String message) {
                try {
                    // A flag counts as verified only when it equals 1; any other value is treated
                    // as not verified.
                    boolean isRealZzrz = data.userInfo.isRealNameAuth == 1;

                    if (isRealZzrz) {
                        boolean isRealYhrz = data.userInfo.isBankAccountAuth == 1;
                        if (isRealYhrz) {
                            Bundle bundle = new Bundle();
                            bundle.putString("title", "");
                            bundle.putString("url", "https://api.server.example:65401/api/product/goApply?PROCODE=" + code + "&TOKEN=" + preferences.getToken());
                            mSwipeBackHelper.forward(new Intent(MorePageActivity.this, WebActivity.class).putExtras(bundle));
                        } else {
                            Bundle bundle = new Bundle();
                            // With bank binding still pending and no verification run in this
                            // flow, realCode is empty. findBodyCheckReal passes the serial number
                            // in this slot instead.
                            bundle.putString("realCode", "");
                            bundle.putBoolean("isRegister", true);
                            mSwipeBackHelper.forward(new Intent(MorePageActivity.this, BankPersonalActivity.class).putExtras(bundle));
                        }
                    } else {
                        // Opens the dialog only when no verification is in progress. Otherwise a
                        // toast tells the user to wait.
                        if (!isRealChecking) {
                            showConfirmDialog();
                        } else {
                            Utils.showToast(MorePageActivity.this, "实人认证正在进行，请稍候");
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the branching, such as a missing userInfo, is only printed
                    // and the user sees nothing.
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                Utils.showToast(MorePageActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(MorePageActivity.this, "网络开小差啦");
            }
        });
    }

    private void showConfirmDialog() {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this, false, "尚未实名认证！\n是否立即实名认证？", "取消", "实名认证");
            confirmDialog.setOnCancelListener(new ConfirmDialog.OnCancelListener() {
                @Override
                public void onCancelDone(boolean isCancel) {
                    // Verification starts only when the listener reports isCancel as false.
                    if (!isCancel) {
                        requestBodyCheckReal();
                    }
                }
            });
        }

        confirmDialog.show();
    }

    /**
     * 人脸识别
     */
    private void requestBodyCheckReal() {
        // Set before the request is sent, so a tap during the network round trip already sees a
        // check in progress.
        isRealChecking = true;

        Map<String, String> map = new HashMap<>();
        map.put("TOKEN", preferences.getToken());

        AsynHttpRequest.httpPost(false, this, "https://api.server.example:65401/api", "/user/launchPersonAuth", map, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(final RequestBodyCheckResponse data, String message) {
                try {
                    // The server supplies verifyToken for the SDK call and authSeqNo for the later
                    // result query. The SDK reports the outcome through onFinish.
                    RPVerify.start(MorePageActivity.this, data.verifyToken, new RPEventListener() {
                        @Override
                        public void onFinish(RPResult rpResult, String code, String msg) {
                            // A pass alone is not enough: code must also equal "1" before the server
                            // result is queried. The flag stays set until that query returns.
                            if (rpResult == RPResult.AUDIT_PASS) {
                                if (code.equals("1")) {
                                    findBodyCheckReal(data.authSeqNo);
                                } else {
                                    Utils.showToast(MorePageActivity.this, "实人认证不通过");
                                    isRealChecking = false;
                                }
                            } else if (rpResult == RPResult.AUDIT_FAIL) {
                                Utils.loge("---" + rpResult.code + "---" + rpResult.message);
                                Utils.showToast(MorePageActivity.this, "实人认证不通过");
                                isRealChecking = false;
                            } else if (rpResult == RPResult.AUDIT_NOT) {
                                Utils.loge("===" + rpResult.code + "===" + rpResult.message);
                                Utils.showToast(MorePageActivity.this, "未认证或实人认证已取消");
                                isRealChecking = false;
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Clears the flag if starting the SDK throws, so the user can try again from
                    // the dialog.
                    isRealChecking = false;
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                isRealChecking = false;
                Utils.showToast(MorePageActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;
                Utils.showToast(MorePageActivity.this, "网络开小差啦");
            }
        });
    }

    /**
     * 查询实人认证结果
     */
    private void findBodyCheckReal(final String authSeqNo) {
        // Sends the serial number from the verification launch as SERIANO.
        Map<String, String> map = new HashMap<>();
        map.put("TOKEN", preferences.getToken());
        map.put("SERIANO", authSeqNo);

        AsynHttpRequest.httpPost(false, this, "https://api.server.example:65401/api", "/user/queryPersonAuthResult", map, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(RequestBodyCheckResponse data, String message) {
                try {
                    // The flag is cleared first, so it is reset even if building or forwarding the
                    // intent throws. The response body is not read: any success goes to bank
                    // binding with authSeqNo as realCode.
                    isRealChecking = false;

                    Bundle bundle = new Bundle();
                    bundle.putString("realCode", authSeqNo);
                    bundle.putBoolean("isRegister", true);
                    mSwipeBackHelper.forward(new Intent(MorePageActivity.this, BankPersonalActivity.class).putExtras(bundle));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                isRealChecking = false;
                Utils.showToast(MorePageActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;
                Utils.showToast(MorePageActivity.this, "网络开小差啦");
            }
        });
    }
}
