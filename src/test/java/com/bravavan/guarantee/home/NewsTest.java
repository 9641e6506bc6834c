/*
 * Robolectric tests for NewsActivity, whose tabs are one NewsItemFragment per news type, each with
 * its own list. list reaches the fragment of a tab through the ViewPager adapter and returns null
 * until the adapter exists. The first test adds extra news so the first tab needs a second page of
 * 20. It then checks paging, switching tabs, opening a detail and searching, and that a new screen
 * starts with no keyword. The second test types a search while loading the types fails and checks
 * that the retry lists by that keyword.
 */
package com.bravavan.guarantee.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bravavan.guarantee.AppTest;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.WebActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

import backend.Backend;

public class NewsTest extends AppTest {

    /** The list of news tab i, or null before the tabs are set up. */
    private static ListView list(NewsActivity a, int i) {
        // The adapter is only set once the news types have loaded.
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.vp_news)).getAdapter();
        return pages == null ? null : ((NewsItemFragment) pages.getItem(i)).xListView;
    }

    @Test
    public void newsByCategoryPagesAndOpensTheDetail() {
        // 21 more industry news, so the category takes a second page of 20
        for (int i = 10; i < 31; i++) {
            JsonObject n = backend.news.get(0).deepCopy();
            n.addProperty("id", "9" + i);
            n.addProperty("title", "行业简讯" + i);
            n.addProperty("publishedAt", "2024-04-" + (i - 9 < 10 ? "0" : "") + (i - 9) + " 08:00:00");
            backend.news.add(n);
        }
        NewsActivity a = launch(NewsActivity.class, intent(NewsActivity.class).putExtra("newsTitle", "行业资讯"));
        RadioGroup tabs = a.findViewById(R.id.rg_news);
        // 4 tabs and a full first page of 20 rows mean the types and the first page have both
        // loaded.
        waitFor(() -> tabs.getChildCount() == 4 && list(a, 0) != null && SearchTest.rows(list(a, 0)) == 20);
        assertEquals("搜索行业动态、政策法规、公司新闻", ((EditText) a.findViewById(R.id.et_news_search)).getHint().toString());
        assertTrue(texts(a.findViewById(R.id.tv_view_title)).contains("行业资讯"));

        ListView industry = list(a, 0);
        // The last adapter item is the footer, and clicking it loads the next page.
        industry.getAdapter().getView(industry.getAdapter().getCount() - 1, null, industry).performClick();
        waitFor(() -> SearchTest.rows(industry) == 22);
        // 行业简讯10 has the earliest publish time of the added news, and it is the item at position
        // 22 once the second page is in.
        assertEquals("行业简讯10", ((com.bravavan.guarantee.response.MainDataResponse.NewsItem) industry.getItemAtPosition(22)).title);

        tabs.getChildAt(1).performClick();
        waitFor(() -> list(a, 1) != null && SearchTest.rows(list(a, 1)) == 2);
        ListView policy = list(a, 1);
        // The first row sits after the header views, so its position equals the header count.
        policy.performItemClick(null, policy.getHeaderViewsCount(), 0);
        Intent detail = nextStarted(a);
        assertEquals(WebActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("url").contains("/api/post/detail?POSTID=102&TOKEN="));

        EditText search = a.findViewById(R.id.et_news_search);
        // The search refreshes the tab on screen, so the policy list drops to one match.
        search.setText("降费");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> SearchTest.rows(policy) == 1);
        // a new news screen starts with an empty keyword
        NewsActivity again = launch(NewsActivity.class, intent(NewsActivity.class).putExtra("newsTitle", "行业资讯"));
        waitFor(() -> list(again, 0) != null && SearchTest.rows(list(again, 0)) == 20);
    }

    /** A search typed while the types failed to load waits for them: the reload lists by it. */
    @Test
    public void searchBeforeTheTypesLoadedAppliesWhenTheyLoad() {
        // The types fail to load, so no tabs exist while the search is typed.
        backend.on("/main/infoTypes", req -> {
            throw new Backend.Fail("服务繁忙");
        });
        NewsActivity a = launch(NewsActivity.class, intent(NewsActivity.class).putExtra("newsTitle", "行业资讯"));
        ViewGroup status = a.findViewById(R.id.loadDataLayout);
        waitFor(() -> texts(status).contains("服务繁忙"));
        EditText search = a.findViewById(R.id.et_news_search);
        search.setText("发展报告");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // reset restores the normal routes; the added copy has the same content but another title,
        // so a list without the keyword would show it too.
        backend.reset();
        JsonObject n = backend.news.get(0).deepCopy();
        n.addProperty("id", "910");
        n.addProperty("title", "行业简讯");
        backend.news.add(n);
        // The last child of the status layout is the retry control.
        status.getChildAt(status.getChildCount() - 1).performClick();
        // One row means the reload applied the keyword typed while loading failed.
        waitFor(() -> list(a, 0) != null && SearchTest.rows(list(a, 0)) == 1);
    }
}
