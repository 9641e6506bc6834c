package com.bravavan.guarantee.web;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.bravavan.guarantee.AppTest;
import com.bravavan.guarantee.activity.WebActivity;
import com.bravavan.guarantee.net.Const;
import com.bravavan.guarantee.tools.MyPreferences;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import backend.Backend;

/**
 * Helpers of the web screens' tests: sign-in, calls through the JS bridge from another thread (as a page makes
 * them), the web view's loads and the backend's pages.
 */
abstract class WebTestBase extends AppTest {

    static final String API = "https://api.sample-host.example:65401/api";

    /** Signs the user in (a fresh token in the backend and the app) and returns the token. */
    String login(String phone) {
        Backend.User user = backend.users.get(phone);
        user.token = Backend.newToken();
        MyPreferences.getInstance(RuntimeEnvironment.getApplication()).setToken(user.token);
        return user.token;
    }

    /**
     * The app's global flags outlive a test: back to their start values. So do FileProvider's roots, kept under
     * the first test's storage folder: dropped.
     */
    @After
    public void resetFlags() throws Exception {
        Const.isUpdatePwd = false;
        Const.lastIndex = 0;
        Const.wx_pay = false;
        Const.wx_pay_done = false;
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    static Intent web(String title, String url) {
        return intent(WebActivity.class).putExtra("title", title).putExtra("url", url);
    }

    /** Runs a bridge method on a thread of its own, as a page's script does. */
    static void bridge(Runnable call) {
        Thread t = new Thread(call);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        idle();
    }

    /** The platform web view behind the X5 stand-in (id webView) of an activity or fragment root. */
    static ShadowWebView shadowWeb(android.view.View root) {
        com.tencent.smtt.sdk.WebView x5 = root.findViewById(com.bravavan.guarantee.R.id.webView);
        return shadowOf((WebView) x5.getChildAt(0));
    }

    /** The next started activity's intent, waiting for it (requests answer on other threads). */
    static Intent started(Class<?> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** A page or answer of the backend: GET when form is null, else POST of the form. */
    static String fetch(String url, String form) {
        try {
            URLConnection c = new URL(url).openConnection();
            if (form != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
