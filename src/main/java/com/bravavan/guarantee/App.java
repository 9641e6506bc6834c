/*
 * Keeps a process-wide App singleton and a list of open activities, and starts the third-party
 * SDKs. onCreate publishes the instance, sets up the swipe-back helper, and registers lifecycle
 * callbacks that drop each destroyed activity from activityList. It then calls initAllSDK only
 * when the stored getShowRule flag is true. Activities join the list through addActivity, and exit
 * finishes every listed one and then empties the list.
 */
package com.bravavan.guarantee;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import cn.bingoogolapple.swipebacklayout.BGASwipeBackHelper;
import cn.jpush.android.api.JPushInterface;

import com.alibaba.security.realidentity.RPVerify;
import com.bravavan.guarantee.tools.MyPreferences;
import com.microquation.linkedme.android.LinkedME;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口：保存打开的页面，初始化各 SDK
 */
public class App extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null before Application.onCreate has run.
     */
    private static App instance;

    // Live activities only: an activity leaves the list when it is destroyed.
    public List<Activity> activityList = new ArrayList<>();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        BGASwipeBackHelper.init(this, null);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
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
                // Removing an activity that is not in the list does nothing, so activities never
                // passed to addActivity are handled too.
                activityList.remove(activity);
            }
        });
        // 已同意隐私政策后，每次启动都初始化 SDK
        if (MyPreferences.getInstance(this).getShowRule()) {
            // When the flag is false no SDK starts here; initAllSDK stays public and can be called
            // later.
            initAllSDK(this);
        }
    }

    public void addActivity(Activity activity) {
        // Keeps each activity in the list at most once, however many times addActivity is called
        // for it.
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    /**
     * 关闭所有已打开的页面（不结束进程）
     */
    public void exit() {
        // Loops over a copy, so a removal from activityList during the loop cannot throw
        // ConcurrentModificationException.
        for (Activity activity : new ArrayList<>(activityList)) {
            activity.finish();
        }
        // Once the list is cleared, the later onActivityDestroyed callbacks for these activities
        // find nothing to remove.
        activityList.clear();
    }

    public void initAllSDK(Context context) {
        JPushInterface.init(context);
        RPVerify.init(context);
        LinkedME.getInstance(context).setHandleActivity("com.bravavan.guarantee.activity.MiddleActivity");
    }
}
