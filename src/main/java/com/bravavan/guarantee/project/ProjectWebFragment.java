/*
 * Hosts a Tencent X5 WebView that shows the server's project pages, and connects those pages to
 * native flows. On creation, and each time the tab is shown again, the stored token is checked
 * first. A logged-in token loads the project list; any other answer wipes the session and restarts
 * at MainActivity. The fragment is registered as the JavaScript object "wv", so page scripts can
 * start these native flows: face verification followed by e-signing, PDF preview, zip download,
 * Alipay or WeChat payment, bank authentication, dialing and messaging. Fields carry state between
 * steps: isRealChecking allows one face check at a time, the signing fields keep
 * goFileSignFaceAuth's JSON until sign() reloads the page, and projectIdForPayDone carries the
 * paid project to the reload after payment. File-chooser callbacks wait in mUM or mUMA until
 * onActivityResult completes them.
 */
package com.bravavan.guarantee.project;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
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
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.security.realidentity.RPEventListener;
import com.alibaba.security.realidentity.RPResult;
import com.alibaba.security.realidentity.RPVerify;
import com.alipay.sdk.app.PayTask;
import com.ganxin.library.LoadDataLayout;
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
import com.bravavan.guarantee.activity.BankCompanyActivity;
import com.bravavan.guarantee.activity.BankPersonalActivity;
import com.bravavan.guarantee.activity.BaseFragment;
import com.bravavan.guarantee.activity.BaseFragmentActivity;
import com.bravavan.guarantee.activity.GestureLoginActivity;
import com.bravavan.guarantee.activity.LoginActivity;
import com.bravavan.guarantee.activity.MainActivity;
import com.bravavan.guarantee.activity.PdfSignActivity;
import com.bravavan.guarantee.mine.AddCompanyActivity;
import com.bravavan.guarantee.mine.AddCompanyConfirmActivity;
import com.bravavan.guarantee.mine.CheckBankCardActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.Const;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.CheckBankInfoResponse;
import com.bravavan.guarantee.response.GetTokenStatusResponse;
import com.bravavan.guarantee.response.PDFSignResponse;
import com.bravavan.guarantee.response.PayInfoResponse;
import com.bravavan.guarantee.response.RequestBodyCheckResponse;
import com.bravavan.guarantee.response.SignResponse;
import com.bravavan.guarantee.tools.ACache;
import com.bravavan.guarantee.tools.AppDownloadManager;
import com.bravavan.guarantee.tools.PayResult;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lives inside an activity that extends BaseFragmentActivity, because every navigation casts
 * activity to it to reach mSwipeBackHelper.
 */
public class ProjectWebFragment extends BaseFragment {

    /**
     * Request code for every file-chooser launch below; onActivityResult delivers picked files
     * only for this code.
     */
    public static final int FCR = 1;
    /**
     * Holds "file:" plus the absolute path of the camera's temporary file, and is used as the
     * result when the chooser returns no data string.
     */
    public String mCM;
    /**
     * Callback from the legacy openFileChooser overloads; it receives one Uri or null and is set
     * to null after delivery.
     */
    public ValueCallback<Uri> mUM;
    /**
     * Callback from onShowFileChooser; a pending one is answered with null before it is replaced,
     * so the page is never left waiting on an old request.
     */
    public ValueCallback<Uri[]> mUMA;
    public WebView webView;
    /**
     * Cached after the first inflation, so later onCreateView calls return the same view and skip
     * initView and the token check.
     */
    public View view;
    private LoadDataLayout loadDataLayout;
    private ApplyDialog confirmDialog;
    /**
     * When true, the next doUpdateVisitedHistory clears the WebView back stack once and resets the
     * flag; onPageStarted also resets it for any URL that is not a product detail page.
     */
    public boolean needClearHistory = false;
    /**
     * All three are requested together before a file chooser, PDF preview, project info screen or
     * zip download can proceed.
     */
    private static final String[] permissionsGroup = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private ProgressBar progressbar;
    /**
     * True from the start of either face-verification flow until a terminal callback; while true,
     * another start only shows a toast.
     */
    private boolean isRealChecking = false;
    private IWXAPI api;
    /**
     * The what value that marks Alipay results posted to mHandler. It equals FCR, but the two
     * never meet because one is a Message code and the other an activity request code.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Set by goPay; getPayInfo sends it, and both the Alipay success branch and the WeChat check
     * in onResume reload this project's detail page.
     */
    private String projectIdForPayDone;
    /**
     * Overwritten with the URL of every page that starts loading.
     */
    public String goLoginUrl = "";
    /**
     * Set to false whenever the gesture-lock screen is opened, so that the next time the tab is
     * shown it skips one token check and sets itself back to true.
     */
    private boolean isLoad = true;
    /**
     * Created in initView and paused and resumed with the fragment; its completion listener sets
     * path.
     */
    private AppDownloadManager mDownloadManager;
    /**
     * Path of the last finished download; showCheckDialog shares this file.
     */
    private String path;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // The message object is the Map returned by PayTask.payV2; PayResult wraps it
                    // to read the status and result strings.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Utils.showToast(activity, "支付宝支付成功");
                        // On success the detail page of the paid project is reloaded with the
                        // current token, so the page shows the new state.
                        webView.loadUrl("https://api.host.example:65401/api/project/myProductDetail?TOKEN=" + preferences.getToken() + "&PROJECTID=" + projectIdForPayDone);
                    } else {
                        Utils.showToast(activity, "支付宝支付失败");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflation and setup run only once for this fragment instance; this keeps the WebView and
        // its history across view recreation.
        if (view == null) {
            // Inflated without a parent, so the layout's root layout params are not resolved
            // against the container.
            view = inflater.inflate(R.layout.activity_web_blue_project, null);
            initView(view);
            // Must run after initView, because it uses loadDataLayout and webView, which initView
            // assigns.
            getTokenStatus();
        }
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            StatusBarUtil.setLightMode(activity);
            if (isLoad) {
                getTokenStatus();
            } else {
                isLoad = true;
            }
        }
    }

    /**
     * Builds the dialog once and reuses it; its confirm button shares the file at path through an
     * ACTION_SEND chooser.
     */
    private void showCheckDialog() {
        if (confirmDialog == null) {
            confirmDialog = new ApplyDialog(activity,
                    "下载完成，此文件在手机内存\n下载目录下的“sxdb”目录下", "确定");
            confirmDialog.setOnApplySubmitListener(new ApplyDialog.OnApplySubmitListener() {
                @Override
                public void onApply() {
                    confirmDialog.dismiss();
                    try {
                        Intent mIntent = new Intent();
                        mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        mIntent.setAction(android.content.Intent.ACTION_SEND);
                        int targetSdkVersion = activity.getApplicationInfo().targetSdkVersion;
                        File file = new File(path);
                        Uri uri;
                        if (targetSdkVersion >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // The authority must match the provider declared in the manifest;
                            // otherwise getUriForFile throws and the catch below swallows it.
                            uri = FileProvider.getUriForFile(
                                    activity,
                                    "com.bravavan.guarantee.provider",
                                    file);
                        } else {
                            uri = Uri.fromFile(file);
                        }
                        mIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                        // A wildcard MIME type lets any share target accept the zip or other
                        // downloaded file.
                        mIntent.setType("*/*");
                        startActivity(Intent.createChooser(mIntent, "分享到："));
                    } catch (Exception e) {
                        // A null path makes new File throw NullPointerException; that exception
                        // ends up here, and no share sheet opens.
                        e.printStackTrace();
                    }
                }
            });
        }
        confirmDialog.show();
    }

    /**
     * RxPermissions emits one Boolean, true only if all three permissions are granted. index picks
     * the action: 0 opens the PDF signing screen, 1 the project info screen, 2 a zip download;
     * other values do nothing.
     */
    private void requestPermission(final String data, final int index) {
        new RxPermissions(ProjectWebFragment.this)
                .request(permissionsGroup)
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        if (aBoolean) {
                            if (index == 0) {
                                enterPdfSign(data);
                            } else if (index == 1) {
                                enterProjectInfo(data);
                            } else if (index == 2) {
                                // Recreates the handler that showCheckDialog's runnable nulls, so
                                // the completion listener can show the share dialog again for this
                                // download.
                                handler = new Handler();
                                // data arrives URL-encoded and is a path appended to the static
                                // host; for example "%2Fa%2Fb.zip" becomes "/a/b.zip" after the
                                // host.
                                mDownloadManager.downloadZip(activity, "https://static.host.example:65402" + Utils.getURLDecoderString(data));
                            }
                        } else {
                            Utils.showToast(activity, "请先打开权限设置，否则无法正常使用");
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
     * Wires the download listener, WebView settings and clients, the "wv" bridge, the reload
     * action and the WeChat API; it has to finish before getTokenStatus runs.
     */
    public void initView(View v) {
        setBackHidden(v);
        setTitles(v, "项目");
        mDownloadManager = new AppDownloadManager(activity);
        mDownloadManager.setUpdateListener(new AppDownloadManager.OnUpdateListener() {
            @Override
            public void update(int progress, int max, String resultPath) {
                // The share dialog appears only when the download reaches its maximum and handler
                // is non-null; handler starts non-null and is set again for each download request.
                if (progress == max) {
                    if (handler != null) {
                        path = resultPath;
                        // The one-second delay lets the finished file settle before the dialog
                        // offers it; runnable then nulls handler.
                        handler.postDelayed(runnable, 1000);
                    }
                }
            }
        });

        progressbar = v.findViewById(R.id.progressBar);
        // Changes the host activity's window format, not just this fragment's view.
        activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);

        webView = v.findViewById(R.id.webView);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                String fileName = android.webkit.URLUtil.guessFileName(url, contentDisposition, mimetype);
                String filePath = Environment.getExternalStoragePublicDirectory(Environment
                        .DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + fileName;
            }
        });

        WebSettings settings = webView.getSettings();
        // JavaScript is required for the pages and for the "wv" bridge.
        settings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every page load go to the network, so the list always reflects the
        // server state.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A wide viewport combined with overview mode scales pages to the screen width; with zoom
        // turned off, users cannot rescale.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);

        // Geolocation permission data is stored in the app-private "database" directory.
        settings.setGeolocationDatabasePath(activity.getDir("database", Context.MODE_PRIVATE).getPath());
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);

        // From Lollipop on, HTTP subresources on HTTPS pages are blocked. Hardware layers are used
        // from KitKat on and software layers below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        // Callback keeps the app's own pages in this view and updates the title bar, back and
        // close buttons and the bottom bar.
        webView.setWebViewClient(new Callback());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides; any lower value shows it again, if hidden, and sets the
                // progress.
                if (newProgress == 100) {
                    progressbar.setVisibility(View.GONE);
                } else {
                    if (progressbar.getVisibility() == View.GONE)
                        progressbar.setVisibility(View.VISIBLE);
                    progressbar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            // The permission request here is fire-and-forget: the chooser below opens straight
            // away, regardless of the permission outcome.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {

                new RxPermissions(activity).request(permissionsGroup).subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

                // Stored so onActivityResult can pass the pick back to the page under FCR.
                mUM = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(Intent.createChooser(i, "File Chooser"), FCR);
            }

            // The chooser opens from onNext, whatever Boolean is emitted, and the callback is
            // stored at that point.
            public void openFileChooser(final ValueCallback uploadMsg, String acceptType) {
                new RxPermissions(activity).request(permissionsGroup).subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        mUM = uploadMsg;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("*/*");
                        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(Intent.createChooser(i, "File Browser"), FCR);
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
                new RxPermissions(activity).request(permissionsGroup).subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        mUM = uploadMsg;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("*/*");
                        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(Intent.createChooser(i, "File Chooser"), FCR);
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
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                new RxPermissions(activity).request(permissionsGroup).subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        if (aBoolean) {
                            if (mUMA != null) {
                                // Answers the old pending request with null; the page then knows
                                // that request ended before the new callback takes its place.
                                mUMA.onReceiveValue(null);
                            }
                            mUMA = filePathCallback;
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera option is offered only if some app can handle image
                            // capture.
                            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                                File photoFile = null;
                                try {
                                    photoFile = createImageFile();
                                    takePictureIntent.putExtra("PhotoPath", mCM);
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                                if (photoFile != null) {
                                    // The "file:" prefix makes Uri.parse in onActivityResult
                                    // produce a file URI for this path.
                                    mCM = "file:" + photoFile.getAbsolutePath();
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                            ? FileProvider.getUriForFile(activity, "com.bravavan.guarantee.provider", photoFile) : Uri.fromFile(photoFile));
                                } else {
                                    // With no file to write to, the camera option is dropped and
                                    // only content selection remains.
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

                            // The chooser shows the content picker, with the camera intent, if
                            // any, listed as an extra choice.
                            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(chooserIntent, FCR);
                        } else {
                            filePathCallback.onReceiveValue(null);
                            Utils.showToast(activity, "未授权无法使用，可返回上一级后重试");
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

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
                // Grants location access to any origin that asks and retains the grant, so the
                // prompt is never shown to the user.
                callback.invoke(origin, true, true);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });

        // Exposes every @JavascriptInterface method of this fragment to page script as window.wv.
        // Several of them post to the main looper or to webView before they touch views, because
        // bridge calls can arrive off the UI thread.
        webView.addJavascriptInterface(this, "wv");
        loadDataLayout = v.findViewById(R.id.loadDataLayout);
        // The error and no-network states offer a reload, which repeats the whole token check.
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View view, int status) {
                getTokenStatus();
            }
        });

        // Creates the WeChat API with the app id and registers it with the same id before
        // wechatPay can send requests.
        api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Non-null from the start; runnable sets it to null after showing the dialog, and
     * requestPermission creates it again for each zip download.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Progress updates at the maximum can post this runnable more than once; removing the
            // queued copies keeps the dialog to a single showing.
            handler.removeCallbacks(this);
            showCheckDialog();
            // Setting handler to null stops later completion updates from showing the dialog until
            // the next download request.
            handler = null;
        }
    };

    /**
     * Shows the loading state and asks the server whether the stored token is still logged in. The
     * result decides between loading the list and tearing down the session. A server-declared
     * failure shows its message, and a transport failure shows the no-network state; both offer a
     * reload.
     */
    public void getTokenStatus() {
        loadDataLayout.setStatus(LoadDataLayout.LOADING);
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(false, activity, "https://api.host.example:65401/api", "/main/getLoginStateByToken", params, GetTokenStatusResponse.class, new JsonHttpRepSuccessListener<GetTokenStatusResponse>() {
            @Override
            public void onRequestSuccess(GetTokenStatusResponse response, String message) {
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    // islogin of 1 means the session is valid, and the project list loads with the
                    // token in the query.
                    if (response.islogin == 1) {
                        webView.loadUrl("https://api.host.example:65401/api/project/list?TOKEN=" + preferences.getToken());
                    } else {
                        // Teardown order: push is stopped and the cache and preferences are
                        // cleared, then the shared Const flags are reset, and only then does
                        // navigation go to MainActivity and the app-wide exit run.
                        JPushInterface.stopPush(activity);
                        ACache.get(activity).clear();
                        preferences.clear();
                        Const.lastIndex = 0;
                        Const.isUpdatePwd = true;
                        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(MainActivity.class);
                        App.getInstance().exit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                loadDataLayout.setErrorText(message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }

    /**
     * Passes the page's raw JSON unchanged to ProjectInfoActivity as "infoJson".
     */
    private void enterProjectInfo(String json) {
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, ProjectInfoActivity.class).putExtra("infoJson", json));
    }

    /**
     * Each bridge method that checks getLoginLock opens the gesture-lock screen with request code
     * 110 while the lock is set, and sets isLoad to false so returning does not trigger a token
     * check.
     */
    @JavascriptInterface
    public void makeSeal(final String json) {
        if (preferences.getLoginLock()) {
            isLoad = false;
            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(GestureLoginActivity.class, 110);
        } else {
            // Moves to the main thread, because the permission request and the activity launch
            // need the UI thread.
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    requestPermission(json, 1);
                }
            });
        }
    }

    @JavascriptInterface
    public void addCompany() {
        if (preferences.getLoginLock()) {
            isLoad = false;
            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(GestureLoginActivity.class, 110);
        } else {
            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(AddCompanyActivity.class, 0);
        }
    }

    /**
     * Starts the real-name check unless one is already running; isRealChecking prevents two
     * verification sessions at once.
     */
    @JavascriptInterface
    public void goRealNameAuth() {
        if (preferences.getLoginLock()) {
            isLoad = false;
            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(GestureLoginActivity.class, 110);
        } else {
            if (!isRealChecking) {
                requestBodyCheckReal();
            } else {
                Utils.showToast(activity, "实人认证正在进行，请稍候");
            }
        }
    }

    @JavascriptInterface
    public void backToProList() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("https://api.host.example:65401/api/project/list?TOKEN=" + preferences.getToken());
            }
        });
        needClearHistory = true;
    }

    @JavascriptInterface
    public void goLogin() {
        JPushInterface.stopPush(activity);
        preferences.clear();
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(LoginActivity.class, 0);
    }

    @JavascriptInterface
    public void goAlipay(String url) {
        if (preferences.getLoginLock()) {
            isLoad = false;
            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(GestureLoginActivity.class, 110);
        } else {
            if (!Utils.isAvilible(activity, "com.eg.android.AlipayGphone")) {
                Utils.showToast(activity, "请先安装支付宝app");
                return;
            }
            if (Utils.isEmpty(url)) {
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(activity.getPackageManager().getLaunchIntentForPackage("com.eg.android.AlipayGphone"));
            } else {
                Intent intent = new Intent();
                intent.setData(Uri.parse("alipays://platformapi/startapp?appId=20000067&url=" + url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(intent);
            }
        }
    }

    @JavascriptInterface
    public void openWebLink(String link) {
        if (!URLUtil.isNetworkUrl(link)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(intent);
    }

    @JavascriptInterface
    public void goWechat() {
        if (preferences.getLoginLock()) {
            isLoad = false;
            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(GestureLoginActivity.class, 110);
        } else {
            if (!Utils.isAvilible(activity, "com.tencent.mm")) {
                Utils.showToast(activity, "请先安装微信app");
                return;
            }
            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(activity.getPackageManager().getLaunchIntentForPackage("com.tencent.mm"));
        }
    }

    @JavascriptInterface
    public void goBankAuth(String id) {
        checkBankInfo(id);
    }

    @JavascriptInterface
    public void goLegalBankAuth(String id) {
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, BankCompanyActivity.class).putExtra("id", id));
    }

    @JavascriptInterface
    public void goPersonBankAuth() {
        Bundle bundle = new Bundle();
        bundle.putString("realCode", "");
        bundle.putBoolean("isRegister", false);
        bundle.putBoolean("isAdd", true);
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, BankPersonalActivity.class).putExtras(bundle));
    }

    @JavascriptInterface
    public void goPhoneCall(String phone) {
        // ACTION_DIAL only fills in the dialer, so no call permission is needed; phone is inserted
        // as given after "tel:".
        Intent call = new Intent(Intent.ACTION_DIAL);
        call.setData(Uri.parse("tel:" + phone));
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(call);
    }

    @JavascriptInterface
    public void goSendMsg(String phone) {
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + phone)));
    }

    @JavascriptInterface
    public void sendCode(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String code = jsonObject.getString("PROCODE");
            String name = jsonObject.getString("NAME");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Signing context from goFileSignFaceAuth; sign() and all three of its page reloads read it,
     * and each bridge call replaces it.
     */
    private String FILEID;
    private String IDNO;
    private String ESIGNBY;
    private String NAME;
    private String PHONE;
    private String PROJECTID;
    private String SIGNTYPE;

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
                Utils.showToast(activity, "实人认证正在进行，请稍候");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestBodyCheckRealForSign() {
        // Set before the request, so a second tap during the network round trip is refused too.
        isRealChecking = true;
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        // TYPE "1" is sent both here and in the follow-up query, so the server pairs the launch
        // with its query.
        params.put("TYPE", "1");
        AsynHttpRequest.httpPost(false, activity, "https://api.host.example:65401/api", "/user/launchPersonBioAuth", params, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(final RequestBodyCheckResponse response, String message) {
                try {
                    // The SDK runs the face check with the server's verifyToken; the pass result
                    // carries on with the server's authSeqNo for the result query.
                    RPVerify.startByNative(activity, response.verifyToken, new RPEventListener() {
                        @Override
                        public void onFinish(RPResult auditResult, String code, String msg) {
                            if (auditResult == RPResult.AUDIT_PASS) {
                                // isRealChecking stays true on a pass until the result query
                                // finishes.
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
                    e.printStackTrace();
                    isRealChecking = false;
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                isRealChecking = false;
                Utils.showToast(activity, message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;
                Utils.showToast(activity, "网络开小差啦");
            }
        });
    }

    /**
     * Asks the server for the verification result by its sequence number. Reaching
     * onRequestSuccess is enough to go on to signing; the response body is not read.
     */
    private void findBodyCheckRealForSign(final String authSeqNo) {
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("SERIANO", authSeqNo);
        params.put("TYPE", "1");
        AsynHttpRequest.httpPost(false, activity, "https://api.host.example:65401/api", "/user/queryPersonBioAuthResult", params, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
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
            public void onRequestFail(String code, String message) {
                isRealChecking = false;
                Utils.showToast(activity, message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;
                Utils.showToast(activity, "网络开小差啦");
            }
        });
    }

    private void sign() {
        // Signs the stored file with the stored identity. Every outcome reloads the project file
        // page with the same parameters: ISIGNED is 1 after success and 0 after a server failure
        // or a transport error. NAME, PHONE and SIGNTYPE are sent only in that page URL, not in
        // the signing request.
        Map<String, String> params = new HashMap<>();
        params.put("FILEID", FILEID);
        params.put("IDNO", IDNO);
        params.put("KEYWORD", "666");
        params.put("TOKEN", preferences.getToken());
        params.put("ESIGNBY", ESIGNBY);
        params.put("PROJECTID", PROJECTID);
        AsynHttpRequest.httpPost(true, activity, "https://api.host.example:65401/api", "/user/signByDefault", params, SignResponse.class, new JsonHttpRepSuccessListener<SignResponse>() {
            @Override
            public void onRequestSuccess(SignResponse response, String message) {
                try {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Values are concatenated unencoded; a value containing "&" or "="
                            // would break up the query string.
                            webView.loadUrl("https://api.host.example:65401/api/project/goProjectFilePage?" +
                                    "TOKEN=" + preferences.getToken() +
                                    "&IDNO=" + IDNO +
                                    "&NAME=" + NAME +
                                    "&PHONE=" + PHONE +
                                    "&PROJECTID=" + PROJECTID +
                                    "&FILEID=" + FILEID +
                                    "&ESIGNBY=" + ESIGNBY +
                                    "&SIGNTYPE=" + SIGNTYPE +
                                    "&ISIGNED=1");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                Utils.showToast(activity, "签章失败");
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("https://api.host.example:65401/api/project/goProjectFilePage?" +
                                "TOKEN=" + preferences.getToken() +
                                "&IDNO=" + IDNO +
                                "&NAME=" + NAME +
                                "&PHONE=" + PHONE +
                                "&PROJECTID=" + PROJECTID +
                                "&FILEID=" + FILEID +
                                "&ESIGNBY=" + ESIGNBY +
                                "&SIGNTYPE=" + SIGNTYPE +
                                "&ISIGNED=0");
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
                        webView.loadUrl("https://api.host.example:65401/api/project/goProjectFilePage?" +
                                "TOKEN=" + preferences.getToken() +
                                "&IDNO=" + IDNO +
                                "&NAME=" + NAME +
                                "&PHONE=" + PHONE +
                                "&PROJECTID=" + PROJECTID +
                                "&FILEID=" + FILEID +
                                "&ESIGNBY=" + ESIGNBY +
                                "&SIGNTYPE=" + SIGNTYPE +
                                "&ISIGNED=0");
                    }
                });
            }
        });
    }

    /**
     * Picks the PDF to show and downloads it before opening PdfSignActivity. signStatus 1 selects
     * fileEsignPath; any other value selects filePath. For example, status 0 with filePath
     * "/x.pdf" requests ".../getFile?filePath=/x.pdf". Any missing key or failure inside the try
     * is caught and printed, and nothing opens.
     */
    private void enterPdfSign(String json) {
        try {
            Utils.loge("====" + json);
            JSONObject jsonObject = new JSONObject(json);
            int status = jsonObject.getInt("signStatus");
            String eSignPath = jsonObject.getString("fileEsignPath");
            String signPath = jsonObject.getString("filePath");
            String fileId = jsonObject.getString("fileid");
            String iid = jsonObject.getString("idCard");
            String qid = jsonObject.getString("entpNo");
            String signRole = jsonObject.getString("signRole");
            String phone = jsonObject.getString("phone");
            String esignBy = jsonObject.getString("eSignBy");
            String projectId = jsonObject.getString("projectid");
            // The local activity shadows the field; the listeners below refer to the field through
            // ProjectWebFragment.this.
            FragmentActivity activity = ProjectWebFragment.this.activity;
            String filePath = "https://api.host.example:65401/api/project/getFile?filePath=";
            if (status == 1) {
                filePath += eSignPath;
            } else {
                filePath += signPath;
            }
            JsonHttpRepSuccessListener successListener = new JsonHttpRepSuccessListener<PDFSignResponse>() {
                @Override
                public void onRequestSuccess(PDFSignResponse response, String message) {
                    Bundle bundle = new Bundle();
                    // The PDF content goes through a static field of PdfSignActivity rather than
                    // the intent, so it must be set before the launch below.
                    PdfSignActivity.base64StrForCheck = response.base64Str;
                    bundle.putString("fid", fileId);
                    bundle.putString("iid", iid);
                    bundle.putString("qid", qid);
                    bundle.putString("role", signRole);
                    // The status is passed as a string, for example 1 becomes "1", along with the
                    // ids the signing screen needs; request code 1001 routes the result back
                    // through the activity.
                    bundle.putString("status", String.valueOf(status));
                    bundle.putString("phone", phone);
                    bundle.putString("eSignBy", esignBy);
                    bundle.putString("pid", projectId);
                    ((BaseFragmentActivity) ProjectWebFragment.this.activity).mSwipeBackHelper.forward(new Intent(ProjectWebFragment.this.activity, PdfSignActivity.class).putExtras(bundle), 1001);
                }

                @Override
                public void onRequestFail(String code, String message) {
                    Utils.showToast(ProjectWebFragment.this.activity, message);
                }
            };
            JsonHttpRepFailListener failListener = new JsonHttpRepFailListener() {
                @Override
                public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                    Utils.showToast(ProjectWebFragment.this.activity, "网络开小差啦");
                }
            };
            AsynHttpRequest.httpPostPdf(false, activity, filePath,
                    PDFSignResponse.class, successListener, failListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void goPreviewFile(final String data) {
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                requestPermission(data, 0);
            }
        });
    }

    @JavascriptInterface
    public void goPay(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            projectIdForPayDone = jsonObject.getString("projectId");
            String payType = jsonObject.getString("payType"); //0-支付宝，1-微信支付
            getPayInfo(payType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void goProjectDetail(final String id) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("https://api.host.example:65401/api/project/myProductDetail?TOKEN=" + preferences.getToken() + "&PROJECTID=" + id);
            }
        });
    }

    @JavascriptInterface
    public void goFileDownload(final String url) {
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                requestPermission(url, 2);
            }
        });
    }

    /**
     * Enqueues the URL with the system DownloadManager under a unique zip name, "sxdb_files"
     * followed by the current milliseconds.
     */
    private void downloadFile2(String url) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        String fileName = "sxdb_files" + System.currentTimeMillis() + ".zip";
        request.setDestinationInExternalPublicDir(Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator, fileName);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

    @JavascriptInterface
    public void goProjectPage() {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("isProject", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forwardAndFinish(intent);
        App.getInstance().exit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with resume in onResume; the null check covers a pause that comes before
        // initView.
        if (mDownloadManager != null) {
            mDownloadManager.onPause();
        }
    }

    /**
     * Same flow as requestBodyCheckRealForSign, but it calls launchPersonAuth without TYPE and
     * uses the SDK's start entry point, and on a pass it leads to bank registration instead of
     * signing.
     */
    private void requestBodyCheckReal() {
        isRealChecking = true;
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(false, activity, "https://api.host.example:65401/api", "/user/launchPersonAuth", params, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(final RequestBodyCheckResponse response, String message) {
                try {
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
            public void onRequestFail(String code, String message) {
                isRealChecking = false;
                Utils.showToast(activity, message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;
                Utils.showToast(activity, "网络开小差啦");
            }
        });
    }

    /**
     * A successful query opens BankPersonalActivity in registration mode, with the verification
     * number as realCode; the response body is not read.
     */
    private void findBodyCheckReal(final String authSeqNo) {
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("SERIANO", authSeqNo);
        AsynHttpRequest.httpPost(false, activity, "https://api.host.example:65401/api", "/user/queryPersonAuthResult", params, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(RequestBodyCheckResponse response, String message) {
                try {
                    isRealChecking = false;
                    Bundle bundle = new Bundle();
                    bundle.putString("realCode", authSeqNo);
                    bundle.putBoolean("isRegister", true);
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, BankPersonalActivity.class).putExtras(bundle));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                isRealChecking = false;
                Utils.showToast(activity, message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;
                Utils.showToast(activity, "网络开小差啦");
            }
        });
    }

    /**
     * Routes to bank-card checking or to confirmation based on the company's stored bank
     * authentication record. An empty account, companyid or seriano means there is no usable
     * record, so CheckBankCardActivity opens. A server-declared failure goes the same way; only a
     * transport error stays put with a toast.
     */
    private void checkBankInfo(final String companyid) {
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("companyid", companyid);
        AsynHttpRequest.httpPost(false, activity, "https://api.host.example:65401/api", "/main/queryEntpBankAccountAuthRecord", params, CheckBankInfoResponse.class, new JsonHttpRepSuccessListener<CheckBankInfoResponse>() {
            @Override
            public void onRequestSuccess(CheckBankInfoResponse response, String message) {
                try {
                    if (Utils.isEmpty(response.account) || Utils.isEmpty(response.companyid) || Utils.isEmpty(response.seriano)) {
                        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, CheckBankCardActivity.class).putExtra("id", companyid), 120);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("account", response.account);
                        bundle.putString("id", response.companyid);
                        bundle.putString("authSeqNo", response.seriano);
                        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, AddCompanyConfirmActivity.class).putExtras(bundle), 120);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, CheckBankCardActivity.class).putExtra("id", companyid), 120);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(activity, "网络开小差啦");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only requestCode 0 together with RESULT_OK is skipped, so every FCR result, including
        // cancellations, is handled below.
        if (requestCode != 0 || resultCode != Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri[] results = null;
                // A file result is built only for an OK result under FCR. For example, a camera
                // capture returning data null gives results [Uri.parse(mCM)], a file: URI of the
                // temporary jpg.
                if (resultCode == Activity.RESULT_OK && requestCode == FCR) {
                    if (mUMA == null) {
                        return;
                    }
                    if (data == null || data.getDataString() == null) {
                        if (mCM != null) {
                            results = new Uri[]{Uri.parse(mCM)};
                        }
                    } else {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                // Any other result that gets here on Lollipop or later also answers a pending mUMA
                // with null and clears it.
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
                    if (mUM == null) return;
                    // Before Lollipop, a cancellation or missing data gives null, so the page's
                    // single-file request still finishes.
                    Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();
                    mUM.onReceiveValue(result);
                    mUM = null;
                }
            }
        }
    }

    /**
     * Creates an empty temporary jpg in the public Pictures directory; an IOException propagates
     * to onShowFileChooser, which then drops the camera option.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile adds a random part between this prefix and ".jpg", so two captures within
        // one second still get distinct names.
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return file;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public class Callback extends WebViewClient {

        public Callback() {

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // only the app's own pages stay in this view with the bridge; other links go to the system, file pages are not loaded
            if (Utils.isOwnPage(url, "api.host.example")) {
                // Hands own pages to the default handling, so the "wv" bridge stays available on
                // them.
                return super.shouldOverrideUrlLoading(view, url);
            }
            // The boolean from openOutside becomes the return value; true tells the view the URL
            // was handled and must not be loaded here.
            return Utils.openOutside(activity, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Uses the legacy error callback and only shows a toast; the page is not replaced.
            Utils.showToast(activity, "Failed loading app!");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError error) {
            Log.e("onReceivedSslError", "onReceivedSslError");
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            if (needClearHistory) {
                needClearHistory = false;
                webView.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Detail pages get the blue title bar; every other page gets a white one.
            setTitleBg(ProjectWebFragment.this.view, url.contains("/project/myProductDetail") ? R.color.theme_blue : R.color.white);
            goLoginUrl = url;
            if (!url.contains("/project/myProductDetail")) {
                needClearHistory = false;
            }
            // Any page other than the detail page and the list goes through the gesture lock when
            // getLoginLock is set.
            if (!url.contains("/project/myProductDetail")) {
                if (!url.contains("/project/list")) {
                    if (preferences.getLoginLock()) {
                        isLoad = false;
                        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(GestureLoginActivity.class, 110);
                    }
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressbar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
            // Uses the document title when it is non-empty; otherwise the title bar falls back to
            // "项目".
            String title = view.getTitle();
            if (!Utils.isEmpty(title)) {
                setTitles(ProjectWebFragment.this.view, title);
            } else {
                setTitles(ProjectWebFragment.this.view, "项目");
            }
            // Non-list pages show the back button and a close button that returns to the list and
            // clears history, and they hide MainActivity's bottom bar through its static instance;
            // the list restores the bottom bar and hides both buttons.
            if (!url.contains("/project/list")) {
                setBackShow(ProjectWebFragment.this.view);
                setChaShow(ProjectWebFragment.this.view, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        webView.loadUrl("https://api.host.example:65401/api/project/list?TOKEN=" + preferences.getToken());
                        needClearHistory = true;
                    }
                });
                MainActivity.instance.layoutBottom.setVisibility(View.GONE);
            } else {
                setBackHidden(ProjectWebFragment.this.view);
                setChaHidden(ProjectWebFragment.this.view);
                MainActivity.instance.layoutBottom.setVisibility(View.VISIBLE);
            }
        }
    }

    // 微信支付
    private void wechatPay(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String sign) {
        // Builds the app payment request from the server-signed values; packageValue is the fixed
        // string the WeChat SDK expects. The outcome reaches this fragment only through
        // Const.wx_pay and Const.wx_pay_done, which onResume reads.
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.packageValue = "Sign=WXPay";
        req.sign = sign;
        req.extData = "app data";
        api.sendReq(req);
    }

    // 支付宝支付
    public void payV2(final String orderInfo) {
        // PayTask.payV2 blocks until the Alipay app returns, so it runs on a new thread and posts
        // its result map to mHandler for the main thread.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                // The true flag lets the SDK show its loading view while it switches to the
                // payment app.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Fetches the order data for projectIdForPayDone and starts the payment path chosen by
     * payType.
     */
    private void getPayInfo(final String payType) {
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        params.put("PAYTYPE", payType);
        params.put("PROJECTID", projectIdForPayDone);
        AsynHttpRequest.httpPost(false, activity, "https://api.host.example:65401/api", "/project/getPayInfo", params, PayInfoResponse.class, new JsonHttpRepSuccessListener<PayInfoResponse>() {
            @Override
            public void onRequestSuccess(PayInfoResponse response, String message) {
                try {
                    // "0" sends the Alipay order string to payV2 and "1" passes the WeChat fields
                    // to wechatPay; any other value does nothing.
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
            public void onRequestFail(String code, String message) {
                Utils.showToast(activity, message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(activity, "网络开小差啦");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDownloadManager != null) {
            mDownloadManager.resume();
        }
        // wx_pay is cleared on the first resume after it was set, whatever the outcome; the
        // success toast and detail reload happen only when wx_pay_done is also set.
        if (Const.wx_pay) {
            Const.wx_pay = false;
            if (Const.wx_pay_done) {
                Const.wx_pay_done = false;
                Utils.showToast(activity, "微信支付成功");
                webView.loadUrl("https://api.host.example:65401/api/project/myProductDetail?TOKEN=" + preferences.getToken() + "&PROJECTID=" + projectIdForPayDone);
            }
        }
    }
}
