/*
 * Shows one news article. On creation it sets up the web view for HTML, then posts the "newsId"
 * extra to the detail endpoint and fills the title, a meta line and the body from the reply. The
 * loading layout shows LOADING, then SUCCESS, ERROR with the server's text, or NO_NETWORK, and its
 * reload button runs the same request again. Only after the detail has rendered does a second post
 * record the read, and all of that post's outcomes are ignored.
 */
package com.bravavan.guarantee.home;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ganxin.library.LoadDataLayout;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.NewsDetailsResponse;
import com.bravavan.guarantee.tools.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 资讯详情
 */
public class NewsDetailsActivity extends BaseActivity {

    /**
     * Wraps the content area. Only the request callbacks change its status, and initView sets it
     * before any request can start.
     */
    private LoadDataLayout loadDataLayout;
    private TextView tvTitle, tvTime;
    private WebView mwvContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity registers itself with the App instance before it sets its layout.
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_news_details);
        // initView must run before getNewsDetails, because the request writes to loadDataLayout
        // and the text views that initView binds.
        initView();
        getNewsDetails();
    }

    private void initView() {
        setTitles("资讯详情");
        tvTitle = findViewById(R.id.tv_news_details_title);
        tvTime = findViewById(R.id.tv_news_details_time);
        mwvContent = findViewById(R.id.mwv_news_details_content);
        //Html富文本加载
        getWindow().setFormat(PixelFormat.TRANSLUCENT);//半透明窗口格式
        WebSettings mwvContentSettings = mwvContent.getSettings();
        mwvContentSettings.setJavaScriptEnabled(true); //支持js
        mwvContentSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存，直接从网络获取数据
        mwvContentSettings.setUseWideViewPort(true);//将图片调整到适合webView的大小
        mwvContentSettings.setLoadWithOverviewMode(true);//缩放至屏幕大小
        mwvContentSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//支持内容重新布局
        mwvContentSettings.setSupportZoom(false);//不支持缩放
        mwvContentSettings.setBuiltInZoomControls(false);//设置内置的缩放控件。若为false，则该WebView不可缩放
        mwvContentSettings.setDefaultTextEncodingName("utf-8");//设置编码格式
        mwvContentSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过JS打开新窗口
        mwvContentSettings.setDatabaseEnabled(true);//启用WebView访问数据库
        mwvContentSettings.setGeolocationEnabled(true);//启用WebView地理位置
        // getDir creates this private directory if it is missing and returns it, so the
        // geolocation path below always points to an existing folder.
        String dir = getDir("database", Context.MODE_PRIVATE).getPath();
        mwvContentSettings.setGeolocationDatabasePath(dir);//设置定位的数据库路径

        mwvContentSettings.setDomStorageEnabled(true);//启用DOM存储API（H5缓存）
        mwvContentSettings.setAllowFileAccess(true);//启用WebView访问文件数据

        // This applies to content that does not set its own font size.
        mwvContentSettings.setDefaultFontSize(40);//字体大小

        //加载数据
        loadDataLayout = findViewById(R.id.loadDataLayout);
        // A reload repeats the whole request, including the setStatus(LoadDataLayout.LOADING) at its start.
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getNewsDetails();
            }
        });
    }

    /**
     * 获取资讯详情
     */
    public void getNewsDetails() {
        loadDataLayout.setStatus(LoadDataLayout.LOADING);
        Map<String, String> map = new HashMap<>();
        // The id comes from the launching intent. addReadRecord reads the same extra, so both
        // requests always refer to the same article.
        map.put("POSTID", getIntent().getStringExtra("newsId"));
        // The reply is parsed into NewsDetailsResponse. The first listener handles server answers,
        // both accepted and refused, and the second handles transport errors.
        AsynHttpRequest.httpPost(false, this, "https://api.service.example:65401/api", "/main/postDetail", map,
                NewsDetailsResponse.class, new JsonHttpRepSuccessListener<NewsDetailsResponse>() {
                    @Override
                    public void onRequestSuccess(NewsDetailsResponse response, String message) {
                        try {
                            // The status changes before any field is read. If a field later
                            // throws, the content stays visible with only part of it filled.
                            loadDataLayout.setStatus(LoadDataLayout.SUCCESS);

                            tvTitle.setText(response.title);
                            // Joins source, view count and the text Utils derives from
                            // publishedAt. For example, origin "Daily" with 12 views gives
                            // "Daily·12阅读·" followed by that text.
                            tvTime.setText(response.origin + "·" + response.pageViews + "阅读·" + Utils.calculateTimeDifferenceBySimpleDateFormat(response.publishedAt));
                            // Every "<img" gets a full-width attribute, so <img src="a.png">
                            // becomes <img width="100%" src="a.png">. A null content throws here
                            // and is caught, which skips addReadRecord.
                            mwvContent.loadDataWithBaseURL(null, response.content.replace("<img", "<img width=\"100%\""), "text/html", "utf-8", null);
                            // The read is recorded only when every step above succeeded.
                            addReadRecord();
                        } catch (Exception e) {
                            // Errors are only printed. No error status is shown.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String message) {
                        // onRequestFail shows the server's message together with status ERROR.
                        // Transport errors below set NO_NETWORK and give no text.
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
     * 添加资讯阅读记录
     */
    public void addReadRecord() {
        // Sends the same POSTID as the detail request. It is called only from the detail success
        // path.
        Map<String, String> map = new HashMap<>();
        map.put("POSTID", getIntent().getStringExtra("newsId"));
        // All three callbacks are empty, so the user never sees a failed record and nothing
        // retries it.
        AsynHttpRequest.httpPost(false, this, "https://api.service.example:65401/api", "/main/infoRead", map,
                Object.class, new JsonHttpRepSuccessListener<Object>() {
                    @Override
                    public void onRequestSuccess(Object response, String message) {
                    }

                    @Override
                    public void onRequestFail(String code, String message) {

                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {

                    }
                });
    }
}
