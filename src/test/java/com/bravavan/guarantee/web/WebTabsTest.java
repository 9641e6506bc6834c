package com.bravavan.guarantee.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.MainActivity;
import com.bravavan.guarantee.group.GroupWebFragment;
import com.bravavan.guarantee.mine.AddCompanyActivity;
import com.bravavan.guarantee.net.Const;
import com.bravavan.guarantee.project.ProjectWebFragment;
import com.bravavan.guarantee.tools.MyPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The group and project tabs of the main screen and the jobs their pages do through the bridge.
 */
public class WebTabsTest extends WebTestBase {

    private static final String USER = "13800000001";

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T tab(MainActivity main, Class<T> cls) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not shown");
    }

    @Test
    public void projectTabListsProjectsWhileSessionLastsAndLogsOutAfter() {
        String token = login(USER);
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class).putExtra("isProject", true));
        ProjectWebFragment projects = tab(main, ProjectWebFragment.class);
        String list = "https://api.host.example:65401/api/project/list?TOKEN=" + token;
        waitFor(() -> list.equals(shadowWeb(projects.view).getLastLoadedUrl()));
        assertTrue(fetch(list, null).contains("流动资金贷款担保"));
        // back from 添加企业 (request 0), the list reloads with its one token
        shadowWeb(projects.view).getWebViewClient().onPageStarted(null, list, null);
        bridge(projects::addCompany);
        shadowOf(main).receiveResult(started(AddCompanyActivity.class), Activity.RESULT_OK, null);
        idle();
        assertEquals(list, shadowWeb(projects.view).getLastLoadedUrl());

        backend.users.get(USER).token = null;
        projects.getTokenStatus();
        waitFor(main::isFinishing);
        assertEquals("", MyPreferences.getInstance(main).getToken());
        assertTrue(Const.isUpdatePwd);
        started(MainActivity.class);
    }

    @Test
    public void groupTabFaceSignCanBeRetriedAfterFailureAndDownloadsFromBridge() {
        login(USER);
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        click(main, R.id.rb_main_group);
        GroupWebFragment group = tab(main, GroupWebFragment.class);
        assertEquals("https://api.sample-host.example:65401/api/main/groupInfo", shadowWeb(group.view).getLastLoadedUrl());

        backend.users.get(USER).token = null;
        String sign = "{\"FILEID\":\"F2001\",\"IDNO\":\"110101199001010015\",\"ESIGNBY\":\"1\",\"NAME\":\"张三\","
                + "\"PHONE\":\"13800000001\",\"PROJECTID\":\"P1001\",\"SIGNTYPE\":\"0\"}";
        bridge(() -> group.goFileSignFaceAuth(sign));
        waitForToast("请先登录");
        ShadowToast.reset();
        bridge(() -> group.goFileSignFaceAuth(sign));
        waitForToast("请先登录");

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File saved = new File(Environment.getExternalStorageDirectory(), "sxdb/materials.zip");
        saved.delete();
        bridge(() -> group.goFileDownload("%2Ffiles%2FP1001%2Fmaterials.zip"));
        waitFor(() -> saved.length() == 177);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("下载完成"));
    }
}
