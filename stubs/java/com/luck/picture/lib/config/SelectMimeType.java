package com.luck.picture.lib.config;

/**
 * Stand-in for PictureSelector v3 (io.github.lucksiege:pictureselector), whose resources aapt v1 cannot link:
 * the media type asked for. This stand-in picks images only.
 */
public final class SelectMimeType {

    public static int ofImage() {
        return 1;
    }
}
