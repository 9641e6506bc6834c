// Stand-in for the X5 web view, written for this project: an SSL error, read from the platform one.
package com.tencent.smtt.export.external.interfaces;

import android.net.http.SslCertificate;

public interface SslError {
    int getPrimaryError();

    boolean hasError(int error);

    String getUrl();

    SslCertificate getCertificate();
}
