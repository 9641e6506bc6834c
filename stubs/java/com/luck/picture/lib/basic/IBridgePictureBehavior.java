package com.luck.picture.lib.basic;

/**
 * Stand-in for PictureSelector v3: the hook an activity implements for in-activity (fragment) selection. The
 * stand-in only returns results through onActivityResult, so it never calls it.
 */
public interface IBridgePictureBehavior {

    void onSelectFinish(PictureCommonFragment.SelectorResult result);
}
