// Stand-in for the LinkedME deep-link SDK, written for this project: only the members this app
// calls. It watches the app's activities; when one is opened with a link (an intent with a data
// URI, action VIEW), it keeps the link's query parameters, and as soon as an
// activity is resumed while "immediate" is on, it starts the handling activity named with
// setHandleActivity, passing them as LinkProperties in the extra "lmLinkProperties".
package com.microquation.linkedme.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.microquation.linkedme.android.util.LinkProperties;

/**
 * Keeps one shared instance holding at most one waiting link. capture, run when an activity is
 * created or resumed, reads an unmarked VIEW intent into pending and marks that intent handled so
 * a later resume skips it. deliver, run on each resume, hands pending to the handling activity and
 * clears it, or keeps it while immediate is off. Links opened in the handling activity itself are
 * ignored, and isLMNewUser stays true only until a link has been recorded in the preferences.
 */
public class LinkedME {

    public static final String LM_LINKPROPERTIES = "lmLinkProperties";

    private static final String TAG = "LinkedME";
    private static final String PREFS = "linkedme_standin";
    private static LinkedME instance;

    private Application application;
    private boolean immediate = true;
    private String handleActivity;
    private LinkProperties pending;

    private LinkedME() {
    }

    /**
     * The shared instance; registers the activity watcher the first time a context of an application is given.
     */
    public static synchronized LinkedME getInstance(Context context) {
        LinkedME me = getInstance();
        if (context != null && me.application != context.getApplicationContext()) {
            me.attach((Application) context.getApplicationContext());
        }
        return me;
    }

    public static synchronized LinkedME getInstance() {
        if (instance == null) {
            instance = new LinkedME();
        }
        return instance;
    }

    public LinkedME setImmediate(boolean immediate) {
        this.immediate = immediate;
        return this;
    }

    public LinkedME setHandleActivity(String activityClassName) {
        this.handleActivity = activityClassName;
        return this;
    }

    private void attach(Application app) {
        application = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                capture(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                capture(activity);
                deliver(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void capture(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null
                || intent.getBooleanExtra(TAG + ".handled", false)) {
            return;
        }
        if (activity.getClass().getName().equals(handleActivity)) {
            return;
        }
        intent.putExtra(TAG + ".handled", true);
        Uri uri = intent.getData();
        LinkProperties props = new LinkProperties();
        props.setLMLink(uri.toString());
        if (uri.isHierarchical()) {
            for (String key : uri.getQueryParameterNames()) {
                String value = uri.getQueryParameter(key);
                if ("channel".equals(key)) {
                    props.setChannel(value);
                }
                props.addControlParameter(key, value);
            }
        }
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        props.setLMNewUser(!sp.getBoolean("link_seen", false));
        sp.edit().putBoolean("link_seen", true).apply();
        pending = props;
    }

    private void deliver(Activity from) {
        if (pending == null || !immediate) {
            return;
        }
        if (TextUtils.isEmpty(handleActivity)) {
            Log.w(TAG, "no handle activity set; link kept: " + pending);
            return;
        }
        LinkProperties props = pending;
        pending = null;
        try {
            Intent intent = new Intent();
            intent.setClassName(from.getPackageName(), handleActivity);
            intent.putExtra(LM_LINKPROPERTIES, props);
            from.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "cannot open " + handleActivity + ": " + e);
        }
    }
}
