/*
 * Each downloadZip call runs download on its own thread. That thread streams the body to a file
 * and hands every progress step to report through the shared main-thread Handler. Because of this,
 * paused, pending and the listener are touched only on the main thread, provided onPause and
 * resume are called there too. While paused, report keeps only the newest step and drops the
 * earlier ones. The install step is also posted to the main thread, once the final step has been
 * queued.
 */
package com.bravavan.guarantee.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import com.bravavan.guarantee.activity.AndroidOPermissionActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载：把文件下载到手机内存根目录下的 sxdb 目录，在主线程回报进度（已下载字节数、总字节数、保存路径），
 * 两数相等即下载完成。页面暂停（onPause）期间的进度在 resume 时补报。
 * 下载的是安装包时，先经 AndroidOPermissionActivity 取得安装未知来源应用的权限，再打开安装界面。
 */
public class AppDownloadManager {

    public interface OnUpdateListener {
        void update(int progress, int total, String path);
    }

    public interface AndroidOInstallPermissionListener {
        void permissionSuccess();

        void permissionFail();
    }

    /**
     * Bound to the main Looper, so posted progress and the install step run on the UI thread. It
     * is static, so all instances share it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OnUpdateListener updateListener;
    /**
     * Set by onPause and cleared by resume; report reads it.
     */
    private boolean paused;
    // 暂停期间最近一次未报出的进度
    private int[] pending;
    /**
     * Path for the pending step, kept separately because pending holds only the two numbers.
     */
    private String pendingPath;

    public AppDownloadManager(Activity activity) {
    }

    public void setUpdateListener(OnUpdateListener listener) {
        this.updateListener = listener;
    }

    /**
     * 在后台线程下载 url 指向的文件
     */
    public void downloadZip(final Activity context, final String url) {
        // Each call starts its own thread; failures end in a toast and are not thrown to the
        // caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(context, url);
            }
        }).start();
    }

    public void resume() {
        // Cleared before reporting; otherwise report would store the step again instead of
        // delivering it.
        paused = false;
        if (pending != null) {
            int[] last = pending;
            pending = null;
            report(last[0], last[1], pendingPath);
        }
    }

    public void onPause() {
        paused = true;
    }

    private void download(final Activity context, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200 is thrown into the catch below and ends in the failure
            // toast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            // 不按内容类型改扩展名（服务器常以 application/octet-stream 发送压缩包）
            String fileName = URLUtil.guessFileName(url, connection.getHeaderField("Content-Disposition"), null);
            // Writing here depends on the app's storage access. A refused open throws and ends in
            // the same toast.
            File dir = new File(Environment.getExternalStorageDirectory(), "sxdb");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // An existing file with the same name is overwritten.
            final File file = new File(dir, fileName);
            // -1 when the server sends no length. In that case read never equals total, so every
            // chunk is posted, and only the final post has two equal numbers.
            int total = connection.getContentLength();
            int read = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    read += n;
                    // Skips the chunk where read reaches total, because the post after the loop
                    // sends that equal pair exactly once. With total 20000 and reads of 8192, 8192
                    // and 3616, the posts are 8192/20000, 16384/20000 and then 20000/20000.
                    if (read != total) {
                        post(read, total, file.getAbsolutePath());
                    }
                }
            } finally {
                // Closed in finally, so a failed read still releases the file and stream before
                // the outer catch runs.
                out.close();
                in.close();
            }
            // Reports read as both numbers, so the finished signal arrives even when the length
            // header was missing or wrong.
            post(read, read, file.getAbsolutePath());
            // Checked on the saved file name, ignoring case.
            if (file.getName().toLowerCase().endsWith(".apk")) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        install(context, file);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(context, "下载失败");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the values into a Runnable, so report sees this step even after later chunks have
     * arrived.
     */
    private void post(final int progress, final int total, final String path) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                report(progress, total, path);
            }
        });
    }

    private void report(int progress, int total, String path) {
        // Only the newest paused step survives. Steps of 100, 200 and 300 bytes during a pause
        // leave just 300 for resume.
        if (paused) {
            pending = new int[]{progress, total};
            pendingPath = path;
            return;
        }
        if (updateListener != null) {
            updateListener.update(progress, total, path);
        }
    }

    private void install(final Activity context, final File apk) {
        // Below Android O, or when the permission is already granted, the installer opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
            // The listener is handed over through a static field on the permission screen, so a
            // later install request replaces it. It captures this Activity and this file.
            AndroidOPermissionActivity.sListener = new AndroidOInstallPermissionListener() {
                @Override
                public void permissionSuccess() {
                    openInstaller(context, apk);
                }

                @Override
                public void permissionFail() {
                    Utils.showToast(context, "未允许安装未知来源应用，无法安装");
                }
            };
            context.startActivity(new Intent(context, AndroidOPermissionActivity.class));
        } else {
            openInstaller(context, apk);
        }
    }

    private void openInstaller(Activity context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start as its own task, and the read grant lets it open the
        // content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, "com.bravavan.guarantee.provider", apk)
                : Uri.fromFile(apk);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
