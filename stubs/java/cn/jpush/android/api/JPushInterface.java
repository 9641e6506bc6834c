// Stand-in for the JPush client, written for this project: only the members this app calls. There
// is no push server here: the registration id is generated once and kept in SharedPreferences,
// stop/resume is kept there too, and the results go to the app's receivers as local
// broadcasts (the legacy REGISTRATION action and the RECEIVE_MESSAGE action that
// JPushMessageReceiver dispatches).
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    /** Action of the broadcasts JPushMessageReceiver handles; EXTRA_KIND says which callback. */
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";

    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";

    /** Which JPushMessageReceiver callback a RECEIVE_MESSAGE broadcast is for. */
    public static final String EXTRA_KIND = "cn.jpush.android.standin.KIND";
    public static final String KIND_REGISTER = "register";

    private static final String PREFS = "jpush_standin";
    private static final String KEY_REG_ID = "registration_id";
    private static final String KEY_ANNOUNCED = "registration_announced";
    private static final String KEY_STOPPED = "push_stopped";

    /**
     * Registers this device: makes the registration id if there is none and, the first time,
     * tells the app's receivers about it.
     */
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        String regId = getRegistrationID(app);
        SharedPreferences sp = prefs(app);
        if (!sp.getBoolean(KEY_ANNOUNCED, false)) {
            sp.edit().putBoolean(KEY_ANNOUNCED, true).apply();
            Intent legacy = new Intent(ACTION_REGISTRATION_ID);
            legacy.putExtra(EXTRA_REGISTRATION_ID, regId);
            send(app, legacy);
            Intent register = new Intent(ACTION_RECEIVE_MESSAGE);
            register.putExtra(EXTRA_KIND, KIND_REGISTER);
            register.putExtra(EXTRA_REGISTRATION_ID, regId);
            send(app, register);
        }
    }

    /**
     * A stable id for this installation, made once and kept in SharedPreferences.
     */
    public static synchronized String getRegistrationID(Context context) {
        SharedPreferences sp = prefs(context);
        String id = sp.getString(KEY_REG_ID, null);
        if (id == null || id.length() == 0) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            sp.edit().putString(KEY_REG_ID, id).commit();
        }
        return id;
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, true).apply();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, false).apply();
    }
    private static void send(Context app, Intent intent) {
        intent.setPackage(app.getPackageName());
        intent.addCategory(app.getPackageName());
        app.sendBroadcast(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
