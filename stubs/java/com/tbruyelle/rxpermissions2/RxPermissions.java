// Stand-in for the RxPermissions library, written for this project: only the members this app
// calls. request(...) asks the platform for the permissions through a headless fragment and emits
// whether all of them were granted; when all are already granted it emits true at once.
package com.tbruyelle.rxpermissions2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Each subscription to request checks the permissions first and, only if one is missing, passes
 * them to the single tagged RxPermissionsFragment of the activity or parent fragment, reusing one
 * already added; the emitter gets one value and completes, and a late answer to a disposed emitter
 * is dropped.
 */
public class RxPermissions {

    static final String TAG = "RxPermissionsStandIn";

    private final FragmentActivity activity;
    private final Fragment parent;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
        this.parent = null;
    }

    public RxPermissions(Fragment fragment) {
        this.activity = null;
        this.parent = fragment;
    }

    private Context context() {
        return activity != null ? activity : parent.requireContext();
    }

    private FragmentManager fragmentManager() {
        return activity != null ? activity.getSupportFragmentManager() : parent.getChildFragmentManager();
    }

    public boolean isGranted(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(context(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) {
                boolean allGranted = true;
                for (String p : permissions) {
                    if (!isGranted(p)) {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) {
                    emitter.onNext(true);
                    emitter.onComplete();
                    return;
                }
                RxPermissionsFragment fragment = findOrAddFragment();
                fragment.request(permissions, new RxPermissionsFragment.ResultCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        if (!emitter.isDisposed()) {
                            emitter.onNext(granted);
                            emitter.onComplete();
                        }
                    }
                });
            }
        });
    }

    private RxPermissionsFragment findOrAddFragment() {
        FragmentManager fm = fragmentManager();
        Fragment existing = fm.findFragmentByTag(TAG);
        if (existing instanceof RxPermissionsFragment) {
            return (RxPermissionsFragment) existing;
        }
        RxPermissionsFragment fragment = new RxPermissionsFragment();
        try {
            fm.beginTransaction().add(fragment, TAG).commitNow();
        } catch (IllegalStateException e) {
            // State already saved or a transaction running: add it later, the request waits.
            fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        return fragment;
    }
}
