/*
 * Shows the news results for the keyword held in SearchActivity as a pull-to-refresh list inside a
 * LazyLoadFragment. onCreateView inflates and wires the view once and fires the first search.
 * lazyLoad, the overlay's reload button, pull-to-refresh, onLoadMore and refreshData all go
 * through searchNews as well. The callbacks of searchNews stop the refresh header and fill or
 * replace list, which the adapter shares. They also switch the LoadDataLayout overlay between
 * loading, success, error and no-network. page and showLoadDataLayout are the shared state that
 * decide whether results replace or extend the list and whether the loading view is shown.
 */
package com.bravavan.guarantee.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseFragmentActivity;
import com.bravavan.guarantee.activity.LazyLoadFragment;
import com.bravavan.guarantee.adapter.AdapterSearchNews;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.SearchResponse;
import com.bravavan.guarantee.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchNewsFragment extends LazyLoadFragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
    /**
     * Cached root view; once it is set, onCreateView hands it back unchanged, so inflation, wiring
     * and the first search run once per fragment instance.
     */
    private View view;

    private LoadDataLayout loadDataLayout;

    private XListView xListView;

    private AdapterSearchNews adapterNews;

    private List<SearchResponse.SearchNews> list;

    /**
     * A value of 1 makes the next success replace list; any higher value makes it append. From 1,
     * onLoadMore sets 2, so its results land after the rows already shown.
     */
    private int page = 1;

    /**
     * Starts true and turns false on the first success or any pull gesture; while it is true,
     * searchNews puts up the LOADING overlay, and after that the refresh header is the only
     * progress sign.
     */
    private boolean showLoadDataLayout = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_list, null);
            initView(view);
            searchNews();
        }
        return view;
    }

    @Override
    protected void lazyLoad() {
        if (loadDataLayout != null) {
            searchNews();
        }
    }

    private void initView(View view) {
        list = new ArrayList<>();
        xListView = view.findViewById(R.id.xlv_list_data);
        adapterNews = new AdapterSearchNews(activity, list);
        xListView.setAdapter(adapterNews);
        xListView.setXListViewListener(this);
        xListView.setPullRefreshEnable(true);
        xListView.setPullLoadEnable(false);
        xListView.setOnItemClickListener(this);

        loadDataLayout = view.findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                searchNews();
            }

        });

    }

    private void searchNews() {
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        Map<String, String> map = new HashMap<>();
        // The keyword is read from a static field of SearchActivity on every call, so each refresh
        // sends whatever keyword is current then.
        map.put("KEYWORD", SearchActivity.keyWord);
        AsynHttpRequest.httpPost(false, activity, "https://api.sample-host.example:65401/api", "/main/searchInfo", map, SearchResponse.class, new JsonHttpRepSuccessListener<SearchResponse>() {
            @Override
            public void onRequestSuccess(SearchResponse response, String message) {
                xListView.stopRefresh();
                // Any exception here, such as a null postList, is logged; the list view hears of
                // what was cleared and the overlay turns to the error view.
                try {
                    showLoadDataLayout = false;
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    if (page == 1) {
                        list.clear();
                    }

                    list.addAll(response.postList);
                    adapterNews.notifyDataSetChanged();

                    // Attached only after a successful response, so the empty placeholder is not
                    // tied to the list before any data has arrived.
                    xListView.setEmptyView(view.findViewById(R.id.empty));

                } catch (Exception e) {
                    e.printStackTrace();
                    adapterNews.notifyDataSetChanged();
                    loadDataLayout.setStatus(LoadDataLayout.ERROR);
                }
            }

            @Override
            public void onRequestFail(String errorCode, String errorTips) {
                xListView.stopRefresh();
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                loadDataLayout.setErrorText(errorTips);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                xListView.stopRefresh();
                // Failures reported to this second listener show the no-network view instead of
                // the error text used in onRequestFail.
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }


    @Override
    public void onRefresh() {
        showLoadDataLayout = false;
        page = 1;
        searchNews();
    }

    @Override
    public void onLoadMore() {
        showLoadDataLayout = false;
        page++;
        searchNews();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is resolved through the adapter view rather than by indexing list. The cast
        // requires the host activity to be a BaseFragmentActivity, whose swipe-back helper opens
        // the detail screen.
        SearchResponse.SearchNews item = (SearchResponse.SearchNews) parent.getItemAtPosition(position);
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, NewsDetailsActivity.class).putExtra("newsId", item.id));
    }

    /**
     * Unlike onRefresh, this leaves showLoadDataLayout alone, so the loading overlay appears only
     * if no search has succeeded yet.
     */
    public void refreshData() {
        page = 1;
        xListView.setSelection(0);
        searchNews();
    }

}
