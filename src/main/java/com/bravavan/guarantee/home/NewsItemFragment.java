/*
 * Lists news articles for one category code, loaded lazily. Each page of up to 20 rows comes from
 * the list endpoint, filtered by the category "code" argument and the static keyword in
 * NewsActivity. Page 1 replaces the list and later pages append to it. Pull-to-refresh resets the
 * page to 1 and load-more advances it. The showLoadDataLayout flag limits the full loading status
 * to requests made before the first success. Tapping a row opens the article in a web page with
 * the user's token.
 */
package com.bravavan.guarantee.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.Nullable;

import com.ganxin.library.LoadDataLayout;
import com.google.gson.Gson;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseFragmentActivity;
import com.bravavan.guarantee.activity.LazyLoadFragment;
import com.bravavan.guarantee.activity.WebActivity;
import com.bravavan.guarantee.adapter.AdapterHomeNewsItem;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.MainDataResponse;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 资讯 fragment
 */
public class NewsItemFragment extends LazyLoadFragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
    /**
     * Cached root view. onCreateView inflates and requests only the first time, then returns this
     * view, so the list and page survive when the view is recreated.
     */
    private View view;
    private LoadDataLayout loadDataLayout;
    private List<MainDataResponse.NewsItem> list;
    public XListView xListView;
    private AdapterHomeNewsItem adapterNews;
    /**
     * The page to request next. onLoadMore raises it before the request, and no callback lowers it
     * again.
     */
    public int page = 1;
    /**
     * The category code read from the fragment arguments. It is sent as CODE on every request.
     */
    private String code = "";
    private boolean showLoadDataLayout = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without a parent. initView then binds the list and the loading
        // layout before the first request uses them.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_list, null);
            initView(view);
            getArticleList();
        }
        return view;
    }

    @Override
    protected void lazyLoad() {
        // loadDataLayout stays null until initView runs, so a lazyLoad before the view exists does
        // nothing. Once the view exists, each lazyLoad requests the current page again.
        if (loadDataLayout != null) {
            getArticleList();
        }
    }

    private void initView(View view) {
        // The caller must put "code" in the arguments bundle.
        code = getArguments().getString("code");
        //初始化列表
        list = new ArrayList<>();
        xListView = view.findViewById(R.id.xlv_list_data);
        // The adapter holds this same list instance, so the callbacks can change the list and call
        // notifyDataSetChanged without passing it again.
        adapterNews = new AdapterHomeNewsItem(activity, list);
        xListView.setAdapter(adapterNews);
        xListView.setXListViewListener(this);
        xListView.setPullRefreshEnable(true);
        xListView.setPullLoadEnable(false);
        xListView.setOnItemClickListener(this);
        //加载数据
        loadDataLayout = view.findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getArticleList();
            }
        });
    }


    /**
     * 获取文章列表
     */
    public void getArticleList() {
        // Only requests made before the first success use status LOADING. Refresh and load-more clear
        // the flag before requesting.
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        Map<String, String> map = new HashMap<>();
        map.put("page", String.valueOf(page));
        map.put("limit", "20");
        map.put("CODE", code);
        // The keyword is read when the request is built, so a later change to it only takes effect
        // on the next request.
        map.put("KEYWORD", NewsActivity.keyWord);
        AsynHttpRequest.httpPost(false, activity, "https://api.service.example:65401/api", "/main/postList", map,
                JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>() {
                    @Override
                    public void onRequestSuccess(JSONArray response, String message) {
                        try {
                            // Once this is false, a reload after a later error also skips the
                            // LOADING status.
                            showLoadDataLayout = false;
                            loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                            // A refresh sets page 1 and replaces the rows. A load-more on page 2
                            // appends up to 20 rows after the existing ones.
                            if (page == 1) {
                                list.clear();
                            }
                            int length = response.length();
                            Utils.onLoad(true, length, xListView);
                            for (int i = 0; i < length; i++) {
                                // Each JSON object is turned back into a string and parsed by a
                                // new Gson instance.
                                list.add(new Gson().fromJson(response.getJSONObject(i).toString(), MainDataResponse.NewsItem.class));
                            }
                            adapterNews.notifyDataSetChanged();
                            // The empty view is attached only after a response, so the placeholder
                            // cannot appear before the first load finishes.
                            xListView.setEmptyView(view.findViewById(R.id.empty));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String message) {
                        // On a failure the current rows and page number stay as they are.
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
        showLoadDataLayout = false;
        page = 1;
        getArticleList();
    }

    @Override
    public void onLoadMore() {
        showLoadDataLayout = false;
        page++;
        getArticleList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is taken from the parent adapter rather than by indexing the list directly.
        MainDataResponse.NewsItem item = (MainDataResponse.NewsItem) parent.getItemAtPosition(position);
        Bundle bundle = new Bundle();
        bundle.putString("title", "");
        // The title is empty, and the URL carries the article id and the stored token. The next
        // line casts the host to BaseFragmentActivity, so this fragment must be hosted by one.
        bundle.putString("url", "https://api.service.example:65401/api/post/detail?POSTID=" + item.id + "&TOKEN=" + preferences.getToken());
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
    }
}
