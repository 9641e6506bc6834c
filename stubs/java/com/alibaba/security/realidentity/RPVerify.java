// Stand-in for the real-person verification SDK, written for this project: only the members this
// app calls. No face check can be done here: a plain AlertDialog lets the person at the screen
// choose the outcome, "通过" (AUDIT_PASS, code "1") or "取消" (AUDIT_NOT, code "-1"). For start(),
// where the real SDK reads the ID card, the person also types the name and ID number. The choice
// (with the name and ID number) is reported for the verifyToken to the verification service,
// which the backend stand-in plays on verify.example, before the app hears it.
package com.alibaba.security.realidentity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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

    /** The check with the SDK's own screens, which read the ID card: here the person types it. */
    public static void start(Context context, String verifyToken, RPEventListener listener) {
        show(context, verifyToken, true, listener);
    }

    /** The check with the native (non-H5) screens. */
    public static void startByNative(Context context, String verifyToken, RPEventListener listener) {
        show(context, verifyToken, false, listener);
    }

    private static void show(Context context, String verifyToken, boolean withCard, RPEventListener listener) {
        init(context);
        Activity activity = context instanceof Activity ? (Activity) context : topActivity;
        if (activity == null || activity.isFinishing()) {
            listener.onFinish(RPResult.AUDIT_NOT, "-1", "无法显示认证界面");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("实人认证")
                .setMessage("本环境无法进行人脸识别，请选择认证结果。");
        Choice choice = new Choice(verifyToken, listener);
        if (withCard) {
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            choice.name = field(card, android.R.id.text1, "姓名");
            choice.certNo = field(card, android.R.id.text2, "身份证号码");
            builder.setView(card);
        }
        builder.setPositiveButton("通过", choice)
                .setNegativeButton("取消", choice)
                .setOnCancelListener(choice)
                .show();
    }

    private static EditText field(LinearLayout card, int id, String hint) {
        EditText field = new EditText(card.getContext());
        field.setId(id);
        field.setHint(hint);
        card.addView(field);
        return field;
    }

    /** The person's choice on one check's screen: reported once, then told to the app on the main thread. */
    private static final class Choice implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        private final String verifyToken;
        private final RPEventListener listener;
        private EditText name;
        private EditText certNo;
        private boolean done;

        Choice(String verifyToken, RPEventListener listener) {
            this.verifyToken = verifyToken;
            this.listener = listener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish(which == DialogInterface.BUTTON_POSITIVE ? RPResult.AUDIT_PASS : RPResult.AUDIT_NOT);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            finish(RPResult.AUDIT_NOT);
        }

        private void finish(final RPResult result) {
            if (done) {
                return;
            }
            done = true;
            final String form = "VERIFYTOKEN=" + Uri.encode(verifyToken) + "&RESULT=" + result.code
                    + (name == null ? "" : "&NAME=" + Uri.encode(name.getText().toString().trim())
                    + "&CERTNO=" + Uri.encode(certNo.getText().toString().trim()));
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    report(form);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(result, String.valueOf(result.code), result.message);
                        }
                    });
                }
            }, "rpverify-report").start();
        }
    }

    /** Posts the choice to the verification service; a failure is only logged (the check then counts as one no
     *  screen handled). */
    private static void report(String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://verify.example/verify/report").openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            Log.w("RPVerify", "report failed", e);
        }
    }
}
