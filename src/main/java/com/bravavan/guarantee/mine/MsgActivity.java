/*
 * Shows the user's messages as a paged list. onCreate builds the list and requests the first page.
 * Pull-to-refresh resets page to 1 and load-more advances it, and both call getMsgList again; its
 * success callback clears the shared list only for page 1, appends the parsed items and notifies
 * the adapter. A full-screen LoadDataLayout shows loading only before the first success, shows the
 * error and no-network states, and its reload retries with the current page. Tapping an item opens
 * the detail screen with that message's id.
 */
package com.bravavan.guarantee.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.ganxin.library.LoadDataLayout;
import com.google.gson.Gson;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseActivity;
import com.bravavan.guarantee.adapter.AdapterMsg;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.MsgResponse;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class MsgActivity extends BaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {

    private XListView xListView;
    private AdapterMsg adapterMsg;
    /**
     * Owned by this activity and shared by reference with adapterMsg, so changing it and calling
     * notifyDataSetChanged updates the list on screen.
     */
    private List<MsgResponse> list;
    /**
     * One-based page index sent with every request.
     */
    private int page = 1;
    private LoadDataLayout loadDataLayout;
    /**
     * True only until the first success or any pull action, so later loads do not cover the list
     * with the loading screen.
     */
    private boolean showLoadDataLayout = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_list);
        initView();
        getMsgList();
    }

    /**
     * UI初始化
     */
    private void initView() {
        setTitles("消息");
        list = new ArrayList<>();
        xListView = findViewById(R.id.xlv_list_data);
        adapterMsg = new AdapterMsg(this, list);
        xListView.setAdapter(adapterMsg);
        xListView.setXListViewListener(this);
        xListView.setPullRefreshEnable(true);
        // Load-more starts disabled; only pull-to-refresh is on at first.
        xListView.setPullLoadEnable(false);
        xListView.setOnItemClickListener(this);
        // 全局刷新
        loadDataLayout = findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                // Reload reuses the current page value rather than resetting it.
                getMsgList();
            }
        });
    }

    /**
     * 获取消息列表
     */
    public void getMsgList() {

        if (showLoadDataLayout)
            loadDataLayout.setStatus(LoadDataLayout.LOADING);// 加载中
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        // Fixed page size of 20 items.
        params.put("limit", "20");
        params.put("TOKEN", this.preferences.getToken());
        AsynHttpRequest.httpPost(false, this, "https://api.backend.example:65401/api", "/main/msgList", params, JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>() {
            @Override
            public void onRequestSuccess(JSONArray listStr, String msg) {
                try {
                    showLoadDataLayout = false;
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);// 加载成功
                    // Page 1 replaces the list and later pages append to it. A refresh after
                    // reaching page 3 resets page to 1 and clears all items first.
                    if (page == 1)
                        list.clear();
                    int size = listStr.length();
                    Utils.onLoad(true, size, xListView);
                    for (int i = 0; i < size; i++) {
                        // Each array element is turned back into JSON text and parsed into a
                        // MsgResponse with Gson.
                        MsgResponse item = new Gson().fromJson(listStr.getJSONObject(i).toString(), MsgResponse.class);
                        list.add(item);
                    }
                    adapterMsg.notifyDataSetChanged();
                    // The empty view is attached after the first reply, so it cannot appear before
                    // any data has loaded.
                    xListView.setEmptyView(findViewById(R.id.empty));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String status, String msg) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);// 请求出错
                loadDataLayout.setErrorText(msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);// 网络异常
            }
        });
    }

    @Override
    public void onRefresh() {
        showLoadDataLayout = false;
        page = 1;
        getMsgList();
    }

    @Override
    public void onLoadMore() {
        showLoadDataLayout = false;
        // The page number is advanced before the request is sent.
        page += 1;
        getMsgList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the parent adapter at the clicked position, and its id is passed on
        // as msgId.
        MsgResponse message = (MsgResponse) parent.getItemAtPosition(position);
        mSwipeBackHelper.forward(new Intent(this, MsgDetailsActivity.class).putExtra("msgId", message.id));
    }
}
