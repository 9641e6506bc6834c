// Stand-in for PictureSelector v3, written for this project: only the result holder that
// IBridgePictureBehavior receives.
package com.luck.picture.lib.basic;

import android.content.Intent;

public class PictureCommonFragment {

    public static class SelectorResult {
        public int mResultCode;
        public Intent mResultData;

    }
}
