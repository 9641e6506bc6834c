/*
 * Lists notices page by page, with pull-to-refresh and load-more. Pages hold up to 20 rows; page 1
 * replaces the list and later pages append. The showLoadDataLayout flag limits the full loading
 * status to the first load. When the screen is launched with a "noticeId" extra, it starts the
 * list request and then forwards straight to that notice's detail screen. Tapping a row opens the
 * same detail screen for that row.
 */
package com.bravavan.guarantee.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.ganxin.library.LoadDataLayout;
import com.google.gson.Gson;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseActivity;
import com.bravavan.guarantee.adapter.AdapterNotice;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.NoticeResponse;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 公告页面
 */
public class NoticeActivity extends BaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {

    private LoadDataLayout loadDataLayout;
    private XListView xListView;
    private List<NoticeResponse> list;
    private AdapterNotice adapterNotice;
    /**
     * The page to request next. onLoadMore raises it before the request, and no callback lowers it
     * again.
     */
    private int page = 1;
    /**
     * initView replaces this default with the intent extra, which is null when the extra is
     * absent.
     */
    private String noticeId = "";
    private boolean showLoadDataLayout = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_list);
        // initView must run first, both to bind the views the request uses and to read noticeId.
        initView();
        getNoticeList();
        // The forward happens only when a non-empty id was passed. The list request has already
        // started, so the list can load underneath the detail screen.
        if (!Utils.isEmpty(noticeId)) {
            mSwipeBackHelper.forward(new Intent(this, NoticeDetailsActivity.class).putExtra("noticeId", noticeId));
        }
    }

    private void initView() {
        setTitles("公告");
        noticeId = getIntent().getStringExtra("noticeId");
        //初始化列表
        list = new ArrayList<>();
        xListView = findViewById(R.id.xlv_list_data);
        // The adapter shares this list, so the callbacks can update rows in place.
        adapterNotice = new AdapterNotice(this, list);
        xListView.setAdapter(adapterNotice);
        xListView.setXListViewListener(this);
        xListView.setPullRefreshEnable(true);
        xListView.setPullLoadEnable(false);
        xListView.setOnItemClickListener(this);
        //加载数据
        loadDataLayout = findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getNoticeList();
            }
        });
    }

    /**
     * 获取公告列表
     */
    public void getNoticeList() {
        // Only requests made before the first success use status LOADING. Refresh and load-more clear
        // the flag before requesting.
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        Map<String, String> map = new HashMap<>();
        // No keyword or category is sent, only paging.
        map.put("page", String.valueOf(page));
        map.put("limit", "20");
        AsynHttpRequest.httpPost(false, this, "https://api.service.example:65401/api", "/main/noticeList", map,
                JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>() {
                    @Override
                    public void onRequestSuccess(JSONArray response, String message) {
                        try {
                            // After the first success, reloads, refreshes and load-mores all skip
                            // the LOADING status.
                            showLoadDataLayout = false;
                            loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                            // For example, a refresh sets page 1 and replaces the rows, while page
                            // 3 appends up to 20 more.
                            if (page == 1) {
                                list.clear();
                            }
                            int length = response.length();
                            Utils.onLoad(true, length, xListView);
                            for (int i = 0; i < length; i++) {
                                list.add(new Gson().fromJson(response.getJSONObject(i).toString(), NoticeResponse.class));
                            }
                            adapterNotice.notifyDataSetChanged();
                            // The empty placeholder is attached only after a response arrives.
                            xListView.setEmptyView(findViewById(R.id.empty));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String message) {
                        // The existing rows and page number stay as they are when a request fails.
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

    @Override
    public void onRefresh() {
        // Resets to the first page. The reply then clears the list before adding rows.
        showLoadDataLayout = false;
        page = 1;
        getNoticeList();
    }

    @Override
    public void onLoadMore() {
        // Requests the next page, whose rows are appended to the current ones.
        showLoadDataLayout = false;
        page++;
        getNoticeList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NoticeResponse item = (NoticeResponse) parent.getItemAtPosition(position);
        // This passes the same "noticeId" key that NoticeDetailsActivity reads.
        mSwipeBackHelper.forward(new Intent(this, NoticeDetailsActivity.class).putExtra("noticeId", item.id));
    }
}
