/*
 * Exercises the main screen's tab bar and the update and install-permission flows around it with
 * Robolectric. Tab clicks that need a user start the login or gesture screen, and the tests feed
 * results back by hand with receiveResult. The update test lowers the installed version name so
 * the backend's newer version is offered, downloaded and handed to the installer. The recreate
 * test checks that restored fragments do not leave two tabs visible.
 */
package com.bravavan.guarantee.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.AndroidOPermissionActivity;
import com.bravavan.guarantee.activity.GestureLoginActivity;
import com.bravavan.guarantee.activity.LoginActivity;
import com.bravavan.guarantee.activity.MainActivity;
import com.bravavan.guarantee.mine.LicensePersonalActivity;
import com.bravavan.guarantee.mine.MineFragment;
import com.bravavan.guarantee.tools.AppDownloadManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The main screen's tabs: project and mine need a signed-in, unlocked user.
 */
public class MainTabsTest extends AreaTest {

    /**
     * Returns the visible MineFragment, or null while the tab has not attached yet, which lets
     * waitFor poll it.
     */
    private static MineFragment mine(MainActivity m) {
        for (Fragment f : m.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment && f.isVisible()) {
                return (MineFragment) f;
            }
        }
        return null;
    }

    @Test
    public void mineTabAsksForLoginThenShowsTheUser() {
        MainActivity m = launch(MainActivity.class, intent(MainActivity.class));
        click(m, R.id.rb_main_mine);
        Intent login = started(m);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // The user signs in before the login result is delivered, so the token is already stored
        // when the screen reacts to RESULT_OK.
        signIn(VERIFIED);
        shadowOf(m).receiveResult(login, Activity.RESULT_OK, null);
        // The mine page shows the phone masked, with its middle four digits starred.
        waitFor(() -> mine(m) != null && texts(mine(m).getView()).contains("138****0001"));

        // the e-seal entry, for a user with a bank card and no application yet, opens the application page
        mine(m).getView().findViewById(R.id.layout_mine_auth).performClick();
        Intent seal = started(m);
        assertEquals(LicensePersonalActivity.class.getName(), seal.getComponent().getClassName());
        assertEquals("张三", seal.getStringExtra("name"));
        assertEquals("13800000001", seal.getStringExtra("phone"));
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        // FileProvider keeps the storage paths of the first test that used it; this test has its own
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // Installed version 0.9.0 is below the 1.0.0 the backend offers, which makes the screen
        // show the upgrade dialog on launch.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "0.9.0";
        MainActivity m = launch(MainActivity.class, intent(MainActivity.class));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The decor view's texts come in order: the message with its size and notes, then the
        // decline and upgrade buttons.
        assertEquals("是否升级到1.0.0版本？\n新版本大小：38B\n\n1. 新增手势解锁\n2. 修复已知问题\n暂不升级\n升级\n",
                texts(offer.getWindow().getDecorView()));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = started(m);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent's content URI must serve the whole download, 38 bytes, matching the
        // size the dialog announced.
        assertEquals(38, m.getContentResolver().openInputStream(install.getData()).readAllBytes().length);
    }

    @Test
    public void installsAllowedInSettingsCountOnComingBack() {
        // A one-element array lets the anonymous listener record the call.
        boolean[] allowed = {false};
        AndroidOPermissionActivity.sListener = new AppDownloadManager.AndroidOInstallPermissionListener() {
            @Override
            public void permissionSuccess() {
                allowed[0] = true;
            }

            @Override
            public void permissionFail() {
            }
        };
        AndroidOPermissionActivity p = launch(AndroidOPermissionActivity.class, intent(AndroidOPermissionActivity.class));
        // the permission request is refused, and the dialog sends the user to the settings page
        shadowOf(p).getNextStartedActivityForResult();
        p.onRequestPermissionsResult(AndroidOPermissionActivity.INSTALL_PACKAGES_REQUESTCODE,
                new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(p).getNextStartedActivityForResult().intent;
        // the user allows installs there and comes back with back, which gives no result
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        // Settings answers RESULT_CANCELED, so success has to come from the package manager's flag
        // set above, not from the result code.
        shadowOf(p).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(allowed[0]);
    }

    @Test
    public void lockedTabsOpenTheGestureScreen() {
        signIn(VERIFIED);
        // With the login lock on, a tab that needs the user opens the gesture screen instead of
        // its page.
        prefs().setLoginLock(true);
        MainActivity m = launch(MainActivity.class, intent(MainActivity.class));
        click(m, R.id.rb_main_project);
        assertEquals(GestureLoginActivity.class.getName(), started(m).getComponent().getClassName());
    }

    @Test
    public void recreatedScreenShowsOneTab() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent(MainActivity.class)).setup();
        click(c.get(), R.id.rb_main_product);
        // Recreating restores the fragment manager's fragments, and exactly one of them may be
        // visible afterwards.
        c.recreate();
        idle();
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().stream().filter(Fragment::isVisible).count());
        // the tabs still switch
        click(c.get(), R.id.rb_main_group);
        click(c.get(), R.id.rb_main_home);
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().stream().filter(Fragment::isVisible).count());
    }
}
