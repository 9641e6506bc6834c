// Stand-in for the X5 web view, written for this project: answer to a geolocation prompt,
// forwarded to the platform WebView's callback.
package com.tencent.smtt.export.external.interfaces;

public interface GeolocationPermissionsCallback {
    void invoke(String origin, boolean allow, boolean retain);
}
