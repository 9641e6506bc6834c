/*
 * Receives JPush SDK callbacks; most of them only log. When a notification is opened, its extras
 * JSON supplies a "linkTo" string that linkToPage splits on "@" into an action, a type and an
 * optional value. These open in-app pages, web pages with the stored token appended, the external
 * browser or another installed app. The "apply" type starts an asynchronous chain: getUserInfo
 * checks the real-name and bank-account flags and opens the apply page, the bank page, or a
 * confirm dialog. Confirming the dialog runs requestBodyCheckReal, then the RPVerify SDK, then
 * findBodyCheckReal, and finally opens the bank page. The instance fields isRealChecking and
 * confirmDialog are shared by these callbacks.
 */
package com.bravavan.guarantee.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.alibaba.security.realidentity.RPEventListener;
import com.alibaba.security.realidentity.RPResult;
import com.alibaba.security.realidentity.RPVerify;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.activity.BankPersonalActivity;
import com.bravavan.guarantee.activity.LoginActivity;
import com.bravavan.guarantee.activity.MainActivity;
import com.bravavan.guarantee.activity.WebActivity;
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
import com.bravavan.guarantee.tools.MyPreferences;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.ConfirmDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 极光推送Receiver
 */
public class PushMessageReceiver extends JPushMessageReceiver {
    private static final String TAG = "PushMessageReceiver";

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        Log.e(TAG, "[onMessage] " + customMessage);
        processCustomMessage(context, customMessage);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        Log.e(TAG, "[onNotifyMessageOpened] " + message);
        try {
            // If the extras are missing, are not JSON, or lack a "linkTo" key, an exception is
            // thrown and caught below, and no page opens.
            String extras = message.notificationExtras;
            JSONObject jsonObject = new JSONObject(extras);
            String linkTo = jsonObject.getString("linkTo");
            // "A@post@xxxx"
            linkToPage(context, linkTo);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void linkToPage(Context context, String linkTo) {
        Utils.loge("==============" + linkTo);
        if (Utils.isEmpty(linkTo)) {
            return;
        }
        // Example: "A@post@123" gives action "A", type "post" and value "123". "A@post@" gives
        // only two elements, because split drops trailing empty strings, so value becomes "". A
        // string with no "@" has a single element, so links[1] throws and the caller's catch
        // handles it.
        String[] links = linkTo.split("@");
        String action = links[0];
        String type = links[1];
        String value;
        if (links.length > 2) {
            value = links[2];
        } else {
            value = "";
        }
        // WebActivity reads "title" and "url" from this bundle. The other branches pass their IDs
        // as single extras instead.
        Bundle bundle = new Bundle();
        if (action.equals("A")) {//app
            if (type.equals("product")) {// 产品详情
                if (Utils.isEmpty(value)) {
                    bundle.putString("title", "产品列表");
                    bundle.putString("url", "https://api.service.example:65401/api/product/list?" + "TOKEN=" + MyPreferences.getInstance(context).getToken());
                    // FLAG_ACTIVITY_NEW_TASK is needed because the context here comes from the
                    // receiver, not from an activity. The same flags are repeated in every launch
                    // below.
                    context.startActivity(new Intent(context, WebActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle));
                } else {
                    bundle.putString("title", "产品详情");
                    bundle.putString("url", "https://api.service.example:65401/api/product/productDetail?PROCODE=" + value + "&TOKEN=" + MyPreferences.getInstance(context).getToken());
                    context.startActivity(new Intent(context, WebActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle));
                }
            } else if (type.equals("post")) {// 新闻详情
                // value is passed as the news ID without a check, so "A@post" opens the detail
                // page with an empty ID.
                context.startActivity(new Intent(context, NewsDetailsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("newsId", value));
            } else if (type.equals("h5")) {// 自定义h5
                bundle.putString("title", "");
                // getRightChar picks the separator before the token. Example: value "page?id=1"
                // becomes "page?id=1&TOKEN=t", and value "page" becomes "page?TOKEN=t".
                bundle.putString("url", value + getRightChar(value) + "TOKEN=" + MyPreferences.getInstance(context).getToken());
                context.startActivity(new Intent(context, WebActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle));
            } else if (type.equals("notice")) {// 公告详情
                context.startActivity(new Intent(context, NoticeDetailsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("noticeId", value));
            } else if (type.equals("site")) {// 站内信详情
                context.startActivity(new Intent(context, MsgDetailsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("msgId", value));
            } else if (type.equals("page")) {// app页面直达
                if (value.equals("home")) {// 主页面
                    // lastIndex is reset to 0 before MainActivity starts. The "mine" branch does
                    // the same and adds isMine=true. Both call App.exit() after the launch.
                    Const.lastIndex = 0;
                    context.startActivity(new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK));
                    App.getInstance().exit();
                } else if (value.equals("mine")) {// 我的页面
                    Const.lastIndex = 0;
                    context.startActivity(new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("isMine", true));
                    App.getInstance().exit();
                } else if (value.equals("certificate")) {// 营业执照页面
                    context.startActivity(new Intent(context, LicensePersonalActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (value.equals("safe")) {// 账户安全
                    context.startActivity(new Intent(context, SafeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (value.equals("more")) {
                }
            } else if (type.equals("apply")) {// 立即申请推送的链接
                // The user must be logged in before applying. With a token, getUserInfo decides
                // the next page and receives value as the product code.
                if (Utils.isEmpty(MyPreferences.getInstance(context).getToken())) {// token值为空，先登录
                    context.startActivity(new Intent(context, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {// token值不为空，去抓取userInfo
                    getUserInfo(context, value);
                }
            } else if (type.equals("applyProcess")) {// 申请流程
                bundle.putString("title", "");
                bundle.putString("url", "https://api.service.example:65401/api/product/goApplyProcess?PROCODE=" + value + "&TOKEN=" + MyPreferences.getInstance(context).getToken());
                context.startActivity(new Intent(context, WebActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle));
            } else if (type.equals("productList")) {// 产品列表
                bundle.putString("title", "产品列表");
                bundle.putString("url", "https://api.service.example:65401/api/product/list?TYPECODE=" + value + "&TOKEN=" + MyPreferences.getInstance(context).getToken());
                context.startActivity(new Intent(context, WebActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle));
            }
        } else if (action.equals("C")) {//外链
            // Type "0" loads value in the in-app WebView without appending the token, and type "1"
            // hands it to any app that handles ACTION_VIEW. Other types do nothing.
            if (type.equals("0")) {//WebView方式
                bundle.putString("title", "");
                bundle.putString("url", value);
                context.startActivity(new Intent(context, WebActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle));
            } else if (type.equals("1")) {//外部浏览器方式
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (action.equals("B")) {//第三方app
            if (type.equals("alipay")) {// 支付宝
                // Checks that the package is installed before asking PackageManager for its launch
                // intent; otherwise a toast asks the user to install the app.
                boolean appInstalled = Utils.isAvilible(context, "com.eg.android.AlipayGphone");
                if (appInstalled) {
                    PackageManager packageManager = context.getPackageManager();
                    Intent intent = packageManager.getLaunchIntentForPackage("com.eg.android.AlipayGphone");
                    context.startActivity(intent);
                } else {
                    Utils.showToast(context, "请先安装支付宝app");
                }
            } else if (type.equals("wechat")) {// 微信
                boolean appInstalled = Utils.isAvilible(context, "com.tencent.mm");
                if (appInstalled) {
                    PackageManager packageManager = context.getPackageManager();
                    Intent intent = packageManager.getLaunchIntentForPackage("com.tencent.mm");
                    context.startActivity(intent);
                } else {
                    Utils.showToast(context, "请先安装微信app");
                }
            }
        }
    }

    /**
     * Returns "&" when the URL already has a query string and "?" when it has none.
     */
    private String getRightChar(String url) {
        return url.contains("?") ? "&" : "?";
    }

    private void processCustomMessage(Context context, CustomMessage customMessage) {

    }

    @Override
    public void onMultiActionClicked(Context context, Intent intent) {
        Log.e(TAG, "[onMultiActionClicked] 用户点击了通知栏按钮");
        Bundle bundle = intent.getExtras();
        // Chooses the log message by the action extra of the clicked button. A null extra returns
        // after a debug log.
        String nActionExtra = bundle.getString("cn.jpush.android.NOTIFIACATION_ACTION_EXTRA");

        //开发者根据不同 Action 携带的 extra 字段来分配不同的动作。
        if (nActionExtra == null) {
            Log.d(TAG, "ACTION_NOTIFICATION_CLICK_ACTION nActionExtra is null");
            return;
        }
        if (nActionExtra.equals("my_extra1")) {
            Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮一");
        } else if (nActionExtra.equals("my_extra2")) {
            Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮二");
        } else if (nActionExtra.equals("my_extra3")) {
            Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮三");
        } else {
            Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮未定义");
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        Log.e(TAG, "[onNotifyMessageArrived] " + message);
    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
        Log.e(TAG, "[onNotifyMessageDismiss] " + message);
    }

    @Override
    public void onRegister(Context context, String registrationId) {
        Log.e(TAG, "[onRegister] " + registrationId);
    }

    @Override
    public void onConnected(Context context, boolean isConnected) {
        Log.e(TAG, "[onConnected] " + isConnected);
    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        Log.e(TAG, "[onCommandResult] " + cmdMessage);
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onCheckTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onMobileNumberOperatorResult(context, jPushMessage);
    }

    @Override
    public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
        super.onNotificationSettingsCheck(context, isOn, source);
        Log.e(TAG, "[onNotificationSettingsCheck] isOn:" + isOn + ",source:" + source);
    }

    /**
     * value is the product code from the push link and is only used in the apply URL. The chosen
     * page depends on the userInfo flags in the response.
     */
    private void getUserInfo(Context context, String value) {
        final Map<String, String> param = new HashMap<>();
        param.put("TOKEN", MyPreferences.getInstance(context).getToken());
        AsynHttpRequest.httpPost(false, context, "https://api.service.example:65401/api", "/user/getUserInfo", param, UserInfoResponse.class, new JsonHttpRepSuccessListener<UserInfoResponse>() {
            @Override
            public void onRequestSuccess(UserInfoResponse response, String msg) {
                try {
                    // Only the value 1 counts as verified. Any other value, including 0, takes the
                    // real-name branch.
                    boolean isRealNameAuth = response.userInfo.isRealNameAuth == 1;
                    if (isRealNameAuth) {// 已实名认证
                        // As above, a bank-account flag other than 1 sends the user to
                        // BankPersonalActivity with an empty realCode.
                        if (response.userInfo.isBankAccountAuth == 1) {// 已完成对私账户
                            // 打开申请页面，url 带上 token
                            Bundle bundle = new Bundle();
                            bundle.putString("title", "");
                            bundle.putString("url", "https://api.service.example:65401/api/product/goApply?PROCODE=" + value + "&TOKEN=" + MyPreferences.getInstance(context).getToken());
                            context.startActivity(new Intent(context, WebActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle));
                        } else {// 未完成对私账户
                            // 打开银行卡信息
                            Bundle bundle = new Bundle();
                            bundle.putString("realCode", "");
                            bundle.putBoolean("isRegister", true);
                            context.startActivity(new Intent(context, BankPersonalActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle));
                        }
                    } else {// 未实名认证
                        // 打开实名认证
                        if (!isRealChecking) {
                            // 对话框要显示在页面上，不能用广播的 Context：用最上层打开的页面；没有打开的页面时打开“我的”页面去实名认证
                            List<Activity> pages = App.getInstance().activityList;
                            // App.activityList is treated as ordered from oldest to newest, so its
                            // last element is used as the host page for the dialog.
                            if (pages.isEmpty()) {
                                Const.lastIndex = 0;
                                context.startActivity(new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("isMine", true));
                            } else {
                                showConfirmDialog(pages.get(pages.size() - 1));
                            }
                        } else {
                            // isRealChecking stays true from requestBodyCheckReal until a final
                            // callback resets it. Another "apply" push during that time only shows
                            // this toast.
                            Utils.showToast(context, "实人认证正在进行，请稍候");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String errorCode, String errorMsg) {
                // A failure reported by the server shows the server's message, while onError below
                // covers transport failures with a fixed message.
                Utils.showToast(context, errorMsg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(context, "网络开小差啦");
            }
        });
    }

    /**
     * Created lazily on the first show and then reused. Its context and listener are bound at
     * creation, so later calls reuse the first activity passed in.
     */
    private ConfirmDialog confirmDialog;

    private void showConfirmDialog(Context context) {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(context, false, "尚未实名认证！\n是否立即实名认证？", "取消", "实名认证");
            confirmDialog.setOnCancelListener(new ConfirmDialog.OnCancelListener() {
                @Override
                public void onCancelDone(boolean isCancel) {
                    // When isCancel is reported, the dialog simply closes. Otherwise real-person
                    // verification starts in the context captured when the dialog was created.
                    if (isCancel) {
                        return;
                    }
                    requestBodyCheckReal(context);
                }
            });
        }
        confirmDialog.show();
    }

    private void requestBodyCheckReal(Context context) {
        // Set before the request is sent, so that the whole server, SDK and query chain counts as
        // "in progress". Every failure path below clears it again.
        isRealChecking = true;
        final Map<String, String> param = new HashMap<>();
        param.put("TOKEN", MyPreferences.getInstance(context).getToken());
        AsynHttpRequest.httpPost(false, context, "https://api.service.example:65401/api", "/user/launchPersonAuth", param, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(RequestBodyCheckResponse response, String msg) {
                try {
                    // The verifyToken issued by the launch endpoint starts the RPVerify flow, and
                    // onFinish reports a pass, a fail, or "not verified" when the user quits.
                    RPVerify.start(context, response.verifyToken, new RPEventListener() {
                        @Override
                        public void onFinish(RPResult auditResult, String code, String msg) {
                            if (auditResult == RPResult.AUDIT_PASS) { // 认证通过
                                // A pass counts only when code is "1"; the authSeqNo from the
                                // launch response is then sent to the result query. Any other code
                                // is treated as a failure.
                                if (code.equals("1")) {
                                    findBodyCheckReal(context, response.authSeqNo);
                                } else {
                                    Utils.showToast(context, "实人认证不通过");
                                    isRealChecking = false;
                                }
                            } else if (auditResult == RPResult.AUDIT_FAIL) { // 认证不通过
                                Utils.loge("---" + auditResult.code + "---" + auditResult.message);
                                Utils.showToast(context, "实人认证不通过");
                                isRealChecking = false;
                            } else if (auditResult == RPResult.AUDIT_NOT) {// 未认证（用户主动退出）
                                Utils.loge("===" + auditResult.code + "===" + auditResult.message);
                                Utils.showToast(context, "未认证或实人认证已取消");
                                isRealChecking = false;
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Clearing the flag when the SDK fails to start lets the user try again on the
                    // next "apply" push.
                    isRealChecking = false;
                }
            }

            @Override
            public void onRequestFail(String errorCode, String errorMsg) {
                isRealChecking = false;
                Utils.showToast(context, errorMsg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;
                Utils.showToast(context, "网络开小差啦");
            }
        });
    }

    /**
     * True while a verification chain runs. It is cleared on every failure, on the not-verified
     * outcome, and when the result query returns. It is per instance, so it only guards callbacks
     * on this receiver object.
     */
    private boolean isRealChecking = false;

    /**
     * code is the authSeqNo from the launch step and is sent as SERIANO. On success it is passed
     * as realCode to BankPersonalActivity, and the response body is not read.
     */
    private void findBodyCheckReal(final Context context, final String code) {
        final Map<String, String> param = new HashMap<>();
        param.put("TOKEN", MyPreferences.getInstance(context).getToken());
        param.put("SERIANO", code);
        AsynHttpRequest.httpPost(false, context, "https://api.service.example:65401/api", "/user/queryPersonAuthResult", param, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(RequestBodyCheckResponse response, String msg) {
                try {
                    // The flag is cleared before the activity starts, so it is reset even if
                    // startActivity throws.
                    isRealChecking = false;
                    Bundle bundle = new Bundle();
                    bundle.putString("realCode", code);
                    bundle.putBoolean("isRegister", true);
                    context.startActivity(new Intent(context, BankPersonalActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String errorCode, String errorMsg) {
                // Both failure callbacks clear the flag as well, so a failed query does not block
                // a later verification.
                isRealChecking = false;
                Utils.showToast(context, errorMsg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;
                Utils.showToast(context, "网络开小差啦");
            }
        });
    }

}
