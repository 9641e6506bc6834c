// Stand-in for the X5 web view, written for this project: download requests from the page; the
// platform WebView calls it directly.
package com.tencent.smtt.sdk;

public interface DownloadListener extends android.webkit.DownloadListener {
    @Override
    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
}
