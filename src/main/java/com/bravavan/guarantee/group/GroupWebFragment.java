/*
 * Hosts an embedded web view that shows the group page and registers this fragment as the
 * JavaScript object "wv", so page scripts can call the bridge methods to open native screens,
 * dial, message, download files or start identity checks. Bridge calls that touch views or
 * permissions are posted to the main thread. Real-person verification runs as a chain: a launch
 * request, the SDK verification, a result query, then a screen or a signing request whose outcome
 * reloads the page. The chain shares isRealChecking and the signing fields. The page client keeps
 * the title, back and close buttons and the bottom bar in step with the current URL.
 */
package com.bravavan.guarantee.group;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.security.realidentity.RPEventListener;
import com.alibaba.security.realidentity.RPResult;
import com.alibaba.security.realidentity.RPVerify;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BankCompanyActivity;
import com.bravavan.guarantee.activity.BankPersonalActivity;
import com.bravavan.guarantee.activity.BaseFragment;
import com.bravavan.guarantee.activity.BaseFragmentActivity;
import com.bravavan.guarantee.activity.LoginActivity;
import com.bravavan.guarantee.activity.MainActivity;
import com.bravavan.guarantee.mine.AddCompanyActivity;
import com.bravavan.guarantee.mine.AddCompanyConfirmActivity;
import com.bravavan.guarantee.mine.CheckBankCardActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.project.ProjectInfoActivity;
import com.bravavan.guarantee.response.CheckBankInfoResponse;
import com.bravavan.guarantee.response.RequestBodyCheckResponse;
import com.bravavan.guarantee.response.SignResponse;
import com.bravavan.guarantee.tools.AppDownloadManager;
import com.bravavan.guarantee.tools.StatusBarUtil;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.ApplyDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GroupWebFragment extends BaseFragment {

    /**
     * Created once in initView and kept for the fragment's life, because the inflated view is
     * cached and reused.
     */
    public WebView webView;
    /**
     * Request code checked in onActivityResult; only a result with this code delivers a chosen
     * file to a pending callback.
     */
    public static final int FCR = 1;
    public View view;
    /**
     * Single-file chooser callback for API levels below 21; public, so other code may set it,
     * while onActivityResult only reads, answers and clears it.
     */
    public ValueCallback<Uri> mUM;
    /**
     * Multi-file chooser callback for API 21 and up; answered at most once and then set to null in
     * onActivityResult.
     */
    public ValueCallback<Uri[]> mUMA;
    /**
     * String parsed as the fallback Uri in onActivityResult when a successful file-chooser result
     * arrives with no Intent.
     */
    public String mCM;
    private ProgressBar progressbar;
    /**
     * Created in initView; its update listener drives the share dialog once a download has
     * finished.
     */
    private AppDownloadManager mDownloadManager;
    //权限组(储存权限)
    private static final String[] permissionsGroup = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    //实人认证用
    private boolean isRealChecking = false;
    /**
     * Set before a load whose history should be wiped; doUpdateVisitedHistory consumes it, and
     * onPageStarted drops it for any URL that lacks "/product/productDetail".
     */
    public boolean needClearHistory = false;
    /**
     * Filled by goFileSignFaceAuth and read later by sign() and the reload URLs, so a new signing
     * request overwrites the values of an earlier one.
     */
    private String FILEID, IDNO, ESIGNBY, NAME, PHONE, PROJECTID, SIGNTYPE;
    public String goLoginUrl = "";//最近开始加载的页面url

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once, so initView and the first page load run once per
        // fragment instance; later calls reuse the same view and web view.
        if (view == null) {
            // Inflated with a null parent, so the layout is not attached here; the container adds
            // the returned view.
            view = inflater.inflate(R.layout.activity_web_blue, null);
            initView(view);
        }
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.i("WebView", "集团检测第一次无法加载问题跟踪，本方法为onHiddenChanged进入.");
        super.onHiddenChanged(hidden);
        // Each time the fragment becomes visible it reloads the group page, which drops whatever
        // sub-page was open before.
        if (!hidden) {
            StatusBarUtil.setLightMode(activity);
            webView.loadUrl("https://api.sample-host.example:65401/api/main/groupInfo");
        }
        Log.i("WebView", "集团检测第一次无法加载问题跟踪，本方法为onHiddenChanged结束.");
    }

    //分享到的弹框
    private ApplyDialog confirmDialog;
    /**
     * Path of the last finished download, set by the update listener and read when the share
     * dialog's button is pressed.
     */
    private String path;

    private void showCheckDialog() {
        // The dialog and its listener are built only once; the listener reads the path field at
        // click time, so a reused dialog always shares the most recent download.
        if (confirmDialog == null) {
            confirmDialog = new ApplyDialog(activity, "下载完成，此文件在手机内存\n根目录下的“sxdb”目录下", "确定");
            confirmDialog.setOnApplySubmitListener(new ApplyDialog.OnApplySubmitListener() {
                @Override
                public void onApply() {
                    confirmDialog.dismiss();
                    try {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.setAction(Intent.ACTION_SEND);
                        // 由文件得到uri
                        int targetSdkVersion = activity.getApplicationInfo().targetSdkVersion;
                        File file = new File(path);
                        Uri shareUri = null;
                        // Both the app's target SDK and the device must be at least API 24 (N) to
                        // use a content Uri; for example, target 28 on an API 23 device takes the
                        // file Uri branch.
                        if (targetSdkVersion >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // FileProvider throws if this authority has no matching provider
                            // declared, and the catch below then only prints the stack trace.
                            shareUri = FileProvider.getUriForFile(activity, "com.bravavan.guarantee.provider", file);
                        } else {
                            // Android 7.0以前
                            shareUri = Uri.fromFile(file);
                        }
                        intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                        intent.setType("*/*");//此处可发送多种文件
                        startActivity(Intent.createChooser(intent, "分享到："));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        confirmDialog.show();
    }

    //创建一个Handler
    private Handler handler = new Handler();
    //创建runnable
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Setting handler to null makes the update listener skip later posts, so one download
            // shows the dialog at most once, until goFileDownload creates a new handler.
            handler.removeCallbacks(this);
            showCheckDialog();
            handler = null;
        }
    };

    //方法请求权限
    private void requestPermission(final String infoJson) {
        // RxPermissions is built on this fragment and must be created on the main thread; makeSeal
        // posts here for that reason.
        RxPermissions rxPermission = new RxPermissions(this);
        // The request emits one combined value that is true only when both storage permissions are
        // granted, so a partial grant counts as a refusal.
        rxPermission.request(permissionsGroup)
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Boolean granted) {
                        if (granted) {
                            enterProjectInfo(infoJson);
                        } else {
                            Utils.showToast(activity, "请先打开权限设置，否则无法正常使用");
                        }
                    }

                    // Errors from the permission stream are dropped, so neither the project screen
                    // nor the toast appears in that case.
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Wires the download manager, web settings, page client and JS bridge, then loads the group
     * page; called once from onCreateView.
     */
    public void initView(View view) {
        Log.i("WebView", "InitView集团页面，检测第一次无法加载问题跟踪");
        setBackHidden(view);
        setTitles(view, "集团");
        mDownloadManager = new AppDownloadManager(activity);
        mDownloadManager.setUpdateListener(new AppDownloadManager.OnUpdateListener() {
            @Override
            public void update(int read, int count, String path) {
                // Only the final progress update, when read equals count, schedules the share
                // dialog, one second later; the null check blocks a repeat after the runnable has
                // cleared the handler.
                if (read == count) {
                    if (handler != null) {
                        GroupWebFragment.this.path = path;
                        handler.postDelayed(runnable, 1000);
                    }
                }
            }
        });
        progressbar = view.findViewById(R.id.progressBar);
        activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        webView = view.findViewById(R.id.webView);
        // The listener computes a target name and path in the public Downloads folder but starts
        // nothing itself; page downloads go through goFileDownload instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                        + File.separator + fileName;
            }
        });
        WebSettings webSettings = webView.getSettings();
        //让WebView能够执行javaScript
        webSettings.setJavaScriptEnabled(true);
        // 设置WebView缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 设置此属性，可任意比例缩放。
        webSettings.setUseWideViewPort(true);
        // 可任意比例缩放。大视图模式
        webSettings.setLoadWithOverviewMode(true);
        // 自适应屏幕
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(false);
        // 设置内置的缩放控件。
        webSettings.setBuiltInZoomControls(false);
        // 支持js打开新的窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 启用或禁用html5数据储存接口
        webSettings.setDatabaseEnabled(true);
        // 启用或禁用地理定位
        webSettings.setGeolocationEnabled(true);
        // 设置定位的数据库路径
        String dir = activity.getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setGeolocationDatabasePath(dir);
        // 启用或禁用DOM储存API
        webSettings.setDomStorageEnabled(true);
        // 允许访问文件
        webSettings.setAllowFileAccess(true);
        // 混合内容加载处理（从不允许）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setWebViewClient(new Callback());
        Log.i("WebView", "InitView集团页面，设置LoadURL地址，检测第一次无法加载问题跟踪");
        // Page scripts call the methods marked @JavascriptInterface through the object name "wv";
        // it is added before the first load so the group page can use it at once.
        webView.addJavascriptInterface(this, "wv");
        webView.loadUrl("https://api.sample-host.example:65401/api/main/groupInfo");
    }

    /**
     * Opens the project screen with the raw JSON passed on as an extra; reached only after storage
     * permission is granted.
     */
    private void enterProjectInfo(final String infoJson) {
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, ProjectInfoActivity.class)
                .putExtra("infoJson", infoJson));
    }

    /**
     * Bridge entry from the page; the JSON is passed through unchanged to requestPermission and
     * then to the project screen.
     */
    @JavascriptInterface
    public void makeSeal(final String infoJson) {
        class MyThread implements Runnable {
            @Override
            public void run() {
                requestPermission(infoJson);
            }
        }
        // 切换到主线程请求权限
        new Handler(Looper.getMainLooper()).post(new MyThread());
    }

    @JavascriptInterface
    public void addCompany() {
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(AddCompanyActivity.class, 0);
    }

    @JavascriptInterface
    public void goRealNameAuth() {
        // Unlike goFileSignFaceAuth, this path does not check isRealChecking before starting, so a
        // second call while one is running starts another verification.
        requestBodyCheckReal();
    }

    @JavascriptInterface
    public void backToProList() {
        // loadUrl must run on the UI thread, so the load is posted; the flag below is set at once
        // on the bridge thread, before the posted load runs.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // The project list URL carries the saved token as its TOKEN query value.
                webView.loadUrl("https://api.sample-host.example:65401/api/project/list?TOKEN=" + preferences.getToken());
            }
        });
        needClearHistory = true;
    }

    /**
     * Logs out: stops push delivery, clears all saved preferences (so later token reads no longer
     * return the old session), then opens the login screen.
     */
    @JavascriptInterface
    public void goLogin() {
        JPushInterface.stopPush(activity);
        preferences.clear();
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(LoginActivity.class, 0);
    }

    @JavascriptInterface
    public void goAlipay(String url) {
        // A toast is shown when the package is not installed; otherwise an empty url opens the
        // app's launcher entry and a non-empty one opens a scheme URI with the url appended as
        // given.
        if (!Utils.isAvilible(activity, "com.eg.android.AlipayGphone")) {
            Utils.showToast(activity, "请先安装支付宝app");
        } else {
            if (Utils.isEmpty(url)) {
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(activity.getPackageManager().getLaunchIntentForPackage("com.eg.android.AlipayGphone"));
            } else {
                Intent actionView = new Intent();
                actionView.setData(Uri.parse("alipays://platformapi/startapp?appId=20000067&url="
                        + url));
                // NEW_TASK is set because the target activity belongs to another app.
                actionView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(actionView);
            }

        }
    }

    /**
     * Hands any URL string from the page to the system ACTION_VIEW handler; the chosen app decides
     * what opens.
     */
    @JavascriptInterface
    public void openWebLink(String url) {
        ((BaseFragmentActivity) activity).mSwipeBackHelper
                .forward(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url)));
    }

    @JavascriptInterface
    public void goWechat() {
        // Opens the app only through its launch intent and shows a toast when the package is not
        // installed.
        if (!Utils.isAvilible(activity, "com.tencent.mm")) {
            Utils.showToast(activity, "请先安装微信app");
        } else {
            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(activity.getPackageManager().getLaunchIntentForPackage("com.tencent.mm"));
        }
    }

    @JavascriptInterface
    public void goBankAuth(final String companyId) {
        // The company id is passed straight to checkBankInfo, which decides between the card-check
        // screen and the confirmation screen.
        checkBankInfo(companyId);
    }

    @JavascriptInterface
    public void goLegalBankAuth(final String id) {
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, BankCompanyActivity.class)
                .putExtra("id", id));
    }

    @JavascriptInterface
    public void goPersonBankAuth() {
        // Opens the personal bank screen for adding a card with an empty realCode and isRegister
        // false; findBodyCheckReal opens the same screen with a sequence number and isRegister
        // true.
        Bundle bundle = new Bundle();
        bundle.putString("realCode", "");
        bundle.putBoolean("isRegister", false);
        bundle.putBoolean("isAdd", true);
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, BankPersonalActivity.class)
                .putExtras(bundle));
    }

    @JavascriptInterface
    public void goPhoneCall(String phone) {
        // ACTION_DIAL only fills the dialer with the number; the user still has to place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(intent);
    }

    @JavascriptInterface
    public void goSendMsg(String phone) {
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + phone)));
    }

    /**
     * Stores the signing fields, then starts the real-person check unless one is already running.
     * getString throws when any of the seven keys is missing, so the check never starts and fields
     * read before the missing key keep their new values.
     */
    @JavascriptInterface
    public void goFileSignFaceAuth(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            FILEID = jsonObject.getString("FILEID");
            IDNO = jsonObject.getString("IDNO");
            ESIGNBY = jsonObject.getString("ESIGNBY");
            NAME = jsonObject.getString("NAME");
            PHONE = jsonObject.getString("PHONE");
            PROJECTID = jsonObject.getString("PROJECTID");
            SIGNTYPE = jsonObject.getString("SIGNTYPE");
            // This is the only place that reads isRealChecking, so overlapping signing requests
            // are refused while any verification started here or in requestBodyCheckReal is in
            // progress.
            if(!isRealChecking){
                requestBodyCheckRealForSign();
            }else{
                Utils.showToast(activity,"实人认证正在进行，请稍候");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes back to the main screen with isProject set, clearing activities above it and finishing
     * this one, then calls exit on the App instance.
     */
    @JavascriptInterface
    public void goProjectPage() {
        Intent intentMain = new Intent(activity, MainActivity.class);
        intentMain.putExtra("isProject", true);
        intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forwardAndFinish(intentMain);
        App.getInstance().exit();
    }

    //实人认证签署
    private void requestBodyCheckRealForSign() {
        // First step of signing: the flag stays true until a failure path or the result query
        // resets it. The server returns a verify token for the native SDK flow and a sequence
        // number for the later query; TYPE is "1" here and in the matching query.
        isRealChecking = true;
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("TYPE", "1");
        AsynHttpRequest.httpPost(false, activity, "https://api.sample-host.example:65401/api", "/user/launchPersonBioAuth", params,
                RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
                    @Override
                    public void onRequestSuccess(final RequestBodyCheckResponse response, String message) {
                        try {
                            RPVerify.startByNative(activity, response.verifyToken, new RPEventListener() {
                                @Override
                                public void onFinish(RPResult auditResult, String code, String msg) {
                                    // A pass hands the sequence number to the result query; a fail
                                    // or a cancel shows a toast and ends the check. Any other
                                    // result leaves the flag unchanged.
                                    if (auditResult == RPResult.AUDIT_PASS) {
                                        findBodyCheckRealForSign(response.authSeqNo);
                                    } else if (auditResult == RPResult.AUDIT_FAIL) {
                                        Utils.loge("---" + auditResult.code + "---" + auditResult.message);
                                        Utils.showToast(activity, "实人认证不通过");
                                        isRealChecking = false;
                                    } else if (auditResult == RPResult.AUDIT_NOT) {
                                        Utils.loge("===" + auditResult.code + "===" + auditResult.message);
                                        Utils.showToast(activity, "未认证或实人认证已取消");
                                        isRealChecking = false;
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // An exception while starting the SDK clears the flag so a later
                            // signing request can begin.
                            e.printStackTrace();
                            isRealChecking = false;
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        isRealChecking = false;
                        Utils.showToast(activity, msg);
                    }

                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        isRealChecking = false;
                        Utils.showToast(activity, "网络开小差啦");
                    }
                });
    }

    //查看实人认证结果
    private void findBodyCheckRealForSign(final String authSeqNo) {
        // Second step: sends the sequence number as SERIANO. Any success response clears the flag
        // and calls sign(); the response body is not inspected.
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("SERIANO", authSeqNo);
        params.put("TYPE", "1");
        AsynHttpRequest.httpPost(false, activity, "https://api.sample-host.example:65401/api", "/user/queryPersonBioAuthResult", params,
                RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
                    @Override
                    public void onRequestSuccess(RequestBodyCheckResponse response, String message) {
                        try {
                            isRealChecking = false;
                            sign();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        isRealChecking = false;
                        Utils.showToast(activity, msg);
                    }

                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        isRealChecking = false;
                        Utils.showToast(activity, "网络开小差啦");
                    }
                });
    }

    //默认签署
    private void sign() {
        // Last step: posts the stored signing fields with the saved token. Every outcome reloads
        // the project file page with the same query values; ISIGNED is 1 only on success and 0 on
        // a failed response or a network error.
        Map<String, String> params = new HashMap<>();
        params.put("FILEID", FILEID);
        params.put("IDNO", IDNO);
        params.put("KEYWORD", "666");
        params.put("TOKEN", preferences.getToken());
        params.put("ESIGNBY", ESIGNBY);
        params.put("PROJECTID", PROJECTID);
        AsynHttpRequest.httpPost(true, activity, "https://api.sample-host.example:65401/api", "/user/signByDefault", params,
                SignResponse.class, new JsonHttpRepSuccessListener<SignResponse>() {
                    @Override
                    public void onRequestSuccess(SignResponse response, String message) {
                        try {
                            // Posted because callbacks may arrive off the UI thread. Example:
                            // FILEID "F1" and SIGNTYPE "2" give
                            // ...goProjectFilePage?TOKEN=<token>&...&FILEID=F1&...&SIGNTYPE=2&ISIGNED=1,
                            // with each value concatenated as it is.
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("https://api.sample-host.example:65401/api/project/goProjectFilePage" + "?TOKEN=" + preferences.getToken() + "&IDNO=" + IDNO + "&NAME=" + NAME +
                                            "&PHONE=" + PHONE + "&PROJECTID=" + PROJECTID + "&FILEID=" + FILEID + "&ESIGNBY=" + ESIGNBY +
                                            "&SIGNTYPE=" + SIGNTYPE + "&ISIGNED=1");
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        // The failure toast is shown first, then the same page reloads with
                        // ISIGNED=0 so the page reflects an unsigned file.
                        Utils.showToast(activity, "签章失败");
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("https://api.sample-host.example:65401/api/project/goProjectFilePage" + "?TOKEN=" + preferences.getToken() + "&IDNO=" + IDNO + "&NAME=" + NAME +
                                        "&PHONE=" + PHONE + "&PROJECTID=" + PROJECTID + "&FILEID=" + FILEID + "&ESIGNBY=" + ESIGNBY +
                                        "&SIGNTYPE=" + SIGNTYPE + "&ISIGNED=0");
                            }
                        });
                    }

                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(activity, "签章失败");
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("https://api.sample-host.example:65401/api/project/goProjectFilePage" + "?TOKEN=" + preferences.getToken() + "&IDNO=" + IDNO + "&NAME=" + NAME +
                                        "&PHONE=" + PHONE + "&PROJECTID=" + PROJECTID + "&FILEID=" + FILEID + "&ESIGNBY=" + ESIGNBY +
                                        "&SIGNTYPE=" + SIGNTYPE + "&ISIGNED=0");
                            }
                        });
                    }
                });
    }

    //发起实人认证
    private void requestBodyCheckReal() {
        // Starts the general real-person check; a pass leads to findBodyCheckReal and then to the
        // personal bank screen, while each failure branch clears the flag and shows a toast.
        isRealChecking = true;
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(false, activity, "https://api.sample-host.example:65401/api", "/user/launchPersonAuth", params,
                RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
                    @Override
                    public void onRequestSuccess(final RequestBodyCheckResponse response, String message) {
                        try {
                            // Uses RPVerify.start, while the signing flow uses startByNative; the
                            // result handling that follows is the same in both.
                            RPVerify.start(activity, response.verifyToken, new RPEventListener() {
                                @Override
                                public void onFinish(RPResult auditResult, String code, String msg) {
                                    if (auditResult == RPResult.AUDIT_PASS) {
                                        findBodyCheckReal(response.authSeqNo);
                                    } else if (auditResult == RPResult.AUDIT_FAIL) {
                                        Utils.loge("---" + auditResult.code + "---" + auditResult.message);
                                        Utils.showToast(activity, "实人认证不通过");
                                        isRealChecking = false;
                                    } else if (auditResult == RPResult.AUDIT_NOT) {
                                        Utils.loge("===" + auditResult.code + "===" + auditResult.message);
                                        Utils.showToast(activity, "未认证或实人认证已取消");
                                        isRealChecking = false;
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            isRealChecking = false;
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        isRealChecking = false;
                        Utils.showToast(activity, msg);
                    }

                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        isRealChecking = false;
                        Utils.showToast(activity, "网络开小差啦");
                    }
                });
    }

    //查看实人认证
    private void findBodyCheckReal(final String authSeqNo) {
        // Queries the verification result by sequence number; any success response clears the flag
        // and opens the personal bank screen in register mode, carrying the sequence number as
        // realCode.
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("SERIANO", authSeqNo);
        AsynHttpRequest.httpPost(false, activity, "https://api.sample-host.example:65401/api", "/user/queryPersonAuthResult", params,
                RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
                    @Override
                    public void onRequestSuccess(RequestBodyCheckResponse response, String message) {
                        try {
                            isRealChecking = false;
                            Bundle bundle = new Bundle();
                            bundle.putString("realCode", authSeqNo);
                            bundle.putBoolean("isRegister", true);
                            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, BankPersonalActivity.class)
                                    .putExtras(bundle));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        isRealChecking = false;
                        Utils.showToast(activity, msg);
                    }

                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        isRealChecking = false;
                        Utils.showToast(activity, "网络开小差啦");
                    }
                });
    }

    //绑定公司银行卡前查询认证记录
    private void checkBankInfo(final String companyId) {
        // Asks the server for an existing company bank-account verification record before binding
        // a card; both screens are opened with request code 120.
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("companyid", companyId);
        AsynHttpRequest.httpPost(false, activity, "https://api.sample-host.example:65401/api", "/main/queryEntpBankAccountAuthRecord", params,
                CheckBankInfoResponse.class, new JsonHttpRepSuccessListener<CheckBankInfoResponse>() {
                    @Override
                    public void onRequestSuccess(CheckBankInfoResponse response, String message) {
                        try {
                            // When any of account, company id or sequence number is empty, no
                            // usable record exists, so the card-check screen opens for this
                            // company; only a full record goes to the confirmation screen.
                            if (Utils.isEmpty(response.account) || Utils.isEmpty(response.companyid) || Utils.isEmpty(response.seriano)) {
                                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, CheckBankCardActivity.class)
                                        .putExtra("id", companyId), 120);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("account", response.account);
                                bundle.putString("id", response.companyid);
                                bundle.putString("authSeqNo", response.seriano);
                                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, AddCompanyConfirmActivity.class)
                                        .putExtras(bundle), 120);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, CheckBankCardActivity.class)
                                .putExtra("id", companyId), 120);
                    }

                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        // Only a network error stops the flow; the user sees a toast and stays on
                        // the page.
                        Utils.showToast(activity, "网络开小差啦");
                    }
                });
    }

    /**
     * Delivers a file-chooser result to whichever callback matches the API level. A result with
     * request code 0 and RESULT_OK is skipped entirely by the first check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Example: request code 1 (FCR) with RESULT_OK passes this check and may yield a Uri; a
        // cancelled result with code 1 also passes, and the callback then receives null.
        if (requestCode != 0 || resultCode != Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri[] results = null;
                // A Uri is built only for a successful FCR result: from the Intent's data string,
                // or from mCM when no Intent came back.
                if (resultCode == Activity.RESULT_OK && requestCode == FCR) {
                    if (null == mUMA) {
                        return;
                    }
                    if (intent == null) {
                        if (mCM != null) {
                            results = new Uri[]{Uri.parse(mCM)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                // Any pending callback is always answered, with null when nothing was picked, and
                // then cleared so it is not answered twice.
                if (mUMA != null) {
                    if (results != null) {
                        mUMA.onReceiveValue(results);
                    } else {
                        mUMA.onReceiveValue(null);
                    }
                }
                mUMA = null;
            } else {
                if (requestCode == FCR) {
                    if (null == mUM) {
                        return;
                    }
                    // Below API 21 a null Intent or a non-OK result gives a null Uri; the callback
                    // is answered once and cleared.
                    Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                    mUM.onReceiveValue(result);
                    mUM = null;
                }
            }
        }
    }

    /**
     * Creates an empty .jpg in the public Pictures folder named img_ plus a yyyyMMdd_HHmmss
     * timestamp and an underscore, with createTempFile adding a unique part; it throws IOException
     * when the file cannot be created.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @JavascriptInterface
    public void goFileDownload(final String fileUrl) {
        // Runs on the main looper so the new Handler is bound to the main thread; the share dialog
        // then always appears on that thread after this download finishes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler = new Handler();
                // The file URL from the page goes through Utils.getURLDecoderString and is
                // appended to the static-file host before the download starts.
                mDownloadManager.downloadZip(activity, "https://static.sample-host.example:65402" + Utils.getURLDecoderString(fileUrl));
            }
        });
    }

    /**
     * Page client shared by every load in this web view; it tracks the last started URL, clears
     * history on request and sets the title bar and bottom bar per page.
     */
    public class Callback extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // only the app's own pages stay in this view with the bridge; other links go to the system, file pages are not loaded
            if (Utils.isOwnPage(url, "api.sample-host.example")) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            // The boolean from Utils.openOutside is returned as the result, which tells the web
            // view whether this URL was handled here.
            return Utils.openOutside(activity, url);
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Shown for every reported load error, whatever the error code or URL.
            Utils.showToast(activity, "Failed loading app!");
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            Log.e("onReceivedSslError", "onReceivedSslError");
        }

        @Override
        public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
            // Runs after the visited entry is recorded, so clearing here removes earlier entries
            // and back navigation cannot return to pages before this load.
            super.doUpdateVisitedHistory(webView, url, isReload);
            if (needClearHistory) {
                needClearHistory = false;
                GroupWebFragment.this.webView.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            // Records the URL of each load that starts, including redirects and internal page
            // changes.
            goLoginUrl = url;
            // Any page other than a product detail page drops a pending history clear.
            if (!url.contains("/product/productDetail")) {
                needClearHistory = false;
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // The progress bar is hidden after the first finished page and is never shown again
            // here.
            progressbar.setVisibility(View.GONE);
            super.onPageFinished(webView, url);
            String title = webView.getTitle();
            // Uses the page's own title when it has one, otherwise falls back to the default group
            // title.
            if (!Utils.isEmpty(title)) {
                setTitles(view, title);
            } else {
                setTitles(view, "集团");
            }
            // On the group page the back and close buttons are hidden and the main bottom bar is
            // shown; any other page hides the bar and offers a close button that returns to the
            // group page.
            if (url.contains("/main/groupInfo")) {
                setBackHidden(view);
                setChaHidden(view);
                // Depends on MainActivity.instance being set; this fragment is expected to run
                // inside the main screen.
                MainActivity.instance.layoutBottom.setVisibility(View.VISIBLE);
            } else {
                setBackShow(view);
                setChaShow(view, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The close button reloads the group page and asks for the history to be
                        // cleared, so back from there cannot reach the sub-page.
                        GroupWebFragment.this.webView.loadUrl("https://api.sample-host.example:65401/api/main/groupInfo");
                        needClearHistory = true;
                    }
                });
                MainActivity.instance.layoutBottom.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The manager is created in initView, so it is null only if the view was never created;
        // resume and pause are forwarded to it to follow the fragment's lifecycle.
        if (mDownloadManager != null) {
            mDownloadManager.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mDownloadManager != null) {
            mDownloadManager.onPause();
        }
    }
}
