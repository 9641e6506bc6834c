// Stand-in for the update-app library, written for this project: turns the version answer into an
// UpdateAppBean and decides what happens with it.
package com.vector.update_app;

import android.util.Log;

import org.json.JSONObject;

public class UpdateCallback {

    /**
     * Reads the library's own keys (update "Yes"/"No", new_version, apk_file_url, update_log,
     * target_size, new_md5, constraint). Also accepts the same answer wrapped in a DATA/data
     * envelope, and the backend's version shape (isUpdate 1/0, data.appVersion, data.downloadurl,
     * data.description, data.filesize, data.isforce 1/0).
     */
    protected UpdateAppBean parseJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            if (!obj.has("update") && !obj.has("isUpdate")) {
                Object inner = obj.has("DATA") ? obj.opt("DATA") : obj.opt("data");
                if (inner instanceof String) {
                    inner = new JSONObject((String) inner);
                }
                if (inner instanceof JSONObject) {
                    obj = (JSONObject) inner;
                }
            }
            UpdateAppBean bean = new UpdateAppBean();
            if (obj.has("update")) {
                bean.setUpdate(obj.optString("update"))
                        .setNewVersion(obj.optString("new_version"))
                        .setApkFileUrl(obj.optString("apk_file_url"))
                        .setUpdateLog(obj.optString("update_log"))
                        .setTargetSize(obj.optString("target_size"))
                        .setConstraint(obj.optBoolean("constraint", false));
            } else if (obj.has("isUpdate")) {
                JSONObject data = obj.optJSONObject("data");
                if (data == null) {
                    data = new JSONObject();
                }
                bean.setUpdate(obj.optInt("isUpdate", 0) == 1 ? "Yes" : "No")
                        .setNewVersion(data.optString("appVersion"))
                        .setApkFileUrl(data.optString("downloadurl"))
                        .setUpdateLog(data.optString("description"))
                        .setTargetSize(data.optString("filesize"))
                        .setConstraint(data.optInt("isforce", 0) == 1);
            } else {
                return null;
            }
            return bean;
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
