/*
 * Loads news categories from the server and builds one radio button and one NewsItemFragment per
 * category, kept in step with a ViewPager. Checking a button selects the matching page and scrolls
 * the tab strip, and swiping to a page checks the matching button. A search action stores the
 * trimmed text in keyWord and reloads the current page's list from its first page. LoadDataLayout
 * shows the loading, error and no-network states, and its reload button calls getArticleTypeList
 * again.
 */
package com.bravavan.guarantee.home;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ganxin.library.LoadDataLayout;
import com.google.gson.Gson;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseFragmentActivity;
import com.bravavan.guarantee.adapter.AdapterFragmentPage;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.NewsTypeResponse;
import com.bravavan.guarantee.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 新闻分类列表
 */
public class NewsActivity extends BaseFragmentActivity implements RadioGroup.OnCheckedChangeListener {

    private EditText etSearch;
    private HorizontalScrollView scrollView;
    private RadioGroup radioGroup;
    private ViewPager myViewPager;

    /**
     * Static and public, so it can be read by other classes without a reference to this activity;
     * each screen starts it empty in onCreate.
     */
    public static String keyWord = "";
    private LoadDataLayout loadDataLayout;
    /**
     * Holds one fragment per category, in the same order as the radio buttons, so a list index, a
     * page position and a button id all match.
     */
    private List<Fragment> list;
    /**
     * Stays null until categories load successfully; the search handler uses this to know whether
     * pages exist.
     */
    private AdapterFragmentPage adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);

        setContentView(R.layout.activity_news);

        keyWord = "";
        initView();
        getArticleTypeList();
    }

    public void initView() {
        setTitles(getIntent().getStringExtra("newsTitle"));

        etSearch = findViewById(R.id.et_news_search);
        scrollView = findViewById(R.id.hsv_news);
        radioGroup = findViewById(R.id.rg_news);
        radioGroup.setOnCheckedChangeListener(this);
        myViewPager = findViewById(R.id.vp_news);
        myViewPager.addOnPageChangeListener(new MyPagerChangeListener());
        loadDataLayout = findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getArticleTypeList();
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyWord = etSearch.getText().toString().trim();
                    // Before the types have loaded into pages there is no page to reload; the
                    // pages read the keyword when they load.
                    if (adapter == null) {
                        return false;
                    }

                    // The list holds only NewsItemFragment instances. The current page is reset to
                    // page 1 and scrolled to the top before its articles are fetched again with
                    // the new keyword.
                    NewsItemFragment itemFragment = (NewsItemFragment) list.get(myViewPager.getCurrentItem());
                    itemFragment.page = 1;
                    itemFragment.xListView.setSelection(0);
                    itemFragment.getArticleList();
                }

                // Returns false in every case, so the editor's default action handling still runs.
                return false;
            }
        });
    }

    public class MyPagerChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            ((RadioButton) radioGroup.getChildAt(position)).setChecked(true);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    }

    public void getArticleTypeList() {
        // Shows the loading state on each call, including reloads from the error view.
        loadDataLayout.setStatus(LoadDataLayout.LOADING);

        Map<String, String> map = new HashMap<>();
        map.put("OP", "2001");

        AsynHttpRequest.httpPost(false, this, "https://api.server.example:65401/api", "/main/infoTypes", map, JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>() {
            @Override
            public void onRequestSuccess(JSONArray data, String message) {
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);

                    // Clears the old buttons and replaces the fragment list, so a reload does not
                    // add duplicate categories.
                    radioGroup.removeAllViews();
                    int length = data.length();

                    list = new ArrayList<>();
                    StringBuilder builder = new StringBuilder();

                    for (int i = 0; i < length; i++) {
                        NewsTypeResponse response = new Gson().fromJson(data.getJSONObject(i).toString(), NewsTypeResponse.class);

                        RadioButton button = (RadioButton) getLayoutInflater().inflate(R.layout.view_rb, null);
                        button.setText(response.name);
                        // The id equals the index, so onCheckedChanged can use checkedId directly
                        // as the page position and look the button up by id.
                        button.setId(i);
                        radioGroup.addView(button);

                        NewsItemFragment fragment = new NewsItemFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("code", response.code.trim());
                        fragment.setArguments(bundle);
                        list.add(fragment);

                        // Only the first three category names go into the search hint.
                        if (i < 3)
                            builder.append(response.name).append("、");
                    }
                    String tip = builder.toString();
                    // Drops the trailing separator. For names X, Y, Z and W the builder holds
                    // "X、Y、Z、" and the hint becomes "搜索X、Y、Z". With no types, substring(0, -1)
                    // throws and the catch skips the rest of the setup and shows the error view.
                    etSearch.setHint("搜索" + tip.substring(0, tip.length() - 1));

                    adapter = new AdapterFragmentPage(getSupportFragmentManager(), list);
                    myViewPager.setAdapter(adapter);
                    myViewPager.setCurrentItem(0);
                    ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    loadDataLayout.setStatus(LoadDataLayout.ERROR);
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                // Shows the server's failure message on the error view.
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                loadDataLayout.setErrorText(msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Relies on checkedId being the page index assigned when the buttons were built.
        myViewPager.setCurrentItem(checkedId);

        int scrollX = scrollView.getScrollX();
        RadioButton rb = findViewById(checkedId);
        int offset = rb.getLeft() - scrollX;
        // Scrolls so the checked button's left edge sits at the middle of the screen. For example,
        // with a 1080-pixel screen, scrollX 0 and a button whose left edge is at 900, the offset
        // is 900 and the scroll is 900 − 540 = 360.
        scrollView.smoothScrollBy(offset - Utils.getScreenWidth(this) / 2, 0);
    }
}
