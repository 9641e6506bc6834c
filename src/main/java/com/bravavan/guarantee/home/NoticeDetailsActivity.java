/*
 * Shows one notice. On creation it sets up the web view for HTML, then posts the "noticeId" extra
 * and the user's token to the notice detail endpoint. It fills the title, the publish time and the
 * HTML body from the nested message object. The loading layout switches between LOADING, SUCCESS,
 * ERROR and NO_NETWORK, and its reload button runs the same request again. Unlike the news screen,
 * it records no read and does not change image tags.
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
import com.bravavan.guarantee.response.NoticeDetailsResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * 公告详情
 */
public class NoticeDetailsActivity extends BaseActivity {

    private LoadDataLayout loadDataLayout;
    private TextView tvTitle, tvTime;
    private WebView mwvContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        // This reuses the news detail layout, so the view ids below are that layout's news ids.
        setContentView(R.layout.activity_news_details);
        // initView binds the views and the loading layout that getNoticeDetails writes to, so it
        // must run first.
        initView();
        getNoticeDetails();
    }

    private void initView() {
        setTitles("公告详情");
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
        // getDir creates this private directory if needed and returns it for the geolocation
        // database path.
        String dir = getDir("database", Context.MODE_PRIVATE).getPath();
        mwvContentSettings.setGeolocationDatabasePath(dir);//设置定位的数据库路径

        mwvContentSettings.setDomStorageEnabled(true);//启用DOM存储API（H5缓存）
        mwvContentSettings.setAllowFileAccess(true);//启用WebView访问文件数据

        // This applies only where the notice HTML does not set its own size.
        mwvContentSettings.setDefaultFontSize(40);//字体大小

        //加载数据
        loadDataLayout = findViewById(R.id.loadDataLayout);
        // A reload repeats the whole request, including its setStatus(LoadDataLayout.LOADING).
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getNoticeDetails();
            }
        });
    }

    /**
     * 获取公告详情
     */
    public void getNoticeDetails() {
        loadDataLayout.setStatus(LoadDataLayout.LOADING);
        Map<String, String> map = new HashMap<>();
        // The id comes from the launching intent, from either the notice list or a direct launch.
        map.put("NOTICEID", getIntent().getStringExtra("noticeId"));
        // The token comes from the preferences object supplied by BaseActivity.
        map.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(false, this, "https://api.service.example:65401/api", "/main/noticeDetail", map,
                NoticeDetailsResponse.class, new JsonHttpRepSuccessListener<NoticeDetailsResponse>() {
                    @Override
                    public void onRequestSuccess(NoticeDetailsResponse response, String message) {
                        try {
                            // Status SUCCESS is set before response.message is read. A null message or
                            // field is caught below after the status has already changed.
                            loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                            // The title, time and content are all read from response.message
                            // rather than from the top level of the reply.
                            tvTitle.setText(response.message.title);
                            tvTime.setText(response.message.publishTime);
                            // The HTML is loaded as received with a null base URL. Image widths
                            // are not rewritten here.
                            mwvContent.loadDataWithBaseURL(null, response.message.content, "text/html", "utf-8", null);
                        } catch (Exception e) {
                            // Errors are only printed. The status stays SUCCESS with whatever
                            // fields were set before the failure.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String message) {
                        // onRequestFail shows the server's message with status ERROR. Transport
                        // errors below set NO_NETWORK and give no text.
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
}
