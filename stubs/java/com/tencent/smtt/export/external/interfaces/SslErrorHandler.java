// Stand-in for the X5 web view, written for this project: answer to an SSL error, forwarded to the
// platform WebView's handler.
package com.tencent.smtt.export.external.interfaces;

public interface SslErrorHandler {
    void proceed();

    void cancel();
}
