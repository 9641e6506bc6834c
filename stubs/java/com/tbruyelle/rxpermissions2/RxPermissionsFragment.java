// Stand-in for the RxPermissions library, written for this project: the headless fragment that
// asks the platform for permissions and reports whether all were granted.
package com.tbruyelle.rxpermissions2;

import android.os.Bundle;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests made before onCreate are queued and replayed there; answers are matched to callbacks in
 * request order, one per result for request code 42, and an empty result counts as refused.
 */
public class RxPermissionsFragment extends Fragment {

    interface ResultCallback {
        void onResult(boolean granted);
    }

    private static final int REQUEST_CODE = 42;

    private final List<String[]> pendingPermissions = new ArrayList<>();
    private final List<ResultCallback> pendingCallbacks = new ArrayList<>();
    private final List<ResultCallback> waiting = new ArrayList<>();
    private boolean created;

    void request(String[] permissions, ResultCallback callback) {
        if (created) {
            ask(permissions, callback);
        } else {
            pendingPermissions.add(permissions);
            pendingCallbacks.add(callback);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
        while (!pendingPermissions.isEmpty()) {
            ask(pendingPermissions.remove(0), pendingCallbacks.remove(0));
        }
    }

    @SuppressWarnings("deprecation")
    private void ask(String[] permissions, ResultCallback callback) {
        waiting.add(callback);
        requestPermissions(permissions, REQUEST_CODE);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE || waiting.isEmpty()) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        waiting.remove(0).onResult(granted);
    }
}
