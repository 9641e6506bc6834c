/*
 * Robolectric tests for SearchActivity, which shows results in three tabs (products, news and
 * notices) held by a ViewPager. search types a word and sends the IME search action. list finds a
 * tab's list through its fragment's view, and rows counts the data rows without headers and
 * footers. rows returns -1 for a missing list, so waits on a row count fail until the list exists.
 * The tests cover searching on each tab, pull to refresh, opening a notice or a news item, and an
 * empty result.
 */
package com.bravavan.guarantee.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bravavan.guarantee.AppTest;
import com.bravavan.guarantee.R;

import org.junit.Test;

public class SearchTest extends AppTest {

    private static void search(SearchActivity s, String word) {
        EditText input = s.findViewById(R.id.et_search_input);
        input.setText(word);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** The list of search tab i (its fragment's own XListView). */
    static ListView list(SearchActivity s, int i) {
        Fragment page = ((FragmentPagerAdapter) ((ViewPager) s.findViewById(R.id.vp_search)).getAdapter()).getItem(i);
        return page.getView() == null ? null : page.getView().findViewById(R.id.xlv_list_data);
    }

    static int rows(ListView list) {
        // Header and footer views are part of the adapter count, so they are taken off; -1 marks a
        // list that does not exist yet.
        return list == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void searchesProductsNewsAndNoticesOnTheCurrentTab() {
        SearchActivity s = launch(SearchActivity.class, intent(SearchActivity.class));
        // The results pager stays hidden until the first search.
        assertEquals(View.GONE, s.findViewById(R.id.vp_search).getVisibility());

        search(s, "担保");
        waitFor(() -> rows(list(s, 0)) == 3);
        assertTrue(texts(list(s, 0)).contains("诉讼保全担保"));
        // pull to refresh: the header shows 正在刷新... until the answer comes
        ListView products = list(s, 0);
        // Adapter position 0 is the pull-to-refresh header.
        TextView header = (TextView) products.getAdapter().getView(0, null, products);
        long t = SystemClock.uptimeMillis();
        // Down at y = 10, then a move and release at y = 500, a 490-pixel pull at x = 50.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 500}, {MotionEvent.ACTION_UP, 500}}) {
            products.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
        }
        // The header reads "正在刷新..." as soon as the finger is released, and goes back to "下拉刷新"
        // when the answer is in.
        assertEquals("正在刷新...", header.getText().toString());
        waitFor(() -> header.getText().toString().equals("下拉刷新"));

        click(s, R.id.rb_search_news);
        waitFor(() -> rows(list(s, 1)) == 2);
        // A new word on the news tab refreshes the news tab itself.
        search(s, "电子");
        waitFor(() -> rows(list(s, 1)) == 1);
        assertTrue(texts(list(s, 1)).contains("电子保函业务办理指南"));

        click(s, R.id.rb_search_notice);
        waitFor(() -> rows(list(s, 2)) == 1);
        assertTrue(texts(list(s, 2)).contains("电子签章服务上线通知"));
        ListView notices = list(s, 2);
        notices.performItemClick(null, notices.getHeaderViewsCount(), 0);
        Intent detail = nextStarted(s);
        assertEquals(NoticeDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("202", detail.getStringExtra("noticeId"));

        // No match shows the list's empty view instead of rows.
        search(s, "没有这个词");
        waitFor(() -> rows(list(s, 2)) == 0);
        assertEquals(View.VISIBLE, list(s, 2).getEmptyView().getVisibility());
    }

    @Test
    public void newsResultOpensTheNewsDetail() {
        SearchActivity s = launch(SearchActivity.class, intent(SearchActivity.class));
        search(s, "保函");
        click(s, R.id.rb_search_news);
        waitFor(() -> rows(list(s, 1)) == 1);
        ListView news = list(s, 1);
        // The news result carries its id, and the detail page loads the item by it.
        news.performItemClick(null, news.getHeaderViewsCount(), 0);
        Intent detail = nextStarted(s);
        assertEquals("104", detail.getStringExtra("newsId"));

        NewsDetailsActivity page = launch(NewsDetailsActivity.class, detail);
        waitFor(() -> texts(page.getWindow().getDecorView()).contains("电子保函业务办理指南"));
    }
}
