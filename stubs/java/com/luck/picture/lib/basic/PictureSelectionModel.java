// Stand-in for PictureSelector v3, written for this project: the options of one pick (crop ratio,
// largest result size), then forResult.
package com.luck.picture.lib.basic;

import android.app.Activity;
import android.content.Intent;

public final class PictureSelectionModel {

    private final Activity activity;
    private final Intent intent;

    PictureSelectionModel(Activity activity, boolean camera) {
        this.activity = activity;
        intent = new Intent(activity, PictureSelectorSupporterActivity.class)
                .putExtra(PictureSelectorSupporterActivity.EXTRA_CAMERA, camera);
    }

    public PictureSelectionModel withAspectRatio(int x, int y) {
        intent.putExtra(PictureSelectorSupporterActivity.EXTRA_ASPECT_X, x).putExtra(PictureSelectorSupporterActivity.EXTRA_ASPECT_Y, y);
        return this;
    }

    public PictureSelectionModel withMaxResultSize(int width, int height) {
        intent.putExtra(PictureSelectorSupporterActivity.EXTRA_MAX_WIDTH, width).putExtra(PictureSelectorSupporterActivity.EXTRA_MAX_HEIGHT, height);
        return this;
    }

    /**
     * Starts the pick; the result comes to the activity's onActivityResult with this request code.
     */
    public void forResult(int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
