/*
 * Search screen with three pages, for products, news and notices. A ViewPager and a radio group
 * keep each other in step: checking a button moves the pager, and changing the page checks the
 * matching button. Submitting a query stores the trimmed text in a static field. An empty query
 * hides the tabs and the pager; otherwise they are shown and the fragment on the current page is
 * refreshed. The cancel text closes the screen.
 */
package com.bravavan.guarantee.home;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseFragmentActivity;
import com.bravavan.guarantee.adapter.AdapterFragmentPage;
import com.bravavan.guarantee.tools.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索页面
 */
public class SearchActivity extends BaseFragmentActivity implements RadioGroup.OnCheckedChangeListener {
    private ViewPager myViewPager;
    private RadioGroup radioGroup;
    private SearchProductFragment productFragment;
    private SearchNewsFragment newsFragment;
    private SearchNoticeFragment noticeFragment;
    /**
     * Static, so the last query outlives this activity and can be read without a reference to it.
     * It starts as an empty string.
     */
    public static String keyWord = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_search);
        initView();
    }

    private void initView() {
        setStatusBarHeight();
        radioGroup = findViewById(R.id.rg_search);
        radioGroup.setOnCheckedChangeListener(this);
        EditText etSearch = findViewById(R.id.et_search_input);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled. Other actions fall through to the
                // return below.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyWord = etSearch.getText().toString().trim();
                    // The trimmed text is tested, so a query of only spaces counts as empty and
                    // hides the results.
                    if (Utils.isEmpty(keyWord)) {
                        radioGroup.setVisibility(View.GONE);
                        // myViewPager is assigned further down in initView, but this listener runs
                        // only on user input after initView has finished.
                        myViewPager.setVisibility(View.GONE);
                    } else {
                        radioGroup.setVisibility(View.VISIBLE);
                        myViewPager.setVisibility(View.VISIBLE);
                        // Only the current page's fragment is refreshed, once its view exists.
                        // Before that, the first search runs as the fragment is created.
                        if (myViewPager.getCurrentItem() == 0 && productFragment.isVisible()) {
                            productFragment.refreshData();
                        } else if (myViewPager.getCurrentItem() == 1 && newsFragment.isVisible()) {
                            newsFragment.refreshData();
                        } else if (myViewPager.getCurrentItem() == 2 && noticeFragment.isVisible()) {
                            noticeFragment.refreshData();
                        }
                    }
                }
                // Returning false does not consume the action, so the default editor handling
                // still runs.
                return false;
            }
        });
        findViewById(R.id.tv_search_cancel).setOnClickListener(this);
        myViewPager = findViewById(R.id.vp_search);
        // Swipes reach the radio group through this listener.
        myViewPager.addOnPageChangeListener(new SearchActivity.MyPagerChangeListener());
        List<Fragment> list = new ArrayList<>();
        productFragment = new SearchProductFragment();
        newsFragment = new SearchNewsFragment();
        noticeFragment = new SearchNoticeFragment();
        list.add(productFragment);
        list.add(newsFragment);
        list.add(noticeFragment);
        // The list order fixes the page indexes: 0 is products, 1 is news, 2 is notices. Both
        // switches in this class depend on that order.
        myViewPager.setAdapter(new AdapterFragmentPage(getSupportFragmentManager(), list));
        // This opens on the product page.
        myViewPager.setCurrentItem(0);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each button selects its page. The resulting onPageSelected checks the same button again,
        // which is already checked, so the loop stops there.
        switch (checkedId) {
            case R.id.rb_search_product:
                myViewPager.setCurrentItem(0);
                break;
            case R.id.rb_search_news:
                myViewPager.setCurrentItem(1);
                break;
            case R.id.rb_search_notice:
                myViewPager.setCurrentItem(2);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_search_cancel:
                finish();
                break;
        }
    }

    public class MyPagerChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Runs on a swipe and on setCurrentItem. With the divider children between buttons, page 0
         * maps to child 1 and page 2 maps to child 5.
         */
        @Override
        public void onPageSelected(int position) {
            // 单选按钮之间隔有分隔视图，故按 position * 2 + 1 取按钮
            ((RadioButton) radioGroup.getChildAt(position * 2 + 1)).setChecked(true);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
