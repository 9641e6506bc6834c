/*
 * Hosts a web page in a com.tencent.smtt WebView and exposes the activity itself to the page's
 * JavaScript as the object "wv", so the page can drive native work: opening other screens,
 * real-name and face verification, license and seal requests, PDF preview and signing, file
 * download and sharing, and Alipay or WeChat payment. Bridge calls arrive off the UI thread, so
 * most of them hop to the main looper or use webView.post before touching views or starting
 * screens. Native flows end by loading a backend page in the same view, or by starting another
 * screen whose result onActivityResult turns into a reload, a goBack or a file-chooser answer.
 * Shared fields carry state between steps: isRealChecking guards the verification chains,
 * needClearHistory changes back handling, goLoginUrl remembers the last started page, and the sign
 * and payment fields hold data until the final request.
 */
package com.bravavan.guarantee.activity;

import android.Manifest;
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
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.security.realidentity.RPEventListener;
import com.alibaba.security.realidentity.RPResult;
import com.alibaba.security.realidentity.RPVerify;
import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.mine.AddCompanyActivity;
import com.bravavan.guarantee.mine.AddCompanyConfirmActivity;
import com.bravavan.guarantee.mine.CheckBankCardActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.Const;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.project.ProjectInfoActivity;
import com.bravavan.guarantee.response.CheckBankInfoResponse;
import com.bravavan.guarantee.response.LicenseApplyResponse;
import com.bravavan.guarantee.response.PDFSignResponse;
import com.bravavan.guarantee.response.PayInfoResponse;
import com.bravavan.guarantee.response.RequestBodyCheckResponse;
import com.bravavan.guarantee.response.SignResponse;
import com.bravavan.guarantee.tools.ACache;
import com.bravavan.guarantee.tools.AppDownloadManager;
import com.bravavan.guarantee.tools.PayResult;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseFragmentActivity, whose preferences, mSwipeBackHelper, setTitles, setTitleBg,
 * setChaShow and setChaHidden are used throughout this class.
 */
public class WebActivity extends BaseFragmentActivity {
    private WebView webView;
    /**
     * Set true after backToMyCompany or after a return with request code 0; while it is true every
     * history update wipes the WebView history, and back finishes the activity instead of going
     * back a page. onPageStarted resets it for any URL without "/product/productDetail".
     */
    private boolean needClearHistory = false;

    /**
     * Request code for file-chooser activities; onActivityResult matches it to answer mUM or mUMA.
     * It has the same value as SDK_PAY_FLAG, but that one is only ever used as a Message.what, so
     * the two never meet.
     */
    private static final int FCR = 1;
    private ProgressBar progressbar;

    /**
     * Created on the first download completion and reused for every later one.
     */
    private ApplyDialog confirmDialog;
    /**
     * Performs the downloads started by goFileDownload; it is paused and resumed with the activity
     * and reports progress to the listener set in initView.
     */
    private AppDownloadManager mDownloadManager;

    /**
     * Callback for the single-Uri openFileChooser variants; onActivityResult answers and clears it
     * when an FCR result arrives on devices below Lollipop.
     */
    private ValueCallback<Uri> mUM;
    /**
     * Pending callback from onShowFileChooser. It must get exactly one onReceiveValue call, which
     * is why a stale one is answered with null before it is replaced and why onActivityResult
     * clears it after answering.
     */
    private ValueCallback<Uri[]> mUMA;
    /**
     * "file:" URI string of the camera output file; it becomes the chooser result when the chooser
     * returns without data, which is the camera case.
     */
    private String mCM;

    /**
     * Requested together by requestPermission and by every file chooser; RxPermissions.request
     * emits true only when all three are granted.
     */
    private static final String[] permissionsGroup = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Project id from the last goPay call; it is sent with the pay-info request and used to reopen
     * that project's page after a successful payment.
     */
    private String projectIdForPayDone;

    /**
     * WeChat API client registered in initView; wechatPay sends its requests through it.
     */
    private IWXAPI api;
    /**
     * Message.what for Alipay results that payV2's worker thread posts to mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Guard shared by the three verification chains: it is set when a chain starts and cleared on
     * each failure callback or at the chain's last step, so a second bridge call during a run only
     * shows a toast.
     */
    private boolean isRealChecking = false;
    /**
     * URL from the launching intent; backToMyCompany reloads it, and its host is one of the hosts
     * shouldOverrideUrlLoading keeps inside this view.
     */
    private String webUrl = "";
    /**
     * Last URL seen in onPageStarted; onActivityResult reloads it after returns with request code
     * 0 and after PDF signing returns OK with code 1001.
     */
    private String goLoginUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering with App's activity list matters for back handling, which counts that list
        // to decide whether to open MainActivity.
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_web);
        initView();
    }

    /**
     * Path of the file the download manager last reported as finished; the share dialog reads it.
     */
    private String path;
    /**
     * Non-null only while a download's completion dialog is still to be shown; the runnable nulls
     * it after showing, and requestPermission creates a new one for each download.
     */
    private Handler handler = new Handler();
    /**
     * Runs one second after a download completes. Removing itself and then nulling handler means
     * later completion updates for the same download cannot post it again.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            showCheckDialog();
            handler = null;
        }
    };

    /**
     * Shows the completion dialog; its confirm button opens a system share chooser for the
     * downloaded file at path.
     */
    private void showCheckDialog() {
        // The dialog and its listener are built only once; later downloads reuse the same instance
        // and just show it again.
        if (confirmDialog == null) {
            confirmDialog = new ApplyDialog(this, "下载完成，此文件在手机内存\n根目录下的“sxdb”目录下", "确定");
            confirmDialog.setOnApplySubmitListener(new ApplyDialog.OnApplySubmitListener() {
                @Override
                public void onApply() {
                    confirmDialog.dismiss();
                    try {
                        Intent intentShare = new Intent();

                        intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intentShare.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        intentShare.setAction(Intent.ACTION_SEND);

                        int targetSdkVersion = getApplicationInfo().targetSdkVersion;

                        File mShareFile = new File(path);
                        Uri mShareUri;
                        if (targetSdkVersion >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // The authority string must match a FileProvider declared by the app;
                            // onShowFileChooser uses the same one for camera photos.
                            mShareUri = FileProvider.getUriForFile(WebActivity.this, "com.bravavan.guarantee.provider", mShareFile);
                        } else {
                            mShareUri = Uri.fromFile(mShareFile);
                        }
                        intentShare.putExtra(Intent.EXTRA_STREAM, mShareUri);
                        intentShare.setType("*/*");
                        startActivity(Intent.createChooser(intentShare, "分享到："));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        confirmDialog.show();
    }

    /**
     * Asks for camera and storage permissions and, on grant, runs one of four actions chosen by
     * index, passing fileString through as the raw bridge argument. Any other index does nothing,
     * and a denial only shows a toast.
     */
    private void requestPermission(final String fileString, final int index) {
        new RxPermissions(WebActivity.this)
                .request(permissionsGroup)
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Boolean value) {
                        if (value) {
                            if (index == 0) {//0 -> pdf check
                                enterPdfCheck(fileString);
                            } else if (index == 1) {//1 -> project detail
                                enterProjectInfo(fileString);
                            } else if (index == 2) {//2 -> pdf sign
                                enterPdfSign(fileString);
                            } else if (index == 3) {//3 -> file download
                                // A fresh Handler re-arms the one-shot completion dialog that the
                                // previous download's runnable disabled by nulling the field.
                                handler = new Handler();

                                // The bridge passes an encoded path; it is decoded by
                                // Utils.getURLDecoderString and appended to the fixed static-file
                                // host to form the download URL.
                                mDownloadManager.downloadZip(WebActivity.this, "https://static.sample-host.example:65402" + Utils.getURLDecoderString(fileString));
                            }
                        } else {
                            Utils.showToast(WebActivity.this, "请先打开权限设置，否则无法正常使用");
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

    /**
     * Reads the intent's title and url, wires the download listener, configures the WebView,
     * installs the page and chrome clients, exposes the bridge, loads the page and registers the
     * WeChat app. The url extra must be present, because contains() is called on it directly.
     */
    private void initView() {
        String title = getIntent().getStringExtra("title");

        if (Utils.isEmpty(title)) {
            title = "";
        }

        setTitles(title);

        mDownloadManager = new AppDownloadManager(this);
        mDownloadManager.setUpdateListener(new AppDownloadManager.OnUpdateListener() {
            @Override
            public void update(int progress, int fileSize, String filePath) {
                // Only the update where progress equals fileSize counts as completion; for
                // example, 512 of 512 posts the dialog, while 300 of 512 does nothing.
                if (progress == fileSize) {
                    // A null handler means the dialog for this download was already shown, so
                    // repeated completion updates are ignored.
                    if (handler != null) {
                        path = filePath;
                        handler.postDelayed(runnable, 1000);
                    }
                }
            }
        });

        webUrl = getIntent().getStringExtra("url");

        // Title bar colour is blue for product detail pages and white otherwise; onPageStarted
        // applies the same rule on every later navigation.
        if (webUrl.contains("/product/productDetail")) {
            setTitleBg(R.color.theme_blue);
        } else {
            setTitleBg(R.color.white);
        }

        progressbar = findViewById(R.id.progressBar);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        webView = findViewById(R.id.webView);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                String downPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + filename;
            }
        });

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load go to the network instead of the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        //for location
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // Geolocation needs a writable database path; an app-private directory named "database" is
        // used.
        webSettings.setGeolocationDatabasePath(this.getDir("database", Context.MODE_PRIVATE).getPath());

        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        // From Lollipop up, HTTPS pages may not load HTTP subresources; hardware layers are used
        // from KitKat up and software layers below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Callback decides which URLs stay in this view and reacts to page start and finish; the
        // anonymous chrome client handles progress, geolocation and file choosers.
        webView.setWebViewClient(new Callback());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // The bar hides at 100 percent and reappears with the new value for any lower
                // progress, so each new navigation shows it again.
                if (newProgress == 100) {
                    progressbar.setVisibility(View.GONE);
                } else {
                    if (progressbar.getVisibility() == View.GONE) {
                        progressbar.setVisibility(View.VISIBLE);
                    }
                    progressbar.setProgress(newProgress);
                }

                super.onProgressChanged(webView, newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
                // Grants geolocation to every origin that asks, and the third argument true makes
                // the WebView keep the grant.
                callback.invoke(origin, true, true);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            // Overload without @Override for WebView versions that call it by name; the permission
            // request is fired but its result is not waited for, and the chooser opens at once.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                new RxPermissions(WebActivity.this)
                        .request(permissionsGroup)
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(Boolean value) {

                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        });
                mUM = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                mSwipeBackHelper.forward(Intent.createChooser(i, "File Chooser"), FCR);
            }

            // Two-argument variant: it stores the callback and opens a chooser for any file type
            // once the permission request emits a value.
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {

                new RxPermissions(WebActivity.this)
                        .request(permissionsGroup)
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(Boolean value) {
                                mUM = uploadMsg;
                                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                                i.addCategory(Intent.CATEGORY_OPENABLE);
                                i.setType("*/*");
                                mSwipeBackHelper.forward(Intent.createChooser(i, "File Browser"), FCR);
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        });

            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                new RxPermissions(WebActivity.this)
                        .request(permissionsGroup)
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(Boolean value) {
                                mUM = uploadMsg;
                                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                                i.addCategory(Intent.CATEGORY_OPENABLE);
                                i.setType("*/*");
                                mSwipeBackHelper.forward(Intent.createChooser(i, "File Chooser"), FCR);
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }

            // Offers, after permissions, a camera capture into a temp file plus a picker for any
            // file type in one system chooser. Returning true tells the WebView to wait for the
            // callback, which onActivityResult answers; on denial it gets null at once so the page
            // can try again.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                new RxPermissions(WebActivity.this)
                        .request(permissionsGroup)
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(Boolean value) {
                                if (value) {
                                    // A previous callback still pending is answered with null
                                    // first, because the WebView opens no new chooser while one is
                                    // unanswered.
                                    if (mUMA != null) {
                                        mUMA.onReceiveValue(null);
                                    }
                                    mUMA = filePathCallback;
                                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                        File photoFile = null;
                                        try {
                                            photoFile = createImageFile();
                                            takePictureIntent.putExtra("PhotoPath", mCM);
                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                        }
                                        // If the temp file could not be created the camera option
                                        // is dropped; otherwise the camera writes into it and mCM
                                        // remembers its "file:" URI for onActivityResult.
                                        if (photoFile != null) {
                                            mCM = "file:" + photoFile.getAbsolutePath();
                                            // A FileProvider URI is used on N and above, where
                                            // file URIs cannot be handed to the camera app, and a
                                            // plain file URI below.
                                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                                    ? FileProvider.getUriForFile(WebActivity.this, "com.bravavan.guarantee.provider", photoFile) : Uri.fromFile(photoFile));
                                        } else {
                                            takePictureIntent = null;
                                        }
                                    }
                                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                    contentSelectionIntent.setType("*/*");
                                    Intent[] intentArray;
                                    if (takePictureIntent != null) {
                                        intentArray = new Intent[]{takePictureIntent};
                                    } else {
                                        intentArray = new Intent[0];
                                    }

                                    // The picker is the main intent, and the camera, when present,
                                    // joins as an extra initial choice in the same chooser.
                                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                                    mSwipeBackHelper.forward(chooserIntent, FCR);
                                } else {
                                    filePathCallback.onReceiveValue(null);
                                    Utils.showToast(WebActivity.this, "未授权无法使用，可返回上一级后重试");
                                }
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        });

                return true;
            }

        });

        // Every method annotated @JavascriptInterface becomes callable from page scripts as
        // wv.methodName; these calls run on a WebView background thread, not on the UI thread.
        webView.addJavascriptInterface(this, "wv");
        webView.loadUrl(webUrl);

        //WeChat
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // registerApp must run before wechatPay sends any PayReq; the client above is created with
        // the same app id.
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Stops push, clears stored preferences and opens the login screen with request code 0, so the
     * return reloads goLoginUrl with the fresh token.
     */
    @JavascriptInterface
    public void goLogin() {
        JPushInterface.stopPush(WebActivity.this);
        preferences.clear();
        mSwipeBackHelper.forward(LoginActivity.class, 0);
    }

    @JavascriptInterface
    public void makeSeal(final String infoJson) {
        // The same lock check recurs in most bridge calls: with the gesture lock set, the action
        // is dropped and the gesture screen opens with code 112, and a non-OK return makes
        // onActivityResult step the page back.
        if (preferences.getLoginLock()) {
            mSwipeBackHelper.forward(GestureLoginActivity.class, 112);
        } else {
            class MyThread implements Runnable {
                public void run() {
                    requestPermission(infoJson, 1);
                }
            }

            // Posting to the main looper moves the permission request and the screen start off the
            // bridge thread.
            new Handler(getMainLooper()).post(new MyThread());
        }
    }

    /**
     * Passes the page's JSON string through unchanged to the project info screen.
     */
    private void enterProjectInfo(String infoJson) {
        mSwipeBackHelper.forward(new Intent(this, ProjectInfoActivity.class).putExtra("infoJson", infoJson));
    }

    /**
     * Opens the add-company screen with code 0, so onActivityResult reloads the last page when it
     * returns.
     */
    @JavascriptInterface
    public void addCompany() {
        if (preferences.getLoginLock()) {
            mSwipeBackHelper.forward(GestureLoginActivity.class, 112);
        } else {
            mSwipeBackHelper.forward(AddCompanyActivity.class, 0);
        }
    }

    /**
     * Starts the plain person-verification chain through requestBodyCheckReal() unless one is
     * already running.
     */
    @JavascriptInterface
    public void goRealNameAuth() {
        if (preferences.getLoginLock()) {
            mSwipeBackHelper.forward(GestureLoginActivity.class, 112);
        } else {
            if (!isRealChecking) {
                requestBodyCheckReal();
            } else {
                Utils.showToast(this, "实人认证正在进行，请稍候");
            }
        }
    }

    /**
     * Starts the bio-verification chain, which ends in a license apply built from json; it is
     * blocked while another chain runs.
     */
    @JavascriptInterface
    public void goFaceAuth(String json) {
        if (preferences.getLoginLock()) {
            mSwipeBackHelper.forward(GestureLoginActivity.class, 112);
        } else {
            if (!isRealChecking) {
                requestBodyCheckReal(json);
            } else {
                Utils.showToast(this, "实人认证正在进行，请稍候");
            }
        }
    }

    @JavascriptInterface
    public void backToMyCompany() {
        // Reloading the start URL is posted to the UI thread, while needClearHistory is set right
        // away on the bridge thread, so the reload's history update already clears the back stack.
        webView.post(new Runnable() {
            @Override
            public void run() {
                setChaHidden();
                webView.loadUrl(webUrl);
            }
        });

        needClearHistory = true;
    }

    @JavascriptInterface
    public void backToProList() {
        finish();
    }

    /**
     * Opens the company screen in edit mode for companyId, with code 0 so the last page reloads on
     * return.
     */
    @JavascriptInterface
    public void goEditCompanyInfo(String companyId) {
        if (preferences.getLoginLock()) {
            mSwipeBackHelper.forward(GestureLoginActivity.class, 112);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("companyId", companyId);
            bundle.putBoolean("isEdit", true);

            mSwipeBackHelper.forward(new Intent(WebActivity.this, AddCompanyActivity.class).putExtras(bundle), 0);
        }
    }

    /**
     * The base64 PDF string goes to PdfCheckActivity as an intent extra.
     */
    private void enterPdfCheck(String base64Pdf) {
        mSwipeBackHelper.forward(new Intent(this, PdfCheckActivity.class).putExtra("base64PDFStr", base64Pdf));
    }

    /**
     * After the lock check and permissions, opens the PDF check screen for base64Pdf (index 0).
     */
    @JavascriptInterface
    public void goCertSecurity(final String base64Pdf) {
        if (preferences.getLoginLock()) {
            mSwipeBackHelper.forward(GestureLoginActivity.class, 112);
        } else {
            class MyThread implements Runnable {
                public void run() {
                    requestPermission(base64Pdf, 0);
                }
            }

            new Handler(getMainLooper()).post(new MyThread());
        }
    }

    /**
     * Stops push, clears the ACache store and preferences, resets static Const state (lastIndex 0,
     * isUpdatePwd true), starts MainActivity and then calls App.exit.
     */
    @JavascriptInterface
    public void loginOut() {

        JPushInterface.stopPush(WebActivity.this);
        ACache.get(WebActivity.this).clear();
        preferences.clear();
        Const.lastIndex = 0;
        Const.isUpdatePwd = true;
        mSwipeBackHelper.forward(MainActivity.class);
        App.getInstance().exit();
    }

    @JavascriptInterface
    public void goAlipay(String url) {
        if (preferences.getLoginLock()) {
            mSwipeBackHelper.forward(GestureLoginActivity.class, 112);
        } else {
            if (!Utils.isAvilible(WebActivity.this, "com.eg.android.AlipayGphone")) {
                Utils.showToast(WebActivity.this, "请先安装支付宝app");
            } else {
                if (Utils.isEmpty(url)) {
                    mSwipeBackHelper.forward(getPackageManager().getLaunchIntentForPackage("com.eg.android.AlipayGphone"));
                } else {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse("alipays://platformapi/startapp?appId=20000067&url=" + url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mSwipeBackHelper.forward(intent);
                }
            }
        }
    }

    /**
     * Hands the URL to the system with ACTION_VIEW, so whichever app handles its scheme opens it.
     */
    @JavascriptInterface
    public void openWebLink(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        mSwipeBackHelper.forward(intent);
    }


    /**
     * Launches the WeChat app behind the lock check, or shows a toast when it is not installed.
     */
    @JavascriptInterface
    public void goWechat() {
        if (preferences.getLoginLock()) {
            mSwipeBackHelper.forward(GestureLoginActivity.class, 112);
        } else {
            if (!Utils.isAvilible(WebActivity.this, "com.tencent.mm")) {
                Utils.showToast(WebActivity.this, "请先安装微信app");
            } else {
                mSwipeBackHelper.forward(getPackageManager().getLaunchIntentForPackage("com.tencent.mm"));
            }
        }
    }

    @JavascriptInterface
    public void goBankAuth(String companyId) {
        // Looks up the company's existing bank authorization record first; checkBankInfo then
        // picks the screen to open.
        checkBankInfo(companyId);
    }

    @JavascriptInterface
    //对公绑定
    public void goLegalBankAuth(String companyId) {
        // Code 120 makes onActivityResult reload the page when the bank screen returns OK.
        mSwipeBackHelper.forward(new Intent(this, BankCompanyActivity.class).putExtra("id", companyId), 120);
    }

    @JavascriptInterface
    //对私绑定
    public void goPersonBankAuth() {
        // Same extras as the registration path in findBodyCheckReal(String), but with an empty
        // realCode, isRegister false and isAdd true.
        Bundle bundle = new Bundle();
        bundle.putString("realCode", "");
        bundle.putBoolean("isRegister", false);
        bundle.putBoolean("isAdd", true);

        mSwipeBackHelper.forward(new Intent(this, BankPersonalActivity.class).putExtras(bundle));
    }

    @JavascriptInterface
    public void goPhoneCall(String phone) {
        // ACTION_DIAL only fills the dialer with "tel:" plus the number; no call permission is
        // needed and nothing is dialled until the user confirms.
        mSwipeBackHelper.forward(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    @JavascriptInterface
    public void goSendMsg(String phone) {
        // Opens an SMS composer addressed to the number through the smsto: scheme.
        mSwipeBackHelper.forward(new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + phone)));
    }

    @JavascriptInterface
    public void sendCode(String json) {
        try {
            // getString throws JSONException when PROCODE or NAME is missing; the exception is
            // only printed and the values read are not kept.
            JSONObject jsonObject = new JSONObject(json);
            jsonObject.getString("PROCODE");
            jsonObject.getString("NAME");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * CLEAR_TOP removes any activities above an existing MainActivity and brings it forward with
     * isMine set; this activity finishes and App.exit is called.
     */
    @JavascriptInterface
    public void goMinePage() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("isMine", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mSwipeBackHelper.forwardAndFinish(intent);
        App.getInstance().exit();
    }

    /**
     * Index 2: after permissions, enterPdfSign parses fileJson and fetches the PDF for signing.
     */
    @JavascriptInterface
    public void goPreviewFile(final String fileJson) {
        class MyThread implements Runnable {
            public void run() {
                requestPermission(fileJson, 2);
            }
        }

        new Handler(getMainLooper()).post(new MyThread());
    }

    /**
     * Loads the project detail page in this view on the UI thread, with the token and project id
     * as query parameters.
     */
    @JavascriptInterface
    public void goProjectDetail(final String projectId) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("https://api.sample-host.example:65401/api/project/myProductDetail?TOKEN=" + preferences.getToken() + "&PROJECTID=" + projectId);
            }
        });
    }

    /**
     * Same as goMinePage, but MainActivity receives isProject instead of isMine.
     */
    @JavascriptInterface
    public void goProjectPage() {
        Intent intent = new Intent(this, MainActivity.class);

        intent.putExtra("isProject", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mSwipeBackHelper.forwardAndFinish(intent);
        App.getInstance().exit();
    }

    /**
     * Index 3: after permissions, downloads filePath relative to the static host and shows the
     * share dialog once the download completes.
     */
    @JavascriptInterface
    public void goFileDownload(final String filePath) {
        class MyThread implements Runnable {
            public void run() {
                requestPermission(filePath, 3);
            }
        }

        new Handler(getMainLooper()).post(new MyThread());
    }

    /**
     * Pauses the download manager together with the activity; onResume resumes it.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mDownloadManager != null) {
            mDownloadManager.onPause();
        }
    }

    /**
     * Bio-verification chain, first step: asks the backend (TYPE 1) for a verify token and
     * sequence number, runs the SDK's native verification, and on pass continues with the sequence
     * number. Each failure branch clears isRealChecking and shows a toast.
     */
    private void requestBodyCheckReal(final String applyJson) {
        isRealChecking = true;
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("TYPE", "1");

        AsynHttpRequest.httpPost(false, this, "https://api.sample-host.example:65401/api", "/user/launchPersonBioAuth", params, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(final RequestBodyCheckResponse response, String msg) {
                try {
                    RPVerify.startByNative(WebActivity.this, response.verifyToken, new RPEventListener() {
                        @Override
                        public void onFinish(RPResult auditResult, String code, String msg) {
                            if (auditResult == RPResult.AUDIT_PASS) {
                                //认证通过
                                findBodyCheckReal(response.authSeqNo, applyJson);
                            } else if (auditResult == RPResult.AUDIT_FAIL) {
                                //认证不通过
                                Utils.loge("---" + auditResult.code + "---" + auditResult.message);
                                Utils.showToast(WebActivity.this, "实人认证不通过");
                                isRealChecking = false;
                            } else if (auditResult == RPResult.AUDIT_NOT) {
                                //今次未认证或未完成认证
                                Utils.loge("===" + auditResult.code + "===" + auditResult.message);
                                Utils.showToast(WebActivity.this, "未认证或实人认证已取消");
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
                Utils.showToast(WebActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;
                Utils.showToast(WebActivity.this, "网络开小差啦");
            }
        });
    }

    /**
     * Second step of the bio chain: queries the result for the sequence number. With applyJson
     * present it is parsed into LicenseApplyResponse and isRealChecking stays set until
     * licenseApply finishes; with an empty string the chain ends here.
     */
    private void findBodyCheckReal(String authSeqNo, final String applyJson) {
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("SERIANO", authSeqNo);
        params.put("TYPE", "1");

        AsynHttpRequest.httpPost(false, this, "https://api.sample-host.example:65401/api", "/user/queryPersonBioAuthResult", params, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(RequestBodyCheckResponse response, String msg) {
                try {
                    if (!Utils.isEmpty(applyJson)) {
                        licenseApply(new Gson().fromJson(applyJson, LicenseApplyResponse.class));
                    } else {
                        isRealChecking = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                isRealChecking = false;
                Utils.showToast(WebActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;
                Utils.showToast(WebActivity.this, "网络开小差啦");
            }
        });
    }

    /**
     * Plain verification chain: launchPersonAuth returns a verify token, RPVerify.start runs the
     * verification, and a pass continues with the result query below, with the same isRealChecking
     * handling as the bio chain.
     */
    private void requestBodyCheckReal() {
        isRealChecking = true;
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());

        AsynHttpRequest.httpPost(false, this, "https://api.sample-host.example:65401/api", "/user/launchPersonAuth", params, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(final RequestBodyCheckResponse response, String msg) {
                try {
                    RPVerify.start(WebActivity.this, response.verifyToken, new RPEventListener() {
                        @Override
                        public void onFinish(RPResult auditResult, String code, String msg) {
                            if (auditResult == RPResult.AUDIT_PASS) {
                                //认证通过
                                findBodyCheckReal(response.authSeqNo);
                            } else if (auditResult == RPResult.AUDIT_FAIL) {
                                //认证不通过
                                Utils.loge("---" + auditResult.code + "---" + auditResult.message);
                                Utils.showToast(WebActivity.this, "实人认证不通过");
                                isRealChecking = false;
                            } else if (auditResult == RPResult.AUDIT_NOT) {
                                //今次未认证或未完成认证
                                Utils.loge("===" + auditResult.code + "===" + auditResult.message);
                                Utils.showToast(WebActivity.this, "未认证或实人认证已取消");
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
                Utils.showToast(WebActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;
                Utils.showToast(WebActivity.this, "网络开小差啦");
            }
        });
    }

    /**
     * Queries the plain verification result and, on success, ends the chain and opens the personal
     * bank screen with the sequence number as realCode and isRegister true.
     */
    private void findBodyCheckReal(String authSeqNo) {
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("SERIANO", authSeqNo);

        AsynHttpRequest.httpPost(false, this, "https://api.sample-host.example:65401/api", "/user/queryPersonAuthResult", params, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(RequestBodyCheckResponse response, String msg) {
                try {
                    isRealChecking = false;
                    Bundle bundle = new Bundle();
                    bundle.putString("realCode", authSeqNo);
                    bundle.putBoolean("isRegister", true);

                    mSwipeBackHelper.forward(new Intent(WebActivity.this, BankPersonalActivity.class).putExtras(bundle));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                isRealChecking = false;
                Utils.showToast(WebActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;
                Utils.showToast(WebActivity.this, "网络开小差啦");
            }
        });
    }

    /**
     * Last step of the bio chain: sends the token and every field of the parsed apply JSON to the
     * seal-application endpoint and, on success, loads the apply-finish page in this view; both
     * failure callbacks end the chain with a toast.
     */
    private void licenseApply(LicenseApplyResponse licenseApplyResponse) {
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("NAME", licenseApplyResponse.NAME);
        params.put("IDNO", licenseApplyResponse.IDNO);
        params.put("LEGALNAME", licenseApplyResponse.LEGALNAME);
        params.put("LEGALPHONE", licenseApplyResponse.LEGALPHONE);
        params.put("LEGALIDNO", licenseApplyResponse.LEGALIDNO);
        params.put("OPERATERNAME", licenseApplyResponse.OPERATERNAME);
        params.put("OPERATERPHONE", licenseApplyResponse.OPERATERPHONE);
        params.put("OPERATERIDNO", licenseApplyResponse.OPERATERIDNO);
        params.put("CODE", licenseApplyResponse.CODE);
        params.put("SERIANO", licenseApplyResponse.SERIANO);

        AsynHttpRequest.httpPost(true, this, "https://api.sample-host.example:65401/api", "/user/certApplyForDefaultSeal", params, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object response, String msg) {
                try {
                    isRealChecking = false;
                    webView.loadUrl("https://api.sample-host.example:65401/api/main/applyFinish?TOKEN=" + preferences.getToken());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                isRealChecking = false;
                Utils.showToast(WebActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;
                Utils.showToast(WebActivity.this, "网络开小差啦");
            }
        });
    }

    /**
     * Handles returns by request code: 0 reloads the last page, FCR answers a pending file
     * chooser, 112 without OK steps the page back, 120 with OK reloads, and 1001 with OK reloads
     * the last page. Code 0 and the chooser branches exclude each other, but the checks after them
     * run for every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 0) {
            setChaHidden();
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // When the remembered URL ends in "=", the current token is appended, so
                    // "…?TOKEN=" becomes "…?TOKEN=abc" for token abc; any other URL is reloaded
                    // unchanged.
                    if (goLoginUrl.endsWith("=")) {
                        goLoginUrl = goLoginUrl + preferences.getToken();
                    }

                    webView.loadUrl(goLoginUrl);
                }
            });

            needClearHistory = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] results = null;

            if (resultCode == RESULT_OK && requestCode == FCR) {
                if (null == mUMA) {
                    return;
                }
                // No data means the camera path was taken, so the photo file remembered in mCM
                // becomes the result; otherwise the picked item's URI is used.
                if (intent == null || intent.getDataString() == null) {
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

            if (mUMA != null) {
                if (results != null) {
                    mUMA.onReceiveValue(results);
                } else {
                    mUMA.onReceiveValue(null);
                }
            }

            mUMA = null;
        } else if (requestCode == FCR) {
            // Below Lollipop the picked URI, or null on cancel or missing data, goes to mUM, which
            // is then cleared so the next chooser can set it.
            if (null == mUM) return;
            mUM.onReceiveValue(intent == null || resultCode != RESULT_OK ? null : intent.getData());
            mUM = null;
        }
        // A cancelled gesture unlock steps the page back rather than staying on the page that
        // needed it.
        if (resultCode != RESULT_OK && requestCode == 112) {
            webView.goBack();
        }

        if (requestCode == 120 && resultCode == RESULT_OK) {
            webView.reload();
        }

        if (requestCode == 1001 && resultCode == RESULT_OK) {
            webView.loadUrl(goLoginUrl);
        }
    }

    /**
     * Creates an empty file in the shared Pictures directory named "img_" plus a yyyyMMdd_HHmmss
     * stamp, an underscore, random digits added by createTempFile, and ".jpg"; it throws
     * IOException when the file cannot be created.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Page client: routes links, reports load errors, clears history on request, and updates the
     * title, title colour, gesture check and close button as pages start and finish.
     */
    public class Callback extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // only the app's own pages (the opened page's host and the backend's) stay in this view with the bridge;
            // other links go to the system, file pages are not loaded
            if (!Utils.isOwnPage(url, Uri.parse(webUrl).getHost(), "api.sample-host.example")) {
                return Utils.openOutside(WebActivity.this, url);
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Each reported load error shows the same toast.
            Utils.showToast(WebActivity.this, "Failed loading app!");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.e("onReceivedSslError", "onReceivedSslError");
        }

        /**
         * While needClearHistory is set, each history update wipes the back stack, so canGoBack
         * becomes false for the newly loaded page.
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            if (needClearHistory) {
                webView.clearHistory();
            }
        }

        /**
         * Runs on each navigation, including the reloads started by this class, and records the
         * URL in goLoginUrl for later reloads.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (url.contains("/product/productDetail")) {
                setTitleBg(R.color.theme_blue);
            } else {
                setTitleBg(R.color.white);
            }

            goLoginUrl = url;

            // Only product detail pages keep the history-clearing mode; any other page turns it
            // off.
            if (!url.contains("/product/productDetail")) {
                needClearHistory = false;
            }

            // Pages other than product detail and product list require the gesture unlock when the
            // lock is set; a non-OK return then triggers goBack through code 112.
            if (!url.contains("/product/productDetail")
                    && !url.contains("/product/list")) {
                if (preferences.getLoginLock()) {
                    mSwipeBackHelper.forward(GestureLoginActivity.class, 112);
                }
            }
        }

        /**
         * The page title replaces the toolbar title, falling back to the intent's title when it is
         * empty; a close button that finishes the activity appears only when there is history to
         * go back through.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            progressbar.setVisibility(View.GONE);

            super.onPageFinished(view, url);

            String titles = view.getTitle();

            if (!Utils.isEmpty(titles)) {

                setTitles(titles);
            } else {
                setTitles(getIntent().getStringExtra("title"));
            }

            if (view.canGoBack()) {
                setChaShow(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            } else {
                setChaHidden();
            }
        }

    }

    /**
     * Toolbar back with the same rules as onKeyDown: with history, finish when needClearHistory is
     * set and otherwise go back a page; without history, open MainActivity if this is the only
     * tracked activity, else just finish.
     */
    @Override
    public void back(View view) {
        if (webView.canGoBack()) {
            if (needClearHistory) {
                finish();
            } else {
                webView.goBack();
            }
        } else {
            if (App.getInstance().activityList.size() == 1) {
                // When no other tracked activity exists, MainActivity is started before finishing,
                // so leaving the page lands on the main screen.
                mSwipeBackHelper.forwardAndFinish(MainActivity.class);
            } else {
                finish();
            }
        }
    }

    /**
     * Consumes the back key's down event with the same rules as back(View); every other key goes
     * to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (webView.canGoBack()) {
                if (needClearHistory) {
                    finish();
                } else {
                    webView.goBack();
                }
            } else {
                if (App.getInstance().activityList.size() == 1) {
                    mSwipeBackHelper.forwardAndFinish(MainActivity.class);
                } else {
                    finish();
                }
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Builds the WeChat pay request from the server-supplied fields; "Sign=WXPay" is the fixed
     * package value the WeChat SDK uses for app payments. The outcome comes back through the
     * Const.wx_pay flags read in onResume.
     */
    private void wechatPay(String appid, String partnerid, String prepay_id, String noncestr, String timestamp, String sign) {
        PayReq request = new PayReq();
        request.appId = appid;
        request.partnerId = partnerid;
        request.prepayId = prepay_id;
        request.nonceStr = noncestr;
        request.timeStamp = timestamp;
        request.packageValue = "Sign=WXPay";
        request.sign = sign;
        request.extData = "app data";
        api.sendReq(request);
    }

    /**
     * PayTask.payV2 blocks until the payment UI finishes, so it runs on a new thread, and true
     * asks the SDK to show its loading view; the result map is posted to mHandler and handled on
     * the main thread.
     */
    public void payV2(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(WebActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        new Thread(payRunnable).start();
    }

    /**
     * Resumes downloads, then consumes the WeChat payment flags once: wx_pay is cleared on every
     * return here, and only when wx_pay_done is also set is it cleared too, success shown and the
     * paid project's page loaded.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mDownloadManager != null) {
            mDownloadManager.resume();
        }

        if (Const.wx_pay) {
            Const.wx_pay = false;

            if (Const.wx_pay_done) {
                Const.wx_pay_done = false;
                Utils.showToast(this, "微信支付成功");
                webView.loadUrl("https://api.sample-host.example:65401/api/project/myProductDetail?TOKEN=" + preferences.getToken() + "&PROJECTID=" + projectIdForPayDone);
            }
        }
    }

    /**
     * Created as a field while the activity is built on the main thread, so its messages run on
     * the main looper, where the WebView may be used.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Utils.showToast(WebActivity.this, "支付宝支付成功");
                        webView.loadUrl("https://api.sample-host.example:65401/api/project/myProductDetail?TOKEN=" + preferences.getToken() + "&PROJECTID=" + projectIdForPayDone);
                    } else {
                        Utils.showToast(WebActivity.this, "支付宝支付失败");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Requests payment parameters for projectIdForPayDone. payType "0" passes the Alipay order
     * string to payV2, "1" passes the WeChat fields to wechatPay, and any other value does nothing
     * after the request.
     */
    private void getPayInfo(final String payType) {
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("PAYTYPE", payType);
        params.put("PROJECTID", projectIdForPayDone);

        AsynHttpRequest.httpPost(false, this, "https://api.sample-host.example:65401/api", "/project/getPayInfo", params, PayInfoResponse.class, new JsonHttpRepSuccessListener<PayInfoResponse>() {
            @Override
            public void onRequestSuccess(PayInfoResponse response, String msg) {
                try {
                    if (payType.equals("0")) {
                        payV2(response.alipay);
                    } else if (payType.equals("1")) {
                        wechatPay(response.wxpay.appid, response.wxpay.partnerid, response.wxpay.prepayid, response.wxpay.noncestr, response.wxpay.timestamp, response.wxpay.sign);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                Utils.showToast(WebActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(WebActivity.this, "网络开小差啦");
            }
        });
    }

    /**
     * Queries the company's bank authorization record. If account, companyid or seriano is empty,
     * or the server reports failure, the card check screen opens; a complete record opens the
     * confirm screen with it. Both use code 120, so an OK return reloads the page.
     */
    private void checkBankInfo(final String companyId) {
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("companyid", companyId);

        AsynHttpRequest.httpPost(false, this, "https://api.sample-host.example:65401/api", "/main/queryEntpBankAccountAuthRecord", params, CheckBankInfoResponse.class, new JsonHttpRepSuccessListener<CheckBankInfoResponse>() {
            @Override
            public void onRequestSuccess(CheckBankInfoResponse response, String msg) {
                try {
                    if (Utils.isEmpty(response.account) || Utils.isEmpty(response.companyid) || Utils.isEmpty(response.seriano)) {
                        mSwipeBackHelper.forward(new Intent(WebActivity.this, CheckBankCardActivity.class).putExtra("id", companyId), 120);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("account", response.account);
                        bundle.putString("id", response.companyid);
                        bundle.putString("authSeqNo", response.seriano);

                        mSwipeBackHelper.forward(new Intent(WebActivity.this, AddCompanyConfirmActivity.class).putExtras(bundle), 120);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                mSwipeBackHelper.forward(new Intent(WebActivity.this, CheckBankCardActivity.class).putExtra("id", companyId), 120);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(WebActivity.this, "网络开小差啦");
            }
        });
    }

    /**
     * Reads ten keys from fileJson; a missing one throws and the whole step is skipped with only a
     * stack trace. signStatus 1 fetches the e-signed file and any other value the plain one; for
     * example, status 1 with fileEsignPath "/a.pdf" requests ".../getFile?filePath=/a.pdf".
     */
    private void enterPdfSign(String fileJson) {
        try {
            Utils.loge("====" + fileJson);
            JSONObject jsonObject = new JSONObject(fileJson);

            final int signStatus = jsonObject.getInt("signStatus");
            final String fileEsignPath = jsonObject.getString("fileEsignPath");
            final String filePath = jsonObject.getString("filePath");
            final String fileid = jsonObject.getString("fileid");
            final String idCard = jsonObject.getString("idCard");
            final String entpNo = jsonObject.getString("entpNo");
            final String signRole = jsonObject.getString("signRole");
            final String phone = jsonObject.getString("phone");
            final String eSignBy = jsonObject.getString("eSignBy");
            final String projectid = jsonObject.getString("projectid");

            String fullUrl = "https://api.sample-host.example:65401/api/project/getFile?filePath=";

            fullUrl = fullUrl + (signStatus == 1 ? fileEsignPath : filePath);

            JsonHttpRepSuccessListener listener = new JsonHttpRepSuccessListener<PDFSignResponse>() {
                @Override
                public void onRequestSuccess(PDFSignResponse response, String message) {
                    Bundle bundle = new Bundle();

                    // The base64 PDF is handed to PdfSignActivity through its static field, not
                    // through the Bundle.
                    PdfSignActivity.base64StrForCheck = response.base64Str;
                    bundle.putString("fid", fileid);
                    bundle.putString("iid", idCard);
                    bundle.putString("qid", entpNo);
                    bundle.putString("role", signRole);
                    bundle.putString("status", String.valueOf(signStatus));
                    bundle.putString("phone", phone);
                    bundle.putString("eSignBy", eSignBy);
                    bundle.putString("pid", projectid);

                    // With code 1001, an OK return reloads goLoginUrl.
                    mSwipeBackHelper.forward(new Intent(WebActivity.this, PdfSignActivity.class).putExtras(bundle), 1001);
                }

                @Override
                public void onRequestFail(String code, String msg) {
                    Utils.showToast(WebActivity.this, msg);
                }
            };

            AsynHttpRequest.httpPostPdf(false, this, fullUrl, PDFSignResponse.class, listener, new JsonHttpRepFailListener() {
                @Override
                public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                    Utils.showToast(WebActivity.this, "网络开小差啦");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filled by goFileSignFaceAuth before its isRealChecking check and read later by sign() and
     * the page reloads after it; each call overwrites them.
     */
    private String ESIGNBY;
    private String FILEID;
    private String IDNO;
    private String NAME;
    private String PHONE;
    private String PROJECTID;
    private String SIGNTYPE;

    /**
     * Stores the seven sign fields from json, then starts the sign-verification chain unless one
     * is running; a missing key throws, leaving the fields before it overwritten and no chain
     * started.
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

            if (!isRealChecking) {
                requestBodyCheckRealForSign();
            } else {
                Utils.showToast(this, "实人认证正在进行，请稍候");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same first step as the bio chain, but a pass continues to findBodyCheckRealForSign instead
     * of the license result query.
     */
    private void requestBodyCheckRealForSign() {
        isRealChecking = true;
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("TYPE", "1");

        AsynHttpRequest.httpPost(false, this, "https://api.sample-host.example:65401/api", "/user/launchPersonBioAuth", params, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(final RequestBodyCheckResponse response, String msg) {
                try {
                    RPVerify.startByNative(WebActivity.this, response.verifyToken, new RPEventListener() {
                        @Override
                        public void onFinish(RPResult auditResult, String code, String msg) {
                            if (auditResult == RPResult.AUDIT_PASS) {
                                //认证通过
                                findBodyCheckRealForSign(response.authSeqNo);
                            } else if (auditResult == RPResult.AUDIT_FAIL) {
                                //认证不通过
                                Utils.loge("---" + auditResult.code + "---" + auditResult.message);
                                Utils.showToast(WebActivity.this, "实人认证不通过");
                                isRealChecking = false;
                            } else if (auditResult == RPResult.AUDIT_NOT) {
                                //今次未认证或未完成认证
                                Utils.loge("===" + auditResult.code + "===" + auditResult.message);
                                Utils.showToast(WebActivity.this, "未认证或实人认证已取消");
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
                Utils.showToast(WebActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;
                Utils.showToast(WebActivity.this, "网络开小差啦");
            }
        });
    }

    /**
     * Queries the bio result for the sequence number and, on success, ends the chain and calls
     * sign().
     */
    private void findBodyCheckRealForSign(String authSeqNo) {
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("SERIANO", authSeqNo);
        params.put("TYPE", "1");

        AsynHttpRequest.httpPost(false, this, "https://api.sample-host.example:65401/api", "/user/queryPersonBioAuthResult", params, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(RequestBodyCheckResponse response, String msg) {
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
                Utils.showToast(WebActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;
                Utils.showToast(WebActivity.this, "网络开小差啦");
            }
        });
    }

    /**
     * Sends the stored fields with a fixed KEYWORD to the signing endpoint. Success reloads the
     * project file page with ISIGNED=1; a server failure or network error shows a toast and
     * reloads it with ISIGNED=0. NAME, PHONE and SIGNTYPE are used only in those URLs.
     */
    private void sign() {
        Map<String, String> params = new HashMap<>();
        params.put("FILEID", FILEID);
        params.put("IDNO", IDNO);
        params.put("KEYWORD", "666");
        params.put("TOKEN", preferences.getToken());
        params.put("ESIGNBY", ESIGNBY);
        params.put("PROJECTID", PROJECTID);

        AsynHttpRequest.httpPost(true, this, "https://api.sample-host.example:65401/api", "/user/signByDefault", params, SignResponse.class, new JsonHttpRepSuccessListener<SignResponse>() {
            @Override
            public void onRequestSuccess(SignResponse response, String msg) {
                try {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("https://api.sample-host.example:65401/api/project/goProjectFilePage?TOKEN=" + preferences.getToken() +
                                    "&IDNO=" + IDNO + "&NAME=" + NAME + "&PHONE=" + PHONE + "&PROJECTID=" + PROJECTID + "&FILEID=" + FILEID + "&ESIGNBY=" + ESIGNBY + "&SIGNTYPE=" + SIGNTYPE + "&ISIGNED=" + 1
                            );
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                Utils.showToast(WebActivity.this, "签章失败");
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("https://api.sample-host.example:65401/api/project/goProjectFilePage?TOKEN=" + preferences.getToken() +
                                "&IDNO=" + IDNO + "&NAME=" + NAME + "&PHONE=" + PHONE + "&PROJECTID=" + PROJECTID + "&FILEID=" + FILEID + "&ESIGNBY=" + ESIGNBY + "&SIGNTYPE=" + SIGNTYPE + "&ISIGNED=" + 0
                        );
                    }
                });
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(WebActivity.this, "签章失败");
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("https://api.sample-host.example:65401/api/project/goProjectFilePage?TOKEN=" + preferences.getToken() +
                                "&IDNO=" + IDNO + "&NAME=" + NAME + "&PHONE=" + PHONE + "&PROJECTID=" + PROJECTID + "&FILEID=" + FILEID + "&ESIGNBY=" + ESIGNBY + "&SIGNTYPE=" + SIGNTYPE + "&ISIGNED=" + 0
                        );
                    }
                });
            }
        });
    }

    /**
     * Stores projectId for the reload after payment, then requests payment info for payType; a
     * missing key throws, and nothing is requested.
     */
    @JavascriptInterface
    public void goPay(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            projectIdForPayDone = jsonObject.getString("projectId");
            getPayInfo(jsonObject.getString("payType"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
