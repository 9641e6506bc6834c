/*
 * Walks the launch sequence with the test backend and Robolectric's paused main looper. The
 * rules-accepted and guide-seen flags in preferences decide whether start-up shows the rules
 * dialog, the guide or the welcome page. Timed pages are moved on by idling the looper for set
 * durations, and leave checks that a page dismissed during its countdown starts nothing
 * afterwards. Backend handlers set with on replace an endpoint for one test, and reset restores
 * them.
 */
package com.bravavan.guarantee.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.Backend;

import com.android.volley.RequestQueue;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.AdActivity;
import com.bravavan.guarantee.activity.Apager2Activity;
import com.bravavan.guarantee.activity.ApagerActivity;
import com.bravavan.guarantee.activity.MainActivity;
import com.bravavan.guarantee.activity.StartUpActivity;
import com.bravavan.guarantee.activity.WebActivity;
import com.bravavan.guarantee.activity.Welcome2Activity;
import com.bravavan.guarantee.activity.WelcomeActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.view.ConfirmDialog;
import com.bravavan.guarantee.view.SelectRuleDialogMeizu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

/**
 * First start (the rules dialog), then welcome, ad and guide pages on the way to the main screen.
 */
public class StartUpTest extends AreaTest {

    @Test
    public void firstStartShowsRulesAndDeclineCloses() {
        StartUpActivity a = launch(StartUpActivity.class, intent(StartUpActivity.class));
        SelectRuleDialogMeizu dialog = dialog(SelectRuleDialogMeizu.class);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("我们非常重视您的个人信息和隐私保护"));

        // the agreement link opens the page and leaves the dialog up
        dialog.findViewById(R.id.tv_rule_link).performClick();
        Intent web = started(a);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/main/regAgreement"));
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btn_rule_disagree).performClick();
        // Declining finishes the start screen and leaves the rules flag false.
        assertTrue(a.isFinishing());
        assertFalse(prefs().getShowRule());
    }

    @Test
    public void rulesThatFailToLoadCanBeTriedAgain() {
        // Every call to this endpoint fails with the given message, which the load layout shows
        // above its retry prompt.
        backend.on("/main/getUserSecurity", req -> {
            throw new Backend.Fail("服务维护中");
        });
        StartUpActivity a = launch(StartUpActivity.class, intent(StartUpActivity.class));
        View screen = a.findViewById(R.id.loadDataLayout);
        waitFor(() -> texts(screen).contains("服务维护中\n点击重试"));
        // Restores normal answers before retrying, so the retry can succeed and show the dialog.
        backend.reset();
        ArrayList<View> retry = new ArrayList<>();
        screen.findViewsWithText(retry, "点击重试", View.FIND_VIEWS_WITH_TEXT);
        ((View) retry.get(0).getParent()).performClick();
        dialog(SelectRuleDialogMeizu.class);
    }

    @Test
    public void agreeGoesToGuideThenMain() {
        StartUpActivity a = launch(StartUpActivity.class, intent(StartUpActivity.class));
        dialog(SelectRuleDialogMeizu.class).findViewById(R.id.btn_rule_agree).performClick();
        // Agreeing stores the flag at once, before the guide is shown.
        assertTrue(prefs().getShowRule());
        Intent guide = started(a);
        assertEquals(Apager2Activity.class.getName(), guide.getComponent().getClassName());

        Apager2Activity g = launch(Apager2Activity.class, guide);
        // The guide page marks itself as seen as soon as it opens.
        assertTrue(prefs().getGuide());
        click(g, R.id.tv_ad_skip);
        assertEquals(MainActivity.class.getName(), started(g).getComponent().getClassName());
    }

    @Test
    public void welcomeGoesToAdAndTheAdLinkOpensMine() {
        // With both flags set, start-up skips the dialog and the guide and goes to the welcome
        // page with the ad image.
        prefs().setShowRule(true);
        prefs().setGuide(true);
        StartUpActivity a = launch(StartUpActivity.class, intent(StartUpActivity.class));
        Intent welcome = started(a);
        assertEquals(Welcome2Activity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(welcome.getStringExtra("adImage").endsWith("/app/ad.png"));

        Welcome2Activity w = launch(Welcome2Activity.class, welcome);
        // One second of looper time ends the welcome countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent ad = shadowOf(w).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());

        AdActivity adPage = launch(AdActivity.class, ad);
        click(adPage, R.id.iv_ad_pic);
        Intent main = started(adPage);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("isMine", false));
    }

    @Test
    public void realPersonCheckFromTheAdThatDoesNotStartCanBeTriedAgain() {
        signIn(UNVERIFIED);
        // The check endpoint answers null for every call; the test counts finished requests to
        // show that a second attempt is still sent.
        backend.on("/user/launchPersonAuth", req -> null);
        int[] answered = {0};
        RequestQueue.RequestEventListener count = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().endsWith("/launchPersonAuth")) {
                answered[0]++;
            }
        };
        AsynHttpRequest.getQueue(app()).addRequestEventListener(count);
        AdActivity ad = launch(AdActivity.class, intent(AdActivity.class).putExtra("adClick", "A@apply@P001"));
        for (int i = 1; i <= 2; i++) {
            click(ad, R.id.iv_ad_pic);
            dialog(ConfirmDialog.class).findViewById(R.id.btn_confirm_confirm).performClick();
            // A copy of i, since the lambda can only capture effectively final locals.
            int n = i;
            waitFor(() -> answered[0] == n);
        }
        AsynHttpRequest.getQueue(app()).removeRequestEventListener(count);
    }

    @Test
    public void welcomeWithoutAdGoesToMain() {
        // An empty ad image sends the welcome page straight to main after its countdown.
        Welcome2Activity w = launch(Welcome2Activity.class, intent(Welcome2Activity.class).putExtra("adImage", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backDuringTheCountdownsOpensNothingLater() {
        // The welcome, old welcome and both guide pages, each left by back right after setup.
        leave(Robolectric.buildActivity(Welcome2Activity.class, intent(Welcome2Activity.class).putExtra("adImage", "")).setup());
        leave(Robolectric.buildActivity(WelcomeActivity.class, intent(WelcomeActivity.class).putExtra("adImage", "")).setup());
        leave(Robolectric.buildActivity(Apager2Activity.class, intent(Apager2Activity.class)).setup());
        leave(Robolectric.buildActivity(ApagerActivity.class, intent(ApagerActivity.class).putExtra("list", new ArrayList<>())).setup());
        // the ad page counts down once its picture is in
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class,
                intent(AdActivity.class).putExtra("adUrl", "https://static.sample-host.example:65402/app/ad.png")).setup();
        TextView time = ad.get().findViewById(R.id.tv_ad_time);
        // Advances time half a second per poll until the label leaves 03, which shows the
        // countdown has started before the page is left.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return !"03".equals(time.getText().toString());
        });
        leave(ad);
    }

    /** Back on a page counting down to the next one, then the page is gone: nothing opens afterwards. */
    private static void leave(ActivityController<? extends Activity> page) {
        // Presses back and then tears the page down, as the system would after back.
        page.get().onBackPressed();
        page.pause().stop().destroy();
        // Six idle seconds let any pending delayed start fire before the check; the page's class
        // name labels a failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(page.get().getClass().getSimpleName(), shadowOf(page.get()).getNextStartedActivity());
    }
}
