// Stand-in for the update-app library, written for this project: turns the version answer into an
// UpdateAppBean and decides what happens with it.
package com.vector.update_app;

import android.util.Log;

import org.json.JSONObject;

public class UpdateCallback {

    /**
     * Reads the library's own keys: update ("Yes"/"No"), new_version, apk_file_url, update_log,
     * target_size, constraint.
     */
    protected UpdateAppBean parseJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            return new UpdateAppBean().setUpdate(obj.optString("update"))
                    .setNewVersion(obj.optString("new_version"))
                    .setApkFileUrl(obj.optString("apk_file_url"))
                    .setUpdateLog(obj.optString("update_log"))
                    .setTargetSize(obj.optString("target_size"))
                    .setConstraint(obj.optBoolean("constraint", false));
        } catch (Exception e) {
            Log.e("UpdateApp", "cannot parse version answer: " + e);
            return null;
        }
    }

    protected void hasNewApp(UpdateAppBean updateApp, UpdateAppManager updateAppManager) {
        updateAppManager.showDialog(updateApp);
    }

    protected void noNewApp(String error) {
        Log.i("UpdateApp", "no new version: " + error);
    }
}
