// Stand-in for the X5 web view, written for this project: answer to a JavaScript dialog, forwarded
// to the platform WebView's JsResult.
package com.tencent.smtt.export.external.interfaces;

public interface JsResult {
    void confirm();

    void cancel();
}
