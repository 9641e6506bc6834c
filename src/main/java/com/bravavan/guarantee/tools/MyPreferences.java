/*
 * Wraps the private SharedPreferences file "guarantee" with typed getters and setters. Each setter
 * calls apply, so the new value is visible in memory at once and reaches disk in the background.
 * Missing keys read as "" for strings and false for flags.
 */
package com.bravavan.guarantee.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的用户与应用设置
 */
public class MyPreferences {

    private final SharedPreferences sp;

    private static final String TOKEN = "token";
    private static final String LOGIN_TIME = "loginTime";
    private static final String LOGIN_LOCK = "loginLock";
    private static final String FINGER_PWD = "fingerPwd";
    private static final String SHOW_RULE = "showRule";
    private static final String GUIDE = "guide";

    private MyPreferences(Context context) {
        // Uses the application context, so an instance that is kept around holds no Activity.
        sp = context.getApplicationContext().getSharedPreferences("guarantee", Context.MODE_PRIVATE);
    }

    // The platform keeps one SharedPreferences per name, so every instance reads the same values.
    public static MyPreferences getInstance(Context context) {
        return new MyPreferences(context);
    }

    public String getToken() {
        return sp.getString(TOKEN, "");
    }

    public void setToken(String token) {
        sp.edit().putString(TOKEN, token).apply();
    }

    public String getLoginTime() {
        return sp.getString(LOGIN_TIME, "");
    }

    public void setLoginTime(String time) {
        sp.edit().putString(LOGIN_TIME, time).apply();
    }

    public boolean getLoginLock() {
        return sp.getBoolean(LOGIN_LOCK, false);
    }

    public void setLoginLock(boolean lock) {
        sp.edit().putBoolean(LOGIN_LOCK, lock).apply();
    }

    /**
     * clear resets this flag to false along with the session keys.
     */
    public boolean getFingerPwd() {
        return sp.getBoolean(FINGER_PWD, false);
    }

    public boolean getShowRule() {
        return sp.getBoolean(SHOW_RULE, false);
    }

    public void setShowRule(boolean show) {
        sp.edit().putBoolean(SHOW_RULE, show).apply();
    }

    public boolean getGuide() {
        return sp.getBoolean(GUIDE, false);
    }

    public void setGuide(boolean guide) {
        sp.edit().putBoolean(GUIDE, guide).apply();
    }

    /**
     * 退出登录：清除用户与会话信息，保留隐私政策与引导页标记
     */
    public void clear() {
        // One editor and one apply, so the four removals take effect together.
        sp.edit().remove(TOKEN).remove(LOGIN_TIME).remove(LOGIN_LOCK).remove(FINGER_PWD).apply();
    }
}
