/*
 * Drives the message, news and notice screens against the seeded backend and checks push device
 * binding. Each list test waits for the asynchronous load with waitFor, taps a row, takes the
 * intent the list screen starts, and launches the details screen with that same intent. The base
 * class signs the user in before each test.
 */
package com.bravavan.guarantee.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.home.NewsDetailsActivity;
import com.bravavan.guarantee.home.NoticeActivity;
import com.bravavan.guarantee.home.NoticeDetailsActivity;
import com.bravavan.guarantee.push.MyReceiver;
import com.bravavan.guarantee.view.XListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Messages with paging, news and notice details, and push device binding.
 */
public class ListsTest extends MineTest {

    /** Rows of the list, header and footer left out. */
    private static int rows(XListView list) {
        // The adapter count includes the header and footer views around the data, e.g. 22 items
        // with one header and one footer give 20 rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Reads the adapter's last item as the footer and casts it to TextView; any other view type
     * there throws ClassCastException.
     */
    private static TextView footer(XListView list) {
        ListAdapter adapter = list.getAdapter();
        return (TextView) adapter.getView(adapter.getCount() - 1, null, list);
    }

    @Test
    public void messagesLoadByPageAndOpenOne() {
        MsgActivity page = launch(MsgActivity.class, intent(MsgActivity.class));
        XListView list = page.findViewById(R.id.xlv_list_data);
        // The first page brings 20 rows and a footer offering more. Clicking the footer loads the
        // next page, which adds 5, and the footer text then turns empty.
        waitFor(() -> rows(list) == 20);
        assertEquals("查看更多", footer(list).getText().toString());
        footer(list).performClick();
        waitFor(() -> rows(list) == 25);
        assertEquals("", footer(list).getText().toString());
        // newest first
        assertTrue(texts(list.getAdapter().getView(1, null, list)).startsWith("项目审核通过\n"));
        // Position 1 is the row whose text was just checked; the list answers with a start intent
        // carrying that message's msgId.
        list.performItemClick(null, 1, 1);
        Intent details = nextStarted(page);
        assertEquals("325", details.getStringExtra("msgId"));
        MsgDetailsActivity one = launch(MsgDetailsActivity.class, details);
        waitFor(() -> text(one, R.id.tv_msg_details_title).equals("项目审核通过"));
        assertTrue(text(one, R.id.tv_msg_details_content).contains("P2024025"));
    }

    @Test
    public void messagesNeedSignIn() {
        // Only the backend's copy is cleared; the token stored in preferences stays, so the
        // request still goes out and the server refuses it.
        user.token = null;
        MsgActivity page = launch(MsgActivity.class, intent(MsgActivity.class));
        waitFor(() -> texts(page.findViewById(R.id.loadDataLayout)).contains("请先登录"));
    }

    @Test
    public void newsDetailCountsTheReading() {
        NewsDetailsActivity page = launch(NewsDetailsActivity.class, intent(NewsDetailsActivity.class).putExtra("newsId", "101"));
        waitFor(() -> text(page, R.id.tv_news_details_title).equals("融资担保行业发展报告发布"));
        assertTrue(text(page, R.id.tv_news_details_time).startsWith("行业协会·128阅读·"));
        // Opening the details records one reading: the count shown as 128 becomes 129 in the
        // backend's first news item.
        waitFor(() -> backend.news.get(0).get("pageViews").getAsString().equals("129"));
    }

    @Test
    public void noticeListOpensTheNoticeTapped() {
        NoticeActivity page = launch(NoticeActivity.class, intent(NoticeActivity.class));
        XListView list = page.findViewById(R.id.xlv_list_data);
        waitFor(() -> rows(list) == 3);
        list.performItemClick(null, 2, 2);
        Intent details = nextStarted(page);
        assertEquals("202", details.getStringExtra("noticeId"));
        NoticeDetailsActivity one = launch(NoticeDetailsActivity.class, details);
        waitFor(() -> text(one, R.id.tv_news_details_title).equals("电子签章服务上线通知"));
        assertEquals("2024-05-12 09:00:00", text(one, R.id.tv_news_details_time));
    }

    @Test
    public void pushRegistrationBindsTheDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // registered as the manifest declares it (Robolectric does not register manifest receivers here)
        IntentFilter filter = new IntentFilter("cn.jpush.android.intent.REGISTRATION");
        filter.addCategory(app.getPackageName());
        app.registerReceiver(new MyReceiver(), filter);
        JPushInterface.init(app);
        // init starts registration; once MyReceiver hears the broadcast, the backend's user record
        // holds the same registration ID and the device model.
        waitFor(() -> JPushInterface.getRegistrationID(app).equals(user.registrationId));
        assertEquals("android", user.devModel);
    }
}
