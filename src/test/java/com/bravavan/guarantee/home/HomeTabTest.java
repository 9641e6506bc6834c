/*
 * Robolectric tests for the home tab of MainActivity, fed by the fake backend's home data. home
 * stores a token, possibly empty for signed out, launches the activity and waits until a seeded
 * project title is shown, so the sections have loaded. tapMenu clicks an entry of the menu grid
 * and runs the main looper. The tests check which sections are shown and what the banner and menu
 * open, and that a signed-in user with a tip gets the image pop-up. A third test checks that after
 * a failed start of the face check, applying again offers the check instead of reporting it as in
 * progress.
 */
package com.bravavan.guarantee.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.volley.RequestQueue;
import com.bravavan.guarantee.AppTest;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.MainActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.tools.MyPreferences;
import com.bravavan.guarantee.view.ConfirmDialog;
import com.bravavan.guarantee.view.ImageDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.Backend;

public class HomeTabTest extends AppTest {

    private static MainActivity home(String token) {
        MyPreferences.getInstance(RuntimeEnvironment.getApplication()).setToken(token);
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        // The wait on the project title marks the end of the home data load; checks made before it
        // would see an empty page.
        waitFor(() -> texts(main.findViewById(R.id.sv_home_main)).contains("城东安置房二期"));
        return main;
    }

    private static void tapMenu(MainActivity main, int position) {
        ((GridView) main.findViewById(R.id.mgv_home_menu)).performItemClick(null, position, position);
        idle();
    }

    @Test
    public void homeShowsTheServersSectionsAndOpensLinks() {
        // An empty token means signed out, so the login link stays visible.
        MainActivity main = home("");
        View page = main.findViewById(R.id.sv_home_main);
        waitFor(() -> main.findViewById(R.id.layout_home_notice).getVisibility() == View.VISIBLE);
        String shown = texts(page);
        for (String s : new String[]{"在线申请", "信用排名", "滨江路改造工程", "关注", "累计担保 12.6 亿元", "工程履约担保",
                "投标保函", "行业资讯", "融资担保行业发展报告发布", "小微企业融资担保降费政策解读", "产业园标准厂房", "在保金额3200",
                "系统升级维护公告"}) {
            assertTrue(s + " in\n" + shown, shown.contains(s));
        }
        // A section the seed data does not list must not appear.
        assertTrue(!shown.contains("融资性担保"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_home_login).getVisibility());

        // the first top banner's link: a product detail page
        ViewGroup pager = (ViewGroup) ((ViewGroup) main.findViewById(R.id.banner_home_top)).getChildAt(0);
        pager.getChildAt(0).performClick();
        Intent product = nextStarted(main);
        assertTrue(product.getStringExtra("url").contains("/product/productDetail?PROCODE=P001"));

        // Menu position 3 opens the list of all sections, handed over as a serializable list of 6
        // entries.
        tapMenu(main, 3);
        Intent more = nextStarted(main);
        assertEquals(MorePageActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(6, ((List<?>) more.getSerializableExtra("list")).size());
    }

    @Test
    public void signedInUserGetsTheActivityPopUp() {
        Backend.User user = backend.users.get("13800000001");
        // The token has to be known to the backend before the page sends it.
        user.token = "tip-token";
        MainActivity main = home(user.token);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ImageDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, main.findViewById(R.id.tv_home_login).getVisibility());
    }

    /** After the face check failed to start (refused, or answered without its data), applying offers the check again instead of "in progress". */
    @Test
    public void realNameCheckCanBeStartedAgainAfterItFailedToLaunch() {
        // This seeded user has not passed the real-name check yet.
        Backend.User user = backend.users.get("13800000002");
        user.token = "unverified-token";
        // Starting the check fails with a message, so it never begins.
        backend.on("/user/launchPersonAuth", req -> {
            throw new Backend.Fail("实人认证服务暂不可用");
        });
        MainActivity main = home(user.token);
        tapMenu(main, 1);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_confirm_confirm).performClick();
        waitForToast("实人认证服务暂不可用");
        assertTrue(!confirm.isShowing());

        tapMenu(main, 1);
        // The same confirm dialog is shown again, and the last toast is still the earlier failure.
        waitFor(() -> confirm.isShowing());
        assertEquals("实人认证服务暂不可用", toast());

        // an answer without its data: the check cannot start, and the next apply offers it again
        backend.on("/user/launchPersonAuth", req -> null);
        // The flag is set once the launchPersonAuth request has finished; with |= it stays true
        // after later events.
        boolean[] heard = {false};
        RequestQueue.RequestEventListener done = (request, event) -> heard[0] |= event == RequestQueue.RequestEvent.REQUEST_FINISHED
                && request.getUrl().endsWith("/user/launchPersonAuth");
        AsynHttpRequest.getQueue(main).addRequestEventListener(done);
        confirm.findViewById(R.id.btn_confirm_confirm).performClick();
        // Waiting for the finished request makes the empty answer handled before the next tap.
        waitFor(() -> heard[0]);
        // The listener is removed so it does not outlive this test step.
        AsynHttpRequest.getQueue(main).removeRequestEventListener(done);
        tapMenu(main, 1);
        waitFor(() -> confirm.isShowing());
    }
}
