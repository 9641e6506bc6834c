// Stand-in for the real-person verification SDK, written for this project: only the members this
// app calls. No face check can be done here: a plain AlertDialog lets the person at the screen
// choose the outcome, "通过" (AUDIT_PASS, code "1") or "取消" (AUDIT_NOT, code "-1").
package com.alibaba.security.realidentity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class RPVerify {

    private static Activity topActivity;
    private static boolean watching;

    /**
     * Set-up: watches the app's activities so a check started from a non-activity context (a
     * receiver) can still show its dialog on the screen in front.
     */
    public static synchronized void init(Context context) {
        if (watching || context == null) {
            return;
        }
        watching = true;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                topActivity = activity;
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
                if (topActivity == activity) {
                    topActivity = null;
                }
            }
        });
    }

    /** The check with the SDK's own screens. */
    public static void start(Context context, String verifyToken, RPEventListener listener) {
        show(context, verifyToken, listener);
    }

    /** The check with the native (non-H5) screens. */
    public static void startByNative(Context context, String verifyToken, RPEventListener listener) {
        show(context, verifyToken, listener);
    }

    private static void show(Context context, String verifyToken, final RPEventListener listener) {
        init(context);
        Activity activity = context instanceof Activity ? (Activity) context : topActivity;
        if (activity == null || activity.isFinishing()) {
            listener.onFinish(RPResult.AUDIT_NOT, "-1", "无法显示认证界面");
            return;
        }
        final boolean[] done = new boolean[1];
        new AlertDialog.Builder(activity)
                .setTitle("实人认证")
                .setMessage("本环境无法进行人脸识别，请选择认证结果。")
                .setPositiveButton("通过", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!done[0]) {
                            done[0] = true;
                            listener.onFinish(RPResult.AUDIT_PASS, "1", RPResult.AUDIT_PASS.message);
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!done[0]) {
                            done[0] = true;
                            listener.onFinish(RPResult.AUDIT_NOT, "-1", RPResult.AUDIT_NOT.message);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!done[0]) {
                            done[0] = true;
                            listener.onFinish(RPResult.AUDIT_NOT, "-1", RPResult.AUDIT_NOT.message);
                        }
                    }
                })
                .show();
    }
}
