/*
 * Runs a splash-ad screen. It shows the image named by the "adUrl" intent extra and counts down
 * three seconds once Glide has finished, whether the load worked or not. When the count ends, or
 * the user skips, or the screen is restarted, it forwards to MainActivity and finishes. Tapping
 * the image reads the "adClick" extra in "type@linkTo@params" form and routes to an in-app screen,
 * a web page or an external app. For "apply" links it chains several steps: a user-info query, a
 * confirm dialog, real-person verification, a result query and then the bank screen;
 * isRealChecking stops a second verification from starting while one is running.
 */
package com.bravavan.guarantee.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.security.realidentity.RPEventListener;
import com.alibaba.security.realidentity.RPResult;
import com.alibaba.security.realidentity.RPVerify;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.home.NewsDetailsActivity;
import com.bravavan.guarantee.home.NoticeDetailsActivity;
import com.bravavan.guarantee.mine.LicensePersonalActivity;
import com.bravavan.guarantee.mine.MsgDetailsActivity;
import com.bravavan.guarantee.mine.SafeActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.Const;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.RequestBodyCheckResponse;
import com.bravavan.guarantee.response.UserInfoResponse;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.ConfirmDialog;

import java.util.HashMap;
import java.util.Map;

public class AdActivity extends BaseActivity {

    private TextView tvTime;

    private ConfirmDialog confirmDialog;
    /**
     * Set true when the verification request is sent. It is cleared on the failure paths and when
     * the result query answers. While it is true, a user without real-name status gets a toast
     * instead of the confirm dialog.
     */
    private boolean isRealChecking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_ad);
        initViews();
    }

    /**
     * The first countdown tick is not posted here. Only the Glide listener posts it, so the three
     * seconds start after the image has loaded or failed.
     */
    private void initViews() {
        ImageView ivAdPic = findViewById(R.id.iv_ad_pic);
        ivAdPic.setOnClickListener(this);
        tvTime = findViewById(R.id.tv_ad_time);
        findViewById(R.id.tv_ad_skip).setOnClickListener(this);
        // Starts at 3 and is shown as "03". Each tick removes one, so three ticks one second apart
        // reach zero.
        secondValue = 3;
        tvTime.setText(String.format("%02d", secondValue));
        // Both callbacks return false, so Glide still does its default handling: it shows the
        // image, or the error drawable from the options below.
        Glide.with(this).load(getIntent().getStringExtra("adUrl")).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // 广告图加载失败也照常倒计时
                handler.postDelayed(runnable, 1000);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                handler.postDelayed(runnable, 1000);
                return false;
            }
        }).apply(OptionsDefaultLogo(this, 0)).into(ivAdPic);
    }

    /**
     * Builds shared Glide options. imgId is used as the error drawable, the request gets high
     * priority, and DiskCacheStrategy.ALL caches both the source data and the decoded result on
     * disk.
     */
    public static RequestOptions OptionsDefaultLogo(Context context, int imgId) {
        return new RequestOptions()
                .error(imgId)// 加载失败显示图片
                .priority(Priority.HIGH)//指定优先级
                .diskCacheStrategy(DiskCacheStrategy.ALL);// 设置硬盘缓存
    }

    /**
     * Shared by initViews, which sets the start value, and the runnable, which counts it down.
     */
    private int secondValue = 0;
    private Handler handler = new Handler();
    /**
     * Each run lowers the count, shows it with two digits and posts itself again one second later
     * until it reaches zero. Starting from 3 it shows "02", "01", "00" and then goes home, about
     * three seconds after the image settled.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            secondValue--;
            tvTime.setText(String.format("%02d", secondValue));
            if (secondValue == 0) {
                stopThenHome();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void stopThenHome() {
        // Removing the pending tick first means it cannot fire a second forward after this screen
        // has begun to finish.
        handler.removeCallbacks(runnable);
        mSwipeBackHelper.forwardAndFinish(MainActivity.class);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the user comes back here from a screen opened by an ad link, the app goes straight
        // home instead of resuming the stopped countdown.
        stopThenHome();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_ad_pic) {
            linkToPage(getIntent().getStringExtra("adClick"));
        } else if (id == R.id.tv_ad_skip) {
            stopThenHome();
        }
    }

    /**
     * Splits adClick on "@" into type, linkTo and params. For example, "A@product@P01" opens the
     * detail page with PROCODE=P01, "A@product" opens the product list, and a string with no "@"
     * puts the whole string in type, leaving linkTo and params empty.
     */
    private void linkToPage(String adClick) {
        Utils.loge("==============" + adClick);
        // 没有配置链接时不打断倒计时
        if (Utils.isEmpty(adClick)) {
            return;
        }
        // The countdown stops before any branch is chosen, including values that match no branch.
        handler.removeCallbacks(runnable);
        String[] splits = adClick.split("@");
        String type = splits[0];
        // Missing parts default to "", so the equals checks below work on short strings.
        String linkTo = splits.length > 1 ? splits[1] : "";
        String params = "";
        if (splits.length > 2) {
            params = splits[2];
        }
        Bundle mBundle = new Bundle();

        if (type.equals("A")) {//"类型(A apk内部页面 B 第三方拉起 C 单页类广告)"：
            if (linkTo.equals("product")) {//跳转到产品
                if (Utils.isEmpty(params)) {//跳转到产品列表
                    mBundle.putString("title", "产品列表");
                    // Every in-app web page gets the stored token appended as the TOKEN query
                    // parameter.
                    mBundle.putString("url", "https://api.service.example:65401/api" + "/product/list?TOKEN=" + preferences.getToken());
                    mSwipeBackHelper.forward(new Intent(this, WebActivity.class).putExtras(mBundle));
                } else {//调整到产品编号的详情
                    mBundle.putString("title", "产品详情");
                    mBundle.putString("url", "https://api.service.example:65401/api" + "/product/productDetail?PROCODE=" + params + "&TOKEN=" + preferences.getToken());
                    mSwipeBackHelper.forward(new Intent(this, WebActivity.class).putExtras(mBundle));
                }
            } else if (linkTo.equals("post")) {//新闻
                mSwipeBackHelper.forward(new Intent(this, NewsDetailsActivity.class).putExtra("newsId", params));
            } else if (linkTo.equals("h5")) {//跳转到第三方h5拼接上token(如果本身页面已带参数了，请拼接TOKEN参数)
                mBundle.putString("title", "");
                mBundle.putString("url", params + getRightChar(params) + "TOKEN=" + preferences.getToken());
                mSwipeBackHelper.forward(new Intent(this, WebActivity.class).putExtras(mBundle));
            } else if (linkTo.equals("notice")) {//公告
                mSwipeBackHelper.forward(new Intent(this, NoticeDetailsActivity.class).putExtra("noticeId", params));
            } else if (linkTo.equals("site")) {//站内信
                mSwipeBackHelper.forward(new Intent(this, MsgDetailsActivity.class).putExtra("msgId", params));
            } else if (linkTo.equals("page")) {
                if (params.equals("home")) {//首页
                    // Const.lastIndex is reset to 0 before MainActivity opens. The "mine" branch
                    // below does the same and also adds the isMine extra.
                    Const.lastIndex = 0;
                    mSwipeBackHelper.forward(new Intent(this, MainActivity.class));
                    App.getInstance().exit();
                } else if (params.equals("mine")) {//“我的”页
                    Const.lastIndex = 0;
                    mSwipeBackHelper.forward(new Intent(this, MainActivity.class).putExtra("isMine", true));
                    App.getInstance().exit();
                } else if (params.equals("certificate")) {//我的证件
                    mSwipeBackHelper.forward(new Intent(this, LicensePersonalActivity.class));
                } else if (params.equals("safe")) {//安全中心
                    mSwipeBackHelper.forward(new Intent(this, SafeActivity.class));
                } else if (params.equals("more")) {//更多

                }
            } else if (linkTo.equals("apply")) {//跳转到对应的产品编号申请页
                // Three cases: no token opens the login screen, a set login lock opens gesture
                // login, and otherwise the user info is fetched with the product code in params.
                if (Utils.isEmpty(preferences.getToken())) {//跳转登录
                    mSwipeBackHelper.forward(LoginActivity.class, 0);
                } else {//已登录：查询用户信息或手势解锁
                    if (!preferences.getLoginLock()) {
                        getUserInfo(params);
                    } else {
                        mSwipeBackHelper.forward(GestureLoginActivity.class, 0);
                    }
                }
            } else if (linkTo.equals("applyProcess")) {//跳转到对应产品编号的流程处
                mBundle.putString("title", "");
                mBundle.putString("url", "https://api.service.example:65401/api" + "/product/goApplyProcess?PROCODE=" + params + "&TOKEN=" + preferences.getToken());
                mSwipeBackHelper.forward(new Intent(this, WebActivity.class).putExtras(mBundle));
            } else if (linkTo.equals("productList")) {//跳转到产品列表，传类型编号
                mBundle.putString("title", "产品列表");
                mBundle.putString("url", "https://api.service.example:65401/api" + "/product/list?TYPECODE=" + params + "&TOKEN=" + preferences.getToken());
                mSwipeBackHelper.forward(new Intent(this, WebActivity.class).putExtras(mBundle));
            }
        } else if (type.equals("C")) {//单页类广告

            // Single-page ads ignore the token. "0" opens params as given in the in-app
            // WebActivity, and "1" hands it to the system with ACTION_VIEW.
            if (linkTo.equals("0")) {//跳转到内置web
                mBundle.putString("title", "");
                mBundle.putString("url", params);
                mSwipeBackHelper.forward(new Intent(this, WebActivity.class).putExtras(mBundle));
            } else if (linkTo.equals("1")) {//系统打开网络url
                mSwipeBackHelper.forward(new Intent(Intent.ACTION_VIEW, Uri.parse(params)));
            }

        } else if (type.equals("B")) {//第三方拉起
            if (linkTo.equals("alipay")) {
                // If the package check fails, a toast asks the user to install the app. Otherwise
                // the package's launch intent is forwarded.
                if (!Utils.isAvilible(this, "com.eg.android.AlipayGphone")) {
                    Utils.showToast(this, "请先安装支付宝app");
                } else {
                    mSwipeBackHelper.forward(getPackageManager().getLaunchIntentForPackage("com.eg.android.AlipayGphone"));
                }
            } else if (linkTo.equals("wechat")) {
                if (!Utils.isAvilible(this, "com.tencent.mm")) {
                    Utils.showToast(this, "请先安装微信app");
                } else {
                    mSwipeBackHelper.forward(getPackageManager().getLaunchIntentForPackage("com.tencent.mm"));
                }
            }
        }
    }

    /**
     * Returns "&" when the URL already has a query string and "?" otherwise.
     */
    private String getRightChar(String url) {
        if (url.contains("?")) {
            return "&";
        } else {
            return "?";
        }
    }


    /**
     * 查询用户信息
     */
    private void getUserInfo(String proCode) {
        // Sends the token and picks the next step from the user info. Real-name and bank checks
        // both set: the apply web page for proCode. Real-name only: BankPersonalActivity with an
        // empty realCode. No real name: the confirm dialog, unless a verification is already
        // running.
        Map<String, String> params = new HashMap<String, String>();
        params.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(false, this,
                "https://api.service.example:65401/api", "/user/getUserInfo", params,
                UserInfoResponse.class,
                new JsonHttpRepSuccessListener<UserInfoResponse>() {
                    @Override
                    public void onRequestSuccess(UserInfoResponse response, String msg) {
                        // Any exception while reading the response is caught and printed,
                        // including a null userInfo. In that case nothing is opened.
                        try {
                            // Only the value 1 counts as verified. Any other number takes the
                            // not-verified path.
                            boolean isRealName = response.userInfo.isRealNameAuth == 1;
                            if (isRealName) {
                                if (response.userInfo.isBankAccountAuth == 1) {//是否银行卡认证
                                    Bundle mBundle = new Bundle();
                                    mBundle.putString("title", "");
                                    mBundle.putString("url", "https://api.service.example:65401/api" + "/product/goApply?PROCODE=" + proCode + "&TOKEN=" + preferences.getToken());
                                    mSwipeBackHelper.forward(new Intent(AdActivity.this, WebActivity.class).putExtras(mBundle));
                                } else {
                                    Bundle mBundle = new Bundle();
                                    mBundle.putString("realCode", "");
                                    mBundle.putBoolean("isRegister", true);
                                    mSwipeBackHelper.forward(new Intent(AdActivity.this, BankPersonalActivity.class).putExtras(mBundle));
                                }
                            } else {
                                if (!isRealChecking) {
                                    showConfirmDialog();
                                } else {
                                    Utils.showToast(AdActivity.this, "实人认证正在进行，请稍候");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        Utils.showToast(AdActivity.this, msg);
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(AdActivity.this, "网络开小差啦");
                    }
                });
    }


    /**
     * 确定取消弹框
     */
    private void showConfirmDialog() {
        // The dialog and its listener are created once and reused on later calls.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this, false, "尚未实名认证！\n是否立即实名认证？", "取消", "实名认证");
            confirmDialog.setOnCancelListener(new ConfirmDialog.OnCancelListener() {
                @Override
                public void onCancelDone(boolean isOk) {
                    // Verification starts only when the callback passes false; true does nothing.
                    if (!isOk) {
                        requestBodyCheckReal();// 实人认证
                    }
                }
            });
        }
        confirmDialog.show();
    }

    /**
     * 申请实人认证
     */
    private void requestBodyCheckReal() {
        // Set before the request goes out, so taps during the network call already see a check in
        // progress.
        isRealChecking = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(false, this,
                "https://api.service.example:65401/api", "/user/launchPersonAuth", params,
                RequestBodyCheckResponse.class,
                new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
                    @Override
                    public void onRequestSuccess(RequestBodyCheckResponse response, String msg) {
                        try {
                            // Opens the SDK's verification flow with the verifyToken from the
                            // server. The result arrives in onFinish.
                            RPVerify.start(AdActivity.this, response.verifyToken, new RPEventListener() {
                                @Override
                                public void onFinish(RPResult auditResult, String code, String message) {
                                    // A pass only counts when code is "1". A pass with any other
                                    // code is reported as a failure and clears the flag.
                                    if (auditResult == RPResult.AUDIT_PASS) {
                                        //认证通过
                                        if (code.equals("1")) {
                                            // The flag stays true here and is cleared by
                                            // findBodyCheckReal's callbacks.
                                            findBodyCheckReal(response.authSeqNo);// 获取认证信息
                                        } else {
                                            Utils.showToast(AdActivity.this, "实人认证不通过");
                                            isRealChecking = false;
                                        }
                                    } else if (auditResult == RPResult.AUDIT_FAIL) {
                                        //认证不通过
                                        Utils.loge("---" + auditResult.code + "---" + auditResult.message);
                                        Utils.showToast(AdActivity.this, "实人认证不通过");
                                        isRealChecking = false;
                                    } else if (auditResult == RPResult.AUDIT_NOT) {
                                        //未认证
                                        Utils.loge("===" + auditResult.code + "===" + auditResult.message);
                                        Utils.showToast(AdActivity.this, "未认证或实人认证已取消");
                                        isRealChecking = false;
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure to start the SDK clears the flag so the dialog can be used
                            // again.
                            isRealChecking = false;
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        isRealChecking = false;
                        Utils.showToast(AdActivity.this, msg);
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        isRealChecking = false;
                        Utils.showToast(AdActivity.this, "网络开小差啦");
                    }
                });
    }

    /**
     * 实人校验结果查询
     */
    private void findBodyCheckReal(final String authSeqNo) {
        // Sends the token and the verification serial number. Any success response clears the flag
        // and opens BankPersonalActivity with authSeqNo as realCode and isRegister set. The
        // response body itself is not read.
        Map<String, String> params = new HashMap<String, String>();
        params.put("TOKEN", preferences.getToken());
        params.put("SERIANO", authSeqNo);
        AsynHttpRequest.httpPost(false, this,
                "https://api.service.example:65401/api", "/user/queryPersonAuthResult", params,
                RequestBodyCheckResponse.class,
                new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
                    @Override
                    public void onRequestSuccess(RequestBodyCheckResponse response, String msg) {
                        try {
                            isRealChecking = false;
                            Bundle mBundle = new Bundle();
                            mBundle.putString("realCode", authSeqNo);
                            mBundle.putBoolean("isRegister", true);
                            mSwipeBackHelper.forward(new Intent(AdActivity.this, BankPersonalActivity.class).putExtras(mBundle));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        isRealChecking = false;
                        Utils.showToast(AdActivity.this, msg);
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        isRealChecking = false;
                        Utils.showToast(AdActivity.this, "网络开小差啦");
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 页面关闭后不再跳转
        handler.removeCallbacks(runnable);
    }
}
