/*
 * Opens screens from push-notification taps and deep links and checks the intents they start. tap
 * builds a notification whose extras carry a linkTo value and hands it straight to the receiver.
 * The receiver starts activities on the application context, so opened reads them from the
 * application's shadow. The two unverified cases differ only in whether an activity is in front
 * when the tap arrives.
 */
package com.bravavan.guarantee.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import cn.jpush.android.api.NotificationMessage;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.MainActivity;
import com.bravavan.guarantee.activity.MiddleActivity;
import com.bravavan.guarantee.activity.UriSchemeProcessActivity;
import com.bravavan.guarantee.activity.WebActivity;
import com.bravavan.guarantee.mine.LicensePersonalActivity;
import com.bravavan.guarantee.mine.SafeActivity;
import com.bravavan.guarantee.push.PushMessageReceiver;
import com.bravavan.guarantee.view.ConfirmDialog;

import org.junit.Test;

/**
 * A tapped push notification, or a deep link, opens the screen its link names.
 */
public class PushTest extends AreaTest {

    private static void tap(String linkTo) {
        NotificationMessage message = new NotificationMessage();
        // The extras are a JSON object with a single linkTo field.
        message.notificationExtras = "{\"linkTo\":\"" + linkTo + "\"}";
        new PushMessageReceiver().onNotifyMessageOpened(app(), message);
    }

    private static Intent opened() {
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void applyLinkOpensTheApplicationPage() {
        signIn(VERIFIED);
        tap("A@apply@P001");
        Intent web = opened();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The product code from the link becomes the PROCODE parameter of the page URL, followed
        // by the token.
        assertTrue(web.getStringExtra("url").contains("/product/goApply?PROCODE=P001&TOKEN="));

        // the certificate page is handed no details: it asks the server for them
        tap("A@page@certificate");
        LicensePersonalActivity page = launch(LicensePersonalActivity.class, opened());
        // getText returns a CharSequence, hence contentEquals; the masked phone appears once the
        // server's details load.
        waitFor(() -> "138****0001".contentEquals(((TextView) page.findViewById(R.id.tv_license_personal_phone)).getText()));
    }

    @Test
    public void unverifiedUserIsAskedOnTheScreenInFront() {
        signIn(UNVERIFIED);
        SafeActivity front = launch(SafeActivity.class, intent(SafeActivity.class));
        tap("A@apply@P001");
        ConfirmDialog ask = dialog(ConfirmDialog.class);
        // The dialog wraps its context, so its base context is what must be the screen in front.
        assertEquals(front, ((ContextWrapper) ask.getContext()).getBaseContext());
    }

    @Test
    public void unverifiedUserWithNoScreenOpenGetsTheMinePage() {
        signIn(UNVERIFIED);
        tap("A@apply@P001");
        Intent main = opened();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("isMine", false));
    }

    @Test
    public void deepLinkOpensTheProductItNames() {
        App.getInstance().initAllSDK(app());
        launch(UriSchemeProcessActivity.class, intent(UriSchemeProcessActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("guarantee://open?PAGE=productDetail&CODE=P002")));
        Intent middle = opened();
        // Other activities may be started first, so this skips them until it reaches
        // MiddleActivity's intent.
        while (!MiddleActivity.class.getName().equals(middle.getComponent().getClassName())) {
            middle = opened();
        }
        Intent web = started(launch(MiddleActivity.class, middle));
        // MiddleActivity turns the link's PAGE and CODE into a titled web page for that product.
        assertEquals("产品详情", web.getStringExtra("title"));
        assertTrue(web.getStringExtra("url").contains("/product/productDetail?PROCODE=P002&TOKEN="));
    }
}
