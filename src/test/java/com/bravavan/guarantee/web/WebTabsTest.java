/*
 * Tests WebActivity and the project and group tab fragments of MainActivity by calling their JS
 * bridge methods directly through bridge, then checking what followed: the URL the shadow web view
 * last loaded, the activity started, the toast shown, or the state held by the backend and by
 * static flags. Tests sign in with login before launching, because page URLs carry the returned
 * token. Static state is shared with the app: Const.isUpdatePwd after logout, Const.wx_pay and
 * Const.wx_pay_done between the pay entry screen and the web screen, and
 * PdfSignActivity.base64StrForCheck for the file to sign. Backend failures are forced with
 * backend.on handlers.
 */
package com.bravavan.guarantee.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BankPersonalActivity;
import com.bravavan.guarantee.activity.LoginActivity;
import com.bravavan.guarantee.activity.MainActivity;
import com.bravavan.guarantee.activity.PdfCheckActivity;
import com.bravavan.guarantee.activity.PdfSignActivity;
import com.bravavan.guarantee.activity.ResetPwdActivity;
import com.bravavan.guarantee.activity.WebActivity;
import com.bravavan.guarantee.group.GroupWebFragment;
import com.bravavan.guarantee.mine.AddCompanyActivity;
import com.bravavan.guarantee.mine.AddCompanyConfirmActivity;
import com.bravavan.guarantee.mine.CheckBankCardActivity;
import com.bravavan.guarantee.net.Const;
import com.bravavan.guarantee.project.ProjectWebFragment;
import com.bravavan.guarantee.tools.MyPreferences;
import com.bravavan.guarantee.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

import backend.Backend;

/**
 * The web page screen (WebActivity), the group and project tabs of the main screen, and the jobs their pages do
 * through the JS bridge "wv".
 */
public class WebTabsTest extends WebTestBase {

    private static final String USER = "13800000001";
    /**
     * Ends with TOKEN= so a test appends its token, or appends nothing to load the page signed
     * out.
     */
    private static final String PROJECT = API + "/project/myProductDetail?TOKEN=";

    /**
     * File data for goPreviewFile; its fileid and projectid come back as the fid and pid extras of
     * the signing screen.
     */
    private static final String PREVIEW = "{\"signStatus\":0,\"fileEsignPath\":\"/files/agreement-signed.pdf\","
            + "\"filePath\":\"/files/agreement.pdf\",\"fileid\":\"F2001\",\"idCard\":\"110101199001010015\","
            + "\"entpNo\":\"91110105MA01ABCD1X\",\"signRole\":\"0\",\"phone\":\"13800000001\",\"eSignBy\":\"1\","
            + "\"projectid\":\"P1001\"}";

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
        // back from 添加企业 (request 0), the list reloads with its one token
        shadowWeb(projects.view).getWebViewClient().onPageStarted(null, list, null);
        bridge(projects::addCompany);
        // Answering the add-company start with RESULT_OK makes the tab reload its page, and the
        // URL stays equal to list rather than gaining a second token.
        shadowOf(main).receiveResult(started(AddCompanyActivity.class), Activity.RESULT_OK, null);
        idle();
        assertEquals(list, shadowWeb(projects.view).getLastLoadedUrl());

        // With the backend token cleared the status check fails and logs out: the main screen
        // finishes, the stored token is emptied, Const.isUpdatePwd is set and a new MainActivity
        // starts.
        backend.users.get(USER).token = null;
        projects.getTokenStatus();
        waitFor(main::isFinishing);
        assertEquals("", MyPreferences.getInstance(main).getToken());
        assertTrue(Const.isUpdatePwd);
        started(MainActivity.class);
    }

    @Test
    public void groupTabFaceSignCanBeRetriedAfterFailure() {
        login(USER);
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        click(main, R.id.rb_main_group);
        GroupWebFragment group = tab(main, GroupWebFragment.class);
        // The group tab loads its page with no token in the URL.
        assertEquals("https://api.sample-host.example:65401/api/main/groupInfo", shadowWeb(group.view).getLastLoadedUrl());

        backend.users.get(USER).token = null;
        String sign = "{\"FILEID\":\"F2001\",\"IDNO\":\"110101199001010015\",\"ESIGNBY\":\"1\",\"NAME\":\"张三\","
                + "\"PHONE\":\"13800000001\",\"PROJECTID\":\"P1001\",\"SIGNTYPE\":\"0\"}";
        // Both attempts are refused while the backend token is cleared; ShadowToast.reset between
        // them makes the second wait need a toast of its own, so the first refusal did not block
        // the retry.
        bridge(() -> group.goFileSignFaceAuth(sign));
        waitForToast("请先登录");
        ShadowToast.reset();
        bridge(() -> group.goFileSignFaceAuth(sign));
        waitForToast("请先登录");

        // a real-name check that failed to start leaves signing free
        login(USER);
        // The handler makes the server answer this endpoint with a failure whose message the page
        // shows as a toast.
        backend.on("/user/launchPersonAuth", req -> {
            throw new Backend.Fail("实人认证服务暂不可用");
        });
        bridge(group::goRealNameAuth);
        waitForToast("实人认证服务暂不可用");
        bridge(() -> group.goFileSignFaceAuth(sign));
        // The negative button of the dialog check() returns cancels the check, which the page
        // reports by toast.
        check().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForToast("未认证或实人认证已取消");
    }

    /** The tab pages keep to the backend's pages, without mixed content; other links go to the system. */
    @Test
    public void tabPagesFollowOnlyTheirOwnLinks() {
        String token = login(USER);
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class).putExtra("isProject", true));
        ProjectWebFragment projects = tab(main, ProjectWebFragment.class);
        assertFollows(main, projects.view, "https://api.host.example:65401/api/project/myProductDetail?TOKEN=" + token);
        click(main, R.id.rb_main_group);
        assertFollows(main, tab(main, GroupWebFragment.class).view, "https://api.sample-host.example:65401/api/project/list?TOKEN=" + token);
    }

    /** The page under root follows own, hands an outside link to the system and loads no file page. */
    private static void assertFollows(Activity screen, android.view.View root, String own) {
        // The web view is the first child of the webView container.
        WebView web = (WebView) ((android.view.ViewGroup) root.findViewById(R.id.webView)).getChildAt(0);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // getNextStartedActivity removes each intent it returns, so this drains earlier starts and
        // leaves the queue empty for the checks below.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // earlier starts of the screen are not what this checks
        }
        // false means the web view loads the URL itself; true means the client handled it.
        assertFalse(client.shouldOverrideUrlLoading(web, own));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.com/"));
        Intent outside = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.com/", outside.getDataString());
        // A file URL is swallowed: reported as handled, yet no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///sdcard/sxdb/page.html"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** A refused file input is answered; a photo the camera app saves (answering without data) is what the page gets. */
    @Test
    public void projectPageFileInputIsAnsweredWhenRefusedAndGetsTheTakenPhoto() {
        login(USER);
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class).putExtra("isProject", true));
        WebChromeClient chrome = shadowWeb(tab(main, ProjectWebFragment.class).view).getWebChromeClient();
        Uri[][] got = new Uri[2][];
        // The callback turns null into an empty array, so a set got[0] proves the refused request
        // was answered rather than left pending.
        chrome.onShowFileChooser(null, v -> got[0] = v == null ? new Uri[0] : v, null);
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        int[] refused = new int[ask.requestedPermissions.length];
        java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // Reports every requested permission as denied.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, refused);
        waitForToast("未授权无法使用，可返回上一级后重试");
        assertEquals(0, got[0].length);

        grantStorage();
        // as on a device, the public folders lie in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registering an activity for ACTION_IMAGE_CAPTURE lets the capture intent resolve, so the
        // chooser carries a camera intent as its first initial intent.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        chrome.onShowFileChooser(null, v -> got[1] = v, null);
        Intent chooser;
        // Skips other starts for result until the chooser; if none comes, the queue yields null
        // and the loop fails with a NullPointerException.
        do {
            chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        Intent take = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("content", ((Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        // The page receives a file: URI to a .jpg, while the camera was handed a content URI to
        // write to.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertTrue(got[1][0].toString().startsWith("file:") && got[1][0].toString().endsWith(".jpg"));
    }

    private static WebActivity open(String url) {
        // Opens the page with an empty title.
        return launch(WebActivity.class, web("", url));
    }

    private static void grantStorage() {
        // Grants on the application, so the camera and storage checks of any screen pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void pageShowsTitleAndGoesBackThroughItsHistoryThenToMain() {
        String detail = API + "/product/productDetail?PROCODE=P001&TOKEN=";
        WebActivity page = launch(WebActivity.class, web("产品详情", detail));
        ShadowWebView view = shadowWeb(page.getWindow().getDecorView());
        assertEquals(detail, view.getLastLoadedUrl());
        assertTrue(texts(page.findViewById(R.id.layout_view_title)).contains("产品详情"));
        int blue = page.getResources().getColor(R.color.theme_blue);
        assertEquals(blue, ((ColorDrawable) page.findViewById(R.id.layout_view_title).getBackground()).getColor());

        // With two history entries, the first back steps back once in the page; the second does
        // not step back again but finishes the screen and starts MainActivity.
        view.pushEntryToHistory(API + "/product/list?TOKEN=");
        view.pushEntryToHistory(detail);
        page.back(null);
        assertEquals(1, view.getGoBackInvocations());
        page.back(null);
        assertTrue(page.isFinishing());
        started(MainActivity.class);
    }

    @Test
    public void loginFromPageReloadsItWithTokenAndLogoutEndsSession() {
        WebActivity page = open(PROJECT);
        ShadowWebView view = shadowWeb(page.getWindow().getDecorView());
        view.performSuccessfulPageLoadClientCallbacks();
        // Loading PROJECT without a token first gives the page a signed-out URL that login later
        // completes.
        page.runOnUiThread(() -> ((com.tencent.smtt.sdk.WebView) page.findViewById(R.id.webView)).loadUrl(PROJECT));
        idle();

        bridge(page::goLogin);
        assertEquals(0, shadowOf(page).getNextStartedActivityForResult().requestCode);
        // The token is created after goLogin, so the reloaded URL shows the page appended the
        // current token.
        String token = login(USER);
        shadowOf(page).receiveResult(new Intent(page, LoginActivity.class), Activity.RESULT_OK, null);
        idle();
        assertEquals(PROJECT + token, view.getLastLoadedUrl());

        bridge(page::loginOut);
        assertEquals("", MyPreferences.getInstance(page).getToken());
        assertTrue(Const.isUpdatePwd && page.isFinishing());
        started(MainActivity.class);
    }

    @Test
    public void realNameCheckLeadsToBankCardAndCanBeRetriedAfterFailure() {
        String token = login("13800000002");
        WebActivity page = open(API + "/main/userInfo?TOKEN=" + token);
        backend.users.get("13800000002").token = null;
        bridge(page::goRealNameAuth);
        waitForToast("请先登录");
        ShadowToast.reset();
        bridge(page::goRealNameAuth);
        waitForToast("请先登录");

        login("13800000002");
        bridge(page::goRealNameAuth);
        // The dialog's text1 and text2 fields take the name and ID number; confirming stores the
        // ID on the backend and starts the bank card screen with a non-empty realCode.
        AlertDialog dialog = check();
        ((TextView) dialog.findViewById(android.R.id.text1)).setText("赵六");
        ((TextView) dialog.findViewById(android.R.id.text2)).setText("110101199505050056");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(started(BankPersonalActivity.class).getStringExtra("realCode").length() > 0);
        assertEquals("110101199505050056", backend.users.get("13800000002").certNo);

        // a cancelled check (the second since the reset) is refused by the server too: no password is set with it
        bridge(page::goRealNameAuth);
        check().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForToast("未认证或实人认证已取消");
        ResetPwdActivity pwd = launch(ResetPwdActivity.class, intent(ResetPwdActivity.class)
                .putExtra("realCode", "5002").putExtra("isRegister", true));
        type(pwd, R.id.et_reset_pwd_input, "zhao1234");
        type(pwd, R.id.et_reset_pwd_again, "zhao1234");
        click(pwd, R.id.btn_reset_pwd_submit);
        waitForToast("请先完成实人认证");
    }

    @Test
    public void faceCheckFinishesTheCertificateApplicationAndCertificateShows() {
        String token = login("13800000003");
        String certApply = API + "/main/certApply?companyid=102&TOKEN=" + token;
        WebActivity page = open(certApply);
        String apply = "{\"NAME\":\"上海示例商贸有限公司\",\"CODE\":\"91310104MA1FR2XY3K\",\"IDNO\":\"91310104MA1FR2XY3K\","
                + "\"LEGALNAME\":\"王五\",\"OPERATERNAME\":\"李四\",\"OPERATERPHONE\":\"13800000003\",\"SERIANO\":\"SA102-3\"}";
        bridge(() -> page.goFaceAuth(apply));
        passCheck();
        ShadowWebView view = shadowWeb(page.getWindow().getDecorView());
        waitFor(() -> view.getLastLoadedUrl().contains("/main/applyFinish"));
        page.setChaShow(v -> page.finish());
        // backToMyCompany returns to the certificate application URL the page started from and
        // hides the title's cha view.
        bridge(page::backToMyCompany);
        assertEquals(certApply, view.getLastLoadedUrl());
        assertEquals(android.view.View.GONE, page.findViewById(R.id.tv_view_title_cha).getVisibility());

        grantStorage();
        // "%PDF-1.4 cert" is 13 bytes, which the check screen reports as "PDF, 13 bytes" once the
        // Base64 is decoded.
        bridge(() -> page.goCertSecurity(Base64.encodeToString("%PDF-1.4 cert".getBytes(), Base64.DEFAULT)));
        PdfCheckActivity cert = launch(PdfCheckActivity.class, started(PdfCheckActivity.class));
        assertEquals("PDF, 13 bytes", cert.findViewById(R.id.pdf_check).getContentDescription());
    }

    @Test
    public void faceChecksCanBeStartedAgainAfterTheirStartFailed() {
        String token = login(USER);
        WebActivity page = open(PROJECT + token);
        // Only the bio check start is made to fail; goFaceAuth and goFileSignFaceAuth both report
        // it, and goRealNameAuth still opens its dialog afterwards, so one failed start locks none
        // of the checks.
        backend.on("/user/launchPersonBioAuth", req -> {
            throw new Backend.Fail("实人认证服务暂不可用");
        });
        bridge(() -> page.goFaceAuth("{}"));
        waitForToast("实人认证服务暂不可用");
        ShadowToast.reset();
        bridge(() -> page.goFileSignFaceAuth("{\"FILEID\":\"F2001\",\"IDNO\":\"110101199001010015\",\"ESIGNBY\":\"1\","
                + "\"NAME\":\"张三\",\"PHONE\":\"13800000001\",\"PROJECTID\":\"P1001\",\"SIGNTYPE\":\"0\"}"));
        waitForToast("实人认证服务暂不可用");
        bridge(page::goRealNameAuth);
        check().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForToast("未认证或实人认证已取消");
    }

    @Test
    public void pageFollowsOnlyItsOwnLinks() {
        String token = login(USER);
        WebActivity page = open(API + "/main/myCompanys?TOKEN=" + token);
        assertFollows(page, page.getWindow().getDecorView(), API + "/main/certApply?companyid=101&TOKEN=" + token);
    }

    @Test
    public void companyBankCheckStartsACheckOrAnswersTheOpenOne() {
        String token = login(USER);
        WebActivity page = open(API + "/main/myCompanys?TOKEN=" + token);
        // With no open bank check for company 101, the page starts the bank card form for it.
        bridge(() -> page.goBankAuth("101"));
        assertEquals("101", started(CheckBankCardActivity.class).getStringExtra("id"));

        // Starts an account check for company 101 directly on the backend; the next call finds it
        // open and goes to the amount confirmation screen with the account and id.
        fetch(API + "/user/launchEntpBankAccountAuth", "TOKEN=" + token
                + "&ID=101&BANKACCOUNT=110060149018800012345&BANKCODE=0102&OPENBANK=中国工商银行");
        bridge(() -> page.goBankAuth("101"));
        Intent confirm = started(AddCompanyConfirmActivity.class);
        assertEquals("110060149018800012345", confirm.getStringExtra("account"));
        assertEquals("101", confirm.getStringExtra("id"));
    }

    @Test
    public void previewOpensFileForSigningAndFaceSignSignsIt() {
        login(USER);
        WebActivity page = open(PROJECT);
        grantStorage();
        // The file to sign is passed through the static PdfSignActivity.base64StrForCheck, not the
        // intent; decoded, it starts with %PDF.
        bridge(() -> page.goPreviewFile(PREVIEW));
        Intent sign = started(PdfSignActivity.class);
        assertEquals("F2001", sign.getStringExtra("fid"));
        assertEquals("P1001", sign.getStringExtra("pid"));
        assertTrue(new String(Base64.decode(PdfSignActivity.base64StrForCheck, Base64.DEFAULT)).startsWith("%PDF"));

        bridge(() -> page.goFileSignFaceAuth("{\"FILEID\":\"F2001\",\"IDNO\":\"110101199001010015\",\"ESIGNBY\":\"1\","
                + "\"NAME\":\"张三\",\"PHONE\":\"13800000001\",\"PROJECTID\":\"P1001\",\"SIGNTYPE\":\"0\"}"));
        passCheck();
        ShadowWebView view = shadowWeb(page.getWindow().getDecorView());
        waitFor(() -> view.getLastLoadedUrl().contains("/project/goProjectFilePage") && view.getLastLoadedUrl().endsWith("ISIGNED=1"));
    }

    @Test
    public void downloadSavesFileAndOffersToShareIt() {
        login(USER);
        WebActivity page = open(PROJECT);
        grantStorage();
        File saved = new File(Environment.getExternalStorageDirectory(), "sxdb/materials.zip");
        // Deleting first makes the length wait see this download, not a file left from an earlier
        // run.
        saved.delete();
        // The argument is the URL-encoded path /files/P1001/materials.zip; the file is saved under
        // sxdb in external storage.
        bridge(() -> page.goFileDownload("%2Ffiles%2FP1001%2Fmaterials.zip"));
        waitFor(() -> saved.length() == 177);
        // Advances the main looper by one second before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(texts(done.getWindow().getDecorView()).contains("下载完成"));

        done.findViewById(R.id.btn_apply_submit).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        // The share button starts a chooser wrapping an ACTION_SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void alipayAnswersUnpaid() {
        String token = login(USER);
        WebActivity page = open(PROJECT + token + "&PROJECTID=P1001");
        // With payType 0 the backend answers unpaid and the page shows the failure toast.
        bridge(() -> page.goPay("{\"projectId\":\"P1001\",\"payType\":\"0\"}"));
        waitForToast("支付宝支付失败");
    }

    @Test
    public void wechatPayResultComesBackThroughPayEntry() {
        login(USER);
        ActivityController<WebActivity> screen = Robolectric.buildActivity(WebActivity.class, web("", PROJECT)).setup();
        WebActivity page = screen.get();
        bridge(() -> page.goPay("{\"projectId\":\"P1001\",\"payType\":\"1\"}"));
        // Pausing and stopping puts the page in the background, as while the pay app is in front.
        screen.pause().stop();

        // WeChat answers the app's pay entry screen with a successful PayResp.
        PayResp resp = new PayResp();
        resp.errCode = 0;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = page.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = bundle;
        args.content = "weixin://pay";
        // MMessageActV2.send starts the activity named by targetPkgName and targetClassName with
        // the bundle; that start is then taken from the started intents and launched.
        MMessageActV2.send(page, args);
        WXPayEntryActivity entry = launch(WXPayEntryActivity.class, started(WXPayEntryActivity.class));
        // The entry screen finishes at once and leaves both static flags set for the web screen.
        assertTrue(entry.isFinishing() && Const.wx_pay && Const.wx_pay_done);

        // On restart and resume the web screen reads the flags, shows the success toast, reloads
        // its URL and clears both flags.
        screen.restart().resume();
        waitForToast("微信支付成功");
        assertTrue(shadowWeb(page.getWindow().getDecorView()).getLastLoadedUrl().endsWith("&PROJECTID=P1001"));
        assertTrue(!Const.wx_pay && !Const.wx_pay_done);
    }
}
