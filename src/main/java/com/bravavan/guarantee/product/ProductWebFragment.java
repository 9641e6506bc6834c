/*
 * Shows the product section of the app in an SDK WebView and exposes this fragment to page
 * JavaScript as "wv", so pages can open native screens, start downloads, run real-person
 * verification and ask for e-signing. Results go back to the page by loading a new URL into the
 * same WebView, always posted to the UI thread because bridge calls arrive on a background thread.
 * Shared flags coordinate the flows: isLoad skips one list reload after the gesture-lock screen,
 * isRealChecking blocks overlapping verifications, and needClearHistory asks the WebViewClient to
 * wipe back history. mUMA, mUM and mCM hold a pending file-chooser request until onActivityResult
 * answers it. When a download completes, the download listener stores the path and posts a
 * runnable, which shows a dialog offering to share the file.
 */
package com.bravavan.guarantee.product;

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
import android.provider.MediaStore;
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
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.project.ProjectInfoActivity;
import com.bravavan.guarantee.response.CheckBankInfoResponse;
import com.bravavan.guarantee.response.PDFSignResponse;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ProductWebFragment extends BaseFragment {

    /**
     * The single page host for the whole product section; every bridge call that changes the page
     * loads a new URL here.
     */
    public WebView webView;
    /**
     * Set to true when returning to the product list, consumed and reset by
     * doUpdateVisitedHistory, and reset to false by onPageStarted for any URL that lacks
     * "/product/productDetail".
     */
    public boolean needClearHistory = false;
    /**
     * True from the start of a verification request until it passes, fails, is cancelled or
     * errors, so a second tap on goRealNameAuth or goFileSignFaceAuth only shows a toast.
     */
    private boolean isRealChecking = false;
    /**
     * Updated in onPageStarted with the URL of each page that begins loading.
     */
    public String goLoginUrl = "";
    /**
     * Single-Uri upload callback for the openFileChooser variants; only answered by the branch of
     * onActivityResult for versions below Lollipop.
     */
    public ValueCallback<Uri> mUM;
    /**
     * Multi-Uri callback from onShowFileChooser; it is completed at most once, either when it is
     * replaced or in onActivityResult, and then set to null.
     */
    public ValueCallback<Uri[]> mUMA;
    /**
     * Request code for every file-chooser launch; onActivityResult only builds a file result when
     * it sees this code.
     */
    public final static int FCR = 1;
    /**
     * "file:" URI string of the photo file made for the camera intent, returned to the page when
     * the chooser gives back no data, which is the camera case.
     */
    public String mCM;
    /**
     * RxPermissions emits a single true only when all three permissions are granted, so refusing
     * any one of them counts as a denial.
     */
    private static final String[] permissionsGroup = {
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private ProgressBar progressbar;
    public View view;
    /**
     * While true, onHiddenChanged reloads the product list each time the fragment is shown; it is
     * set to false just before the gesture-lock screen opens, so the next show skips exactly one
     * reload and sets it back to true.
     */
    private boolean isLoad = true;
    /**
     * The download listener checks that this is not null before posting; the runnable sets it to
     * null after showing the dialog, and a new handler is created before each new download.
     */
    private Handler handler = new Handler();
    /**
     * Created on first use and reused for every later download, so its listener always reads the
     * current value of path.
     */
    private ApplyDialog confirmDialog;
    /**
     * Absolute path of the last completed download, written by the download listener and read when
     * the share dialog is confirmed.
     */
    private String path;
    /**
     * Signing data copied from the goFileSignFaceAuth JSON; sign() sends it to the server and puts
     * it into the result page URL, so it must be filled before the verification chain reaches
     * sign().
     */
    private String IDNO, NAME, PHONE, PROJECTID, FILEID, ESIGNBY, SIGNTYPE;
    /**
     * Created once in initView; onResume and onPause pass lifecycle events to it.
     */
    private AppDownloadManager mDownloadManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No extra setup here; the views and the WebView are built in onCreateView.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached, so recreating the view for the same fragment reuses it without
        // inflating again or reloading the first page.
        if (view == null) {
            view = inflater.inflate(R.layout.activity_web_blue, null);
            // initView needs the inflated layout, because it looks up the progress bar and WebView
            // inside it.
            initView(view);
        }
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.i("WebView", "产品列表检测第一次无法加载问题跟踪，本方法为onHiddenChanged进入.需要获取preferences.getToken()");
        // The token is read here only to log whether reading it throws; the value itself is
        // dropped.
        try {
            preferences.getToken();
        } catch (Exception e) {
            Log.i("WebView", "产品列表检测第一次无法加载问题跟踪，本方法为onHiddenChanged异常.需要获取preferences.getToken()");
            e.printStackTrace();
        }
        // The base class handles the hide or show change before the page reload logic runs.
        super.onHiddenChanged(hidden);
        // Only the transition to visible matters; hiding the fragment leaves the page as it is.
        if (!hidden) {
            // The product pages use a light status bar, so it is set again each time the fragment
            // returns.
            StatusBarUtil.setLightMode(activity);
            // A show that follows the gesture-lock screen uses the else branch, so the page the
            // user was on is kept once and reloads start again after that.
            if (isLoad) {
                // The token goes into the query string, so the list is always requested with the
                // current session.
                webView.loadUrl("https://api.sample.example:65401/api/product/list?TOKEN=" + preferences.getToken());
            } else {
                isLoad = true;
            }
        }
        Log.i("WebView", "产品列表检测第一次无法加载问题跟踪，本方法为onHiddenChanged结束.需要获取preferences.getToken()");
    }

    /**
     * Shows the "download complete" dialog; confirming it dismisses the dialog and opens a system
     * share chooser for the file at path.
     */
    private void showCheckDialog() {
        if (confirmDialog == null) {
            confirmDialog = new ApplyDialog(activity, "下载完成，此文件在手机内存\n根目录下的“sxdb”目录下", "确定");
            confirmDialog.setOnApplySubmitListener(new ApplyDialog.OnApplySubmitListener() {
                @Override
                public void onApply() {
                    confirmDialog.dismiss();
                    // Any failure while building the share intent, such as FileProvider rejecting
                    // the path, is caught so the dialog still closes without a crash.
                    try {
                        Intent share_intent = new Intent();
                        // The grant flags let the receiving app read the content URI that
                        // FileProvider hands out.
                        share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        share_intent.setAction(Intent.ACTION_SEND);// 设置分享行为
                        // The target SDK is read so the URI type matches the app's own target as
                        // well as the device version.
                        int targetSdkVersion = activity.getApplicationInfo().targetSdkVersion;
                        File file = new File(path);
                        Uri uri = null;
                        if (targetSdkVersion >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // The authority string must match the FileProvider authority declared
                            // for the app, otherwise getUriForFile throws and the catch below
                            // skips sharing.
                            uri = FileProvider.getUriForFile(activity, "com.bravavan.guarantee.provider", file);
                        } else {
                            uri = Uri.fromFile(file);
                        }

                        share_intent.putExtra(Intent.EXTRA_STREAM, uri);// 设置分享内容
                        // A wildcard MIME type lets any share target that accepts streams show up,
                        // whatever the downloaded file type is.
                        share_intent.setType("*/*");// 设置分享内容的类型
                        startActivity(Intent.createChooser(share_intent, "分享到："));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        confirmDialog.show();
    }

    /**
     * Asks for camera and storage permissions, then sends the JSON or URL by type: 0 opens the PDF
     * signing preview, 1 opens project info, 2 starts a zip download; any other type does nothing
     * even when permission is granted.
     */
    private void requestPermission(String json, int type) {
        new RxPermissions(this)
                .request(permissionsGroup)
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // A single false, meaning at least one permission was refused, gives only
                        // a toast and no action.
                        if (aBoolean) {
                            if (type == 0) {
                                enterPdfSign(json);
                            } else if (type == 1) {
                                enterProjectInfo(json);
                            } else if (type == 2) {
                                // A fresh handler is needed because the completion runnable sets
                                // handler to null, and a null handler would make the download
                                // listener skip the dialog for this download.
                                handler = new Handler();
                                // The page passes a URL-encoded relative path; it is decoded and
                                // then put after the static file host before downloading.
                                mDownloadManager.downloadZip(activity, "https://static.sample.example:65402" + Utils.getURLDecoderString(json));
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

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public void initView(View view) {
        Log.i("WebView", "InitView产品列表页面，设置LoadURL地址，检测第一次无法加载问题跟踪");
        // The product list is the root page, so the back button starts hidden; onPageFinished
        // shows it again for deeper pages.
        setBackHidden(view);
        setTitles(view, "产品");
        mDownloadManager = new AppDownloadManager(activity);
        // Completion is found by progress reaching the total size; for example, 500 of 500 bytes
        // stores the path and shows the dialog one second later, while 499 of 500 does nothing.
        mDownloadManager.setUpdateListener(new AppDownloadManager.OnUpdateListener() {
            @Override
            public void update(int progress, int countSize, String path) {
                if (progress == countSize && handler != null) {
                    ProductWebFragment.this.path = path;
                    // The one-second delay comes before the dialog; the runnable then removes
                    // itself and sets handler to null.
                    handler.postDelayed(runnable, 1000);
                }
            }
        });
        progressbar = view.findViewById(R.id.progressBar);
        // A translucent window format is set on the host activity before the WebView is used.
        activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        webView = view.findViewById(R.id.webView);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                path += File.separator;
            }
        });

        // All page settings are applied before the first loadUrl at the end of this method, so the
        // first page loads with them.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // With no caching, every visit fetches the pages again, which matters because each URL
        // carries the current token.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        // Lets page scripts call window.open without a user gesture.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // Geolocation data is kept in a private app directory named "database".
        webSettings.setGeolocationDatabasePath(activity.getDir("database", Context.MODE_PRIVATE).getPath());
        // DOM storage is turned on so page scripts can use localStorage and sessionStorage.
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 2: compatibility mode, mixed content limited to passive resources
            webSettings.setMixedContentMode(2);
            // Hardware layers are used from KitKat upward; only versions below KitKat fall back to
            // a software layer.
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Callback, the inner class below, handles navigation, history clearing, title bar state
        // and the gesture-lock check.
        webView.setWebViewClient(new Callback());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // Progress 100 hides the bar; any lower value shows it again if hidden and updates
                // it, so a new load after a finished one brings the bar back.
                if (newProgress == 100) {
                    progressbar.setVisibility(View.GONE);
                } else {
                    if (progressbar.getVisibility() == View.GONE)
                        progressbar.setVisibility(View.VISIBLE);
                    progressbar.setProgress(newProgress);
                }
                super.onProgressChanged(webView, newProgress);
            }

            // Older-engine upload entry point with one argument: it keeps the callback in mUM and
            // opens a generic picker under request code FCR; the answer comes from
            // onActivityResult.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                new RxPermissions(activity).request(permissionsGroup).subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean grantResult) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
                // Only one upload can be pending, because a newer request replaces the callback
                // stored here.
                mUM = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(Intent.createChooser(i, "File Chooser"), FCR);
            }

            // Two-argument variant; it opens the picker inside onNext, and acceptType does not
            // change the picker, which always asks for any type.
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                new RxPermissions(activity).request(permissionsGroup).subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean grantResult) {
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

            // Three-argument variant; it works like the two-argument one, and capture does not
            // change the picker.
            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                new RxPermissions(activity).request(permissionsGroup).subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean grantResult) {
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

            // File-input handler for Lollipop and newer; after the permission result it either
            // offers a camera capture next to a generic picker, or answers null right away when
            // permission is refused.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                new RxPermissions(activity).request(permissionsGroup).subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean grantResult) {
                        if (grantResult) {
                            // A still-pending earlier callback is answered with null before it is
                            // replaced, so every callback the WebView gave gets exactly one reply.
                            if (mUMA != null) {
                                mUMA.onReceiveValue(null);
                            }
                            mUMA = filePathCallback;
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera option is only built when some activity can handle image
                            // capture.
                            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                                // Create the File where the photo should go
                                File photoFile = null;
                                try {
                                    // The photo file is made ahead of time because the camera app
                                    // writes into the URI given in EXTRA_OUTPUT, not into the
                                    // result intent.
                                    photoFile = createImageFile();
                                    takePictureIntent.putExtra("PhotoPath", mCM);
                                } catch (IOException ex) {
                                    // Error occurred while creating the File
                                    ex.printStackTrace();
                                }
                                // Continue only if the File was successfully created
                                if (photoFile != null) {
                                    // mCM is stored so onActivityResult can return this file when
                                    // the camera result has no data.
                                    mCM = "file:" + photoFile.getAbsolutePath();
                                    // Android N and newer need a FileProvider content URI for the
                                    // camera app to write the file; older versions take a plain
                                    // file URI.
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                            ? FileProvider.getUriForFile(activity, "com.bravavan.guarantee.provider", photoFile) : Uri.fromFile(photoFile));
                                } else {
                                    // If the photo file could not be made, the camera option is
                                    // dropped, so the chooser offers only the content picker.
                                    takePictureIntent = null;
                                }
                            }
                            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            contentSelectionIntent.setType("*/*");
                            // The camera intent, if any, goes in as an extra initial intent, so
                            // the chooser lists it beside the apps found for the content picker.
                            Intent[] intentArray;
                            if (takePictureIntent != null) {
                                intentArray = new Intent[]{takePictureIntent};
                            } else {
                                intentArray = new Intent[0];
                            }
                            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(chooserIntent, FCR);
                        } else {
                            // On refusal the callback is answered with null at once, so the page's
                            // file input is not left waiting and can be used again.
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
                // Returning true tells the WebView that this code will answer the callback, which
                // happens later in onNext or onActivityResult.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts keep the default dialog handling.
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissionsCallback callback) {
                // Every origin that asks is granted location access, and the choice is remembered,
                // so the prompt does not repeat.
                callback.invoke(origin, true, true);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });
        Log.i("WebView", "InitView产品列表页面，设置LoadURL地址，检测第一次无法加载问题跟踪");
        // Registers this fragment under the name "wv"; from Jelly Bean MR1 on, pages can only call
        // the methods marked @JavascriptInterface.
        webView.addJavascriptInterface(this, "wv");
        // First load of the product list with the current token; later loads come from
        // onHiddenChanged, the bridge methods and the close button.
        webView.loadUrl("https://api.sample.example:65401/api/product/list?TOKEN=" + preferences.getToken());
    }

    /**
     * Opens project info, passing the page's JSON through unchanged as the "infoJson" extra.
     */
    private void enterProjectInfo(String json) {
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, ProjectInfoActivity.class).putExtra("infoJson", json));
    }

    /**
     * Bridge entry for opening project info; if the login lock is set, the gesture-lock screen
     * opens instead with request code 111, and isLoad is cleared so coming back does not reload
     * the list.
     */
    @JavascriptInterface
    //盖章
    public void makeSeal(String json) {
        if (preferences.getLoginLock()) {
            isLoad = false;
            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(GestureLoginActivity.class, 111);
        } else {
            // Bridge calls arrive on a WebView background thread, so the permission request is
            // posted to the main looper before RxPermissions and activity launches run.
            class MyThread implements Runnable {
                @Override
                public void run() {
                    requestPermission(json, 1);//1:项目资料
                }
            }
            // Uses a new main-thread handler instead of the handler field, which may be null after
            // a download dialog.
            new android.os.Handler(Looper.getMainLooper()).post(new MyThread());
        }
    }

    /**
     * Bridge entry that opens the add-company screen, or the gesture-lock screen first when the
     * login lock is set.
     */
    @JavascriptInterface
    public void addCompany() {
        if (preferences.getLoginLock()) {
            isLoad = false;
            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(GestureLoginActivity.class, 111);
        } else {
            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(AddCompanyActivity.class, 0);
        }
    }

    /**
     * Bridge entry for real-person verification; it starts requestBodyCheckReal unless a
     * verification is already running, in which case the user only sees a toast.
     */
    @JavascriptInterface
    public void goRealNameAuth() {
        if (preferences.getLoginLock()) {
            isLoad = false;
            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(GestureLoginActivity.class, 111);
        } else {
            if (!isRealChecking) {
                requestBodyCheckReal();
            } else {
                Utils.showToast(activity, "实人认证正在进行，请稍候");
            }
        }
    }

    /**
     * Bridge entry that goes back to the product list and asks for the back history to be cleared
     * once the list is in history.
     */
    @JavascriptInterface
    //跳转到产品列表
    public void backToProList() {
        Log.i("WebView", "产品列表检测第一次无法加载问题跟踪，本方法为backToProList进入.需要获取preferences.getToken()");
        // loadUrl must run on the UI thread, so it is posted to the WebView instead of being
        // called from the bridge thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("https://api.sample.example:65401/api/product/list?TOKEN=" + preferences.getToken());
            }
        });
        needClearHistory = true;
        Log.i("WebView", "产品列表检测第一次无法加载问题跟踪，本方法为backToProList结束.需要获取preferences.getToken()");
    }

    /**
     * Bridge entry for logging out: push delivery is stopped and stored preferences, including the
     * token, are cleared before the login screen opens.
     */
    @JavascriptInterface
    //跳转到登录
    public void goLogin() {
        JPushInterface.stopPush(activity);
        preferences.clear();
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(LoginActivity.class, 0);
    }

    /**
     * Bridge entry that opens the app whose package is checked below; with an empty URL it
     * launches that app's main screen, and otherwise it opens a scheme URI with a fixed appId and
     * the page's URL added at the end.
     */
    @JavascriptInterface
    public void goAlipay(String url) {
        if (preferences.getLoginLock()) {
            isLoad = false;
            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(GestureLoginActivity.class, 111);
        } else {
            // If the package is not installed, the user sees a toast to install it and nothing is
            // launched.
            if (!Utils.isAvilible(activity, "com.eg.android.AlipayGphone")) {
                Utils.showToast(activity, "请先安装支付宝app");
            } else {
                if (Utils.isEmpty(url)) {
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(activity.getPackageManager().getLaunchIntentForPackage("com.eg.android.AlipayGphone"));
                } else {
                    Intent intent = new Intent();
                    Uri uri = Uri.parse("alipays://platformapi/startapp?appId=" +
                            "20000067" + "&url=" + url);
                    intent.setData(uri);
                    // NEW_TASK is set so the other app starts in its own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(intent);
                }
            }
        }
    }

    /**
     * Bridge entry that hands any URL to the system as ACTION_VIEW, so it opens outside this
     * WebView.
     */
    @JavascriptInterface
    //打开链接
    public void openWebLink(String url) {
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Bridge entry that launches the installed app with the checked package, or shows a toast when
     * it is not installed.
     */
    @JavascriptInterface
    public void goWechat() {
        if (preferences.getLoginLock()) {
            isLoad = false;
            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(GestureLoginActivity.class, 111);
        } else {
            if (!Utils.isAvilible(activity, "com.tencent.mm")) {
                Utils.showToast(activity, "请先安装微信app");
            } else {
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(activity.getPackageManager().getLaunchIntentForPackage("com.tencent.mm"));
            }
        }
    }

    /**
     * Bridge entry for company bank authentication; checkBankInfo decides between the confirm
     * screen and the card check screen.
     */
    @JavascriptInterface
    public void goBankAuth(String companyId) {
        checkBankInfo(companyId);
    }

    /**
     * Bridge entry that opens company bank authentication, passing the page's id straight through
     * as "id".
     */
    @JavascriptInterface
    public void goLegalBankAuth(String id) {
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, BankCompanyActivity.class).putExtra("id", id));
    }

    /**
     * Bridge entry for adding a personal bank card with no verification code: realCode is empty,
     * isRegister false and isAdd true, while findBodyCheckReal opens the same screen with a real
     * code and isRegister true.
     */
    @JavascriptInterface
    public void goPersonBankAuth() {
        Bundle bundle = new Bundle();
        bundle.putString("realCode", "");
        bundle.putBoolean("isRegister", false);
        bundle.putBoolean("isAdd", true);
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, BankPersonalActivity.class).putExtras(bundle));
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call-phone permission is
     * needed.
     */
    @JavascriptInterface
    public void goPhoneCall(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(intent);
    }

    /**
     * Opens the messaging app with the number filled in through an smsto: URI.
     */
    @JavascriptInterface
    public void goSendMsg(String phone) {
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + phone)));
    }

    /**
     * Bridge entry that reads PROCODE and NAME from the JSON; a missing key makes getString throw
     * JSONException, which is caught and printed.
     */
    @JavascriptInterface
    public void sendCode(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String PROCODE = jsonObject.getString("PROCODE");
            String NAME = jsonObject.getString("NAME");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Bridge entry for e-signing: it stores the seven signing fields, then starts face
     * verification for signing unless one is already running.
     */
    @JavascriptInterface
    //电子签章授权页面开始
    public void goFileSignFaceAuth(String json) {
        // All seven keys are required; if one is missing, getString throws before the
        // isRealChecking check, so no verification starts and only the keys read before it are
        // updated.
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

    /**
     * Step one of the signing chain: it sets the busy flag, asks the server for a verification
     * token with TYPE 1, then runs RPVerify.startByNative with it; a pass goes on to
     * findBodyCheckRealForSign.
     */
    private void requestBodyCheckRealForSign() {
        // The flag is set before the request, so a second call is blocked while the request is in
        // flight, and every path that ends the chain clears it again.
        isRealChecking = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put("TOKEN", preferences.getToken());
        params.put("TYPE", "1");
        AsynHttpRequest.httpPost(false,
                activity,
                "https://api.sample.example:65401/api",
                "/user/launchPersonBioAuth",
                params,
                RequestBodyCheckResponse.class,
                new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
                    @Override
                    public void onRequestSuccess(RequestBodyCheckResponse response, String message) {
                        try {
                            RPVerify.startByNative(activity, response.verifyToken, new RPEventListener() {
                                @Override
                                public void onFinish(RPResult auditResult, String code, String msg) {
                                    // On a pass the flag stays set, because the chain goes on to
                                    // the result query and is only cleared there.
                                    if (auditResult == RPResult.AUDIT_PASS) {
                                        findBodyCheckRealForSign(response.authSeqNo);
                                    } else if (auditResult == RPResult.AUDIT_FAIL) {
                                        Utils.loge("---" + auditResult.code + "---" + auditResult.message);
                                        Utils.showToast(activity, "实人认证不通过");
                                        isRealChecking = false;
                                    } else if (auditResult == RPResult.AUDIT_NOT) { // 用户未操作或者退出认证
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
                    public void onRequestFail(String errorCode, String errorMsg) {
                        // A server-side failure clears the flag and shows the server's message.
                        isRealChecking = false;
                        Utils.showToast(activity, errorMsg);
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        // A network-level error clears the flag and shows a generic network toast.
                        isRealChecking = false;
                        Utils.showToast(activity, "网络开小差啦");
                    }
                });
    }

    /**
     * Step two of the signing chain: it asks the server for the verification result by serial
     * number, and on success clears the flag and calls sign().
     */
    private void findBodyCheckRealForSign(String code) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("TOKEN", preferences.getToken());
        // The serial comes from authSeqNo in the step-one response, so this query matches the
        // verification that just passed.
        params.put("SERIANO", code);
        params.put("TYPE", "1");
        AsynHttpRequest.httpPost(false,
                activity,
                "https://api.sample.example:65401/api",
                "/user/queryPersonBioAuthResult",
                params,
                RequestBodyCheckResponse.class,
                new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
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
                    public void onRequestFail(String errorCode, String errorMsg) {
                        isRealChecking = false;
                        Utils.showToast(activity, errorMsg);
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        isRealChecking = false;
                        Utils.showToast(activity, "网络开小差啦");
                    }
                });
    }

    /**
     * Final signing step: it sends the stored signing fields to the server, then reloads the
     * project file page with the same fields and ISIGNED=1 on success, or ISIGNED=0 on any
     * failure.
     */
    private void sign() {
        Map<String, String> request = new HashMap<>();
        request.put("FILEID", FILEID);
        request.put("IDNO", IDNO);
        // The KEYWORD value is fixed and does not come from the page.
        request.put("KEYWORD", "666");
        request.put("TOKEN", preferences.getToken());
        request.put("ESIGNBY", ESIGNBY);
        request.put("PROJECTID", PROJECTID);
        AsynHttpRequest.httpPost(true,
                activity,
                "https://api.sample.example:65401/api",
                "/user/signByDefault",
                request,
                SignResponse.class,
                new JsonHttpRepSuccessListener<SignResponse>() {
                    @Override
                    public void onRequestSuccess(SignResponse response, String message) {
                        try {
                            // The success callback may not run on the UI thread, so loadUrl is
                            // posted to the WebView.
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("https://api.sample.example:65401/api/project/goProjectFilePage?TOKEN=" + preferences.getToken() + "&IDNO=" + IDNO + "&NAME=" + NAME + "&PHONE=" + PHONE + "&PROJECTID=" + PROJECTID + "&FILEID=" + FILEID + "&ESIGNBY=" + ESIGNBY + "&SIGNTYPE=" + SIGNTYPE + "&ISIGNED=1");
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorCode, String errorMsg) {
                        // A server-side failure shows a toast and still reloads the file page, so
                        // the page learns the result through ISIGNED=0.
                        Utils.showToast(activity, "签章失败");
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("https://api.sample.example:65401/api/project/goProjectFilePage?TOKEN=" + preferences.getToken() + "&IDNO=" + IDNO + "&NAME=" + NAME + "&PHONE=" + PHONE + "&PROJECTID=" + PROJECTID + "&FILEID=" + FILEID + "&ESIGNBY=" + ESIGNBY + "&SIGNTYPE=" + SIGNTYPE + "&ISIGNED=0");
                            }
                        });
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        // A network error is handled the same way as a server failure: toast, then
                        // reload with ISIGNED=0.
                        Utils.showToast(activity, "签章失败");
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("https://api.sample.example:65401/api/project/goProjectFilePage?TOKEN=" + preferences.getToken() + "&IDNO=" + IDNO + "&NAME=" + NAME + "&PHONE=" + PHONE + "&PROJECTID=" + PROJECTID + "&FILEID=" + FILEID + "&ESIGNBY=" + ESIGNBY + "&SIGNTYPE=" + SIGNTYPE + "&ISIGNED=0");
                            }
                        });
                    }
                });
    }

    /**
     * Opens the PDF signing screen: it reads the file fields from the JSON, downloads the PDF,
     * stores its base64 body in a static field of PdfSignActivity, then launches it with the rest
     * as extras.
     */
    private void enterPdfSign(String json) {
        try {
            Utils.loge("====" + json);
            JSONObject jsonObject = new JSONObject(json);
            int signStatus = jsonObject.getInt("signStatus");
            String fileEsignPath = jsonObject.getString("fileEsignPath");
            String filePath = jsonObject.getString("filePath");
            String fileid = jsonObject.getString("fileid");
            String idCard = jsonObject.getString("idCard");
            String entpNo = jsonObject.getString("entpNo");
            String signRole = jsonObject.getString("signRole");
            String phone = jsonObject.getString("phone");
            String eSignBy = jsonObject.getString("eSignBy");
            String projectid = jsonObject.getString("projectid");
            String pdfPath = "https://api.sample.example:65401/api/project/getFile?filePath=";
            // A signed file is fetched from its e-sign path and an unsigned one from the plain
            // path; for example, signStatus 1 uses fileEsignPath, while 0 or any other value uses
            // filePath.
            if (signStatus == 1) {
                pdfPath += fileEsignPath;
            } else {
                pdfPath += filePath;
            }
            AsynHttpRequest.httpPostPdf(false,
                    activity,
                    pdfPath,
                    PDFSignResponse.class,
                    new JsonHttpRepSuccessListener<PDFSignResponse>() {
                        @Override
                        public void onRequestSuccess(PDFSignResponse response, String message) {
                            Bundle bundle = new Bundle();
                            // The PDF body goes through a static field instead of the Bundle, so
                            // it has to be set before the activity starts.
                            PdfSignActivity.base64StrForCheck = response.base64Str;
                            bundle.putString("fid", fileid);
                            bundle.putString("iid", idCard);
                            bundle.putString("qid", entpNo);
                            bundle.putString("role", signRole);
                            // Status is sent as a string even though it was read as an int.
                            bundle.putString("status", String.valueOf(signStatus));
                            bundle.putString("phone", phone);
                            bundle.putString("eSignBy", eSignBy);
                            bundle.putString("pid", projectid);
                            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, PdfSignActivity.class).putExtras(bundle), 0x3E9);
                        }

                        @Override
                        public void onRequestFail(String errorCode, String errorMsg) {
                            Utils.showToast(activity, errorMsg);
                        }
                    },
                    new JsonHttpRepFailListener() {
                        @Override
                        public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                            Utils.showToast(activity, "网络开小差啦");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bridge entry that runs the permission check on the main thread and then opens the PDF
     * signing preview, which is type 0.
     */
    @JavascriptInterface
    //查看
    public void goPreviewFile(String json) {
        class MyThread implements Runnable {
            @Override
            public void run() {
                requestPermission(json, 0);//0:查看文件
            }
        }
        new android.os.Handler(Looper.getMainLooper()).post(new MyThread());
    }

    /**
     * Bridge entry that loads the project detail page in this same WebView, with the current token
     * and the page's project id.
     */
    @JavascriptInterface
    //项目详情
    public void goProjectDetail(String id) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("https://api.sample.example:65401/api/project/myProductDetail?TOKEN=" + preferences.getToken() + "&PROJECTID=" + id);
            }
        });
    }

    /**
     * Bridge entry that logs the full decoded download URL, then runs the permission check on the
     * main thread and starts a zip download, which is type 2.
     */
    @JavascriptInterface
    //文件下载
    public void goFileDownload(String url) {
        Utils.loge("-----" + "https://static.sample.example:65402" + Utils.getURLDecoderString(url));
        class MyThread implements Runnable {
            @Override
            public void run() {
                requestPermission(url, 2);//2:文件下载
            }
        }
        new android.os.Handler(Looper.getMainLooper()).post(new MyThread());
    }

    /**
     * Queues a zip download with the system DownloadManager; each file name is made unique by
     * adding the current time in milliseconds between "sxdb_files" and ".zip".
     */
    private void downloadFile2(String url) {
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
        String fileName = "sxdb_files" + System.currentTimeMillis() + ".zip";
        r.setDestinationInExternalPublicDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator, fileName);
        // 获取下载管理器
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // 将下载请求加入下载队列，返回一个下载ID
        dm.enqueue(r);
    }

    /**
     * Bridge entry that opens MainActivity with the "isProject" flag; CLEAR_TOP reuses an existing
     * MainActivity in the task and closes the activities above it.
     */
    @JavascriptInterface
    public void goProjectPage() {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("isProject", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forwardAndFinish(intent);
        App.getInstance().exit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null checks cover calls that come before initView has created the download manager.
        if (mDownloadManager != null)
            mDownloadManager.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mDownloadManager != null) {
            mDownloadManager.onPause();
        }
    }

    /**
     * Real-person verification outside signing: it asks the server for a verification token, runs
     * RPVerify.start with it, and a pass goes on to findBodyCheckReal; it uses the same flag rules
     * as the signing chain.
     */
    private void requestBodyCheckReal() {
        isRealChecking = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(false,
                activity,
                "https://api.sample.example:65401/api",
                "/user/launchPersonAuth"
                , params,
                RequestBodyCheckResponse.class,
                new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
                    @Override
                    public void onRequestSuccess(RequestBodyCheckResponse response, String message) {
                        try {
                            // This chain calls RPVerify.start, while the signing chain calls
                            // startByNative and sends TYPE 1.
                            RPVerify.start(activity, response.verifyToken, new RPEventListener() {
                                @Override
                                public void onFinish(RPResult auditResult, String code, String msg) {
                                    // The flag stays set on a pass until findBodyCheckReal gets an
                                    // answer.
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
                    public void onRequestFail(String errorCode, String errorMsg) {
                        isRealChecking = false;
                        Utils.showToast(activity, errorMsg);
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        isRealChecking = false;
                        Utils.showToast(activity, "网络开小差啦");
                    }
                });
    }

    /**
     * Asks the server for the verification result, then opens the personal bank screen with the
     * serial as realCode and isRegister true.
     */
    private void findBodyCheckReal(String code) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("TOKEN", preferences.getToken());
        params.put("SERIANO", code);
        AsynHttpRequest.httpPost(false,
                activity,
                "https://api.sample.example:65401/api",
                "/user/queryPersonAuthResult",
                params,
                RequestBodyCheckResponse.class,
                new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
                    @Override
                    public void onRequestSuccess(RequestBodyCheckResponse response, String message) {
                        try {
                            // The flag is cleared before the screen opens, so verification can run
                            // again when the user comes back.
                            isRealChecking = false;
                            Bundle bundle = new Bundle();
                            bundle.putString("realCode", code);
                            bundle.putBoolean("isRegister", true);
                            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, BankPersonalActivity.class).putExtras(bundle));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorCode, String errorMsg) {
                        isRealChecking = false;
                        Utils.showToast(activity, errorMsg);
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        isRealChecking = false;
                        Utils.showToast(activity, "网络开小差啦");
                    }
                });
    }

    /**
     * Looks up the company's bank record: if account, company id and serial are all non-empty, the
     * confirm screen opens with them; otherwise the card check screen opens with the company id.
     */
    private void checkBankInfo(String id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("TOKEN", preferences.getToken());
        params.put("companyid", id);
        AsynHttpRequest.httpPost(false,
                activity,
                "https://api.sample.example:65401/api",
                "/main/queryEntpBankAccountAuthRecord",
                params,
                CheckBankInfoResponse.class,
                new JsonHttpRepSuccessListener<CheckBankInfoResponse>() {
                    @Override
                    public void onRequestSuccess(CheckBankInfoResponse response, String message) {
                        try {
                            // All three fields must be present; for example, a record with an
                            // account but an empty serial goes to the card check screen instead of
                            // confirmation.
                            if (!Utils.isEmpty(response.account) && !Utils.isEmpty(response.companyid) && !Utils.isEmpty(response.seriano)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("account", response.account);
                                bundle.putString("id", response.companyid);
                                bundle.putString("authSeqNo", response.seriano);
                                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, AddCompanyConfirmActivity.class).putExtras(bundle), 0x78);
                            } else {
                                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, CheckBankCardActivity.class).putExtra("id", id), 0x78);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A server-side failure also goes to the card check screen, so a company with
                    // no record can start the check; only a network error stops with a toast.
                    @Override
                    public void onRequestFail(String errorCode, String errorMsg) {
                        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, CheckBankCardActivity.class).putExtra("id", id), 0x78);
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        Utils.showToast(activity, "网络开小差啦");
                    }
                });
    }

    /**
     * Answers pending file-chooser callbacks; it does nothing only when requestCode is 0 and the
     * result is OK, and every other result is sent to the chooser handling below.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // For example, request code 0x78 with RESULT_OK passes this test, but results stays null
        // because the code is not FCR, so any pending mUMA gets null and is cleared.
        if (requestCode != 0 || resultCode != Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri[] results = null;
                // A cancelled result leaves results null, so the pending callback gets null and
                // the page's file input is released.
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == FCR) {
                        // With no pending callback there is nothing to answer.
                        if (null == mUMA) {
                            return;
                        }
                        // Camera captures usually return no data, so the photo URI saved in mCM is
                        // returned instead.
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
                }
                // The callback gets exactly one answer, and then it is cleared so a later result
                // cannot answer it twice.
                if (mUMA != null) {
                    if (results != null) {
                        mUMA.onReceiveValue(results);
                    } else {
                        mUMA.onReceiveValue(null);
                    }
                }
                mUMA = null;
            } else {
                // Below Lollipop only the single-Uri callback is used, and only for FCR results; a
                // cancel or a missing intent gives null.
                if (requestCode == FCR) {
                    if (null == mUM) return;
                    Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                    mUM.onReceiveValue(result);
                    mUM = null;
                }
            }
        }
    }

    /**
     * Makes an empty photo file in the public Pictures directory; the name is "img_" plus a
     * yyyyMMdd_HHmmss timestamp, and createTempFile adds digits before ".jpg" so the name is
     * unique.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * WebView client for this fragment: it routes links, clears history on request, sets the title
     * bar and back or close buttons for each page, and applies the gesture-lock check.
     */
    public class Callback extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // only the app's own pages stay in this view with the bridge; other links go to the system, file pages are not loaded
            if (Utils.isOwnPage(url, "api.sample.example")) {
                // Returning the default result keeps the page in this WebView, where the "wv"
                // bridge is available.
                return super.shouldOverrideUrlLoading(view, url);
            }
            return Utils.openOutside(activity, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any main-frame load error shows the same toast.
            Utils.showToast(activity, "Failed loading app!");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.e("onReceivedSslError", "onReceivedSslError");
        }

        @Override
        public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
            // Runs after the WebView has recorded the new entry, so clearing history here leaves
            // the current page as the only entry.
            super.doUpdateVisitedHistory(webView, url, isReload);
            if (needClearHistory) {
                needClearHistory = false;
                ProductWebFragment.this.webView.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            // Product detail pages get the blue title bar and all other pages get the white one.
            setTitleBg(view, url.contains("/product/productDetail") ? R.color.theme_blue : R.color.white);
            goLoginUrl = url;
            // A pending history clear is dropped when the page that starts is not a product detail
            // page.
            if (!url.contains("/product/productDetail")) {
                needClearHistory = false;
            }
            // Only the product list and product detail pages can be opened while the login lock is
            // set; any other page opens the gesture-lock screen, and isLoad is cleared so coming
            // back does not reload the list.
            if (!url.contains("/product/productDetail") && !url.contains("/product/list") && preferences.getLoginLock()) {
                isLoad = false;
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(GestureLoginActivity.class, 111);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("WebView", "产品列表检测第一次无法加载问题跟踪，本方法为onPageFinished进入.需要获取preferences.getToken()");
            // The bar is hidden here as well, in case the last progress update did not reach 100.
            progressbar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
            String title = view.getTitle();
            // The page's own title is used when there is one, otherwise the default "产品" label.
            if (!Utils.isEmpty(title)) {
                setTitles(ProductWebFragment.this.view, title);
            } else {
                setTitles(ProductWebFragment.this.view, "产品");
            }
            // The list page is the root: it hides back and close and shows the main bottom bar,
            // while every other page shows back and close and hides the bottom bar.
            if (!url.contains("/product/list")) {
                setBackShow(ProductWebFragment.this.view);
                setChaShow(ProductWebFragment.this.view, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The close button always goes back to the product list and asks for the
                        // history to be cleared, so back cannot return to the page just closed.
                        webView.loadUrl("https://api.sample.example:65401/api/product/list?TOKEN=" + preferences.getToken());
                        needClearHistory = true;
                    }
                });
                // The bottom bar is reached through MainActivity's static instance, so this
                // depends on that activity being created first.
                MainActivity.instance.layoutBottom.setVisibility(View.GONE);
            } else {
                setBackHidden(ProductWebFragment.this.view);
                setChaHidden(ProductWebFragment.this.view);
                MainActivity.instance.layoutBottom.setVisibility(View.VISIBLE);
            }
            Log.i("WebView", "产品列表检测第一次无法加载问题跟踪，本方法为onPageFinished结束.需要获取preferences.getToken()");

        }

    }

    /**
     * Posted by the download listener one second after a download completes; it removes itself,
     * shows the share dialog and sets handler to null, so later progress callbacks for the same
     * download cannot post it again.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            showCheckDialog();
            handler = null;
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Config changes only get the default handling; the WebView and its page are not rebuilt
        // here.
        super.onConfigurationChanged(newConfig);
    }
}
