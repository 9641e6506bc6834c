package com.luck.picture.lib.basic;

import android.content.Intent;

/**
 * Stand-in for PictureSelector v3: only the result holder that IBridgePictureBehavior receives.
 */
public class PictureCommonFragment {

    public static class SelectorResult {
        public int mResultCode;
        public Intent mResultData;

    }
}
