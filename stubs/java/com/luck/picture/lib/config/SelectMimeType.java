// Stand-in for PictureSelector v3, written for this project: the media type asked for. This
// stand-in picks images only.
package com.luck.picture.lib.config;

public final class SelectMimeType {

    public static int ofImage() {
        return 1;
    }
}
