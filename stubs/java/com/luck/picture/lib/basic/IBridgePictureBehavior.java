// Stand-in for PictureSelector v3, written for this project: the hook an activity implements for
// in-activity (fragment) selection. The stand-in only returns results through onActivityResult, so
// it never calls it.
package com.luck.picture.lib.basic;

public interface IBridgePictureBehavior {

    void onSelectFinish(PictureCommonFragment.SelectorResult result);
}
