/*
 * Handles broadcasts from the JPush SDK and branches on the intent's action string, after logging
 * every extra through printBundle. A registration broadcast passes the new registration ID to
 * bindDevice, which posts it to the server's bind-device endpoint together with the stored login
 * token and the device name. Broadcasts for received or opened notifications only log their EXTRA
 * JSON string, and connection broadcasts log the new state. Any exception raised while handling a
 * broadcast is caught and printed, so it does not escape onReceive.
 */
package com.bravavan.guarantee.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.helper.Logger;

import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.tools.EquipmentUtil;
import com.bravavan.guarantee.tools.MyPreferences;
import com.bravavan.guarantee.tools.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "JIGUANG-Example";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // If the intent carries no extras, bundle is null and printBundle throws on keySet();
            // the catch at the end of the method absorbs this, so nothing is handled for that
            // intent.
            Bundle bundle = intent.getExtras();
            Logger.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                Logger.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
                //send the Registration Id to your server...
                bindDevice(context, regId);

            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                Logger.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                processCustomMessage(context, bundle);

            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Logger.d(TAG, "[MyReceiver] 接收到推送下来的通知");
                // Bundle.getInt returns 0 when the key is absent, so a missing ID is logged as 0.
                int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                Logger.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
                String extras = bundle.getString("cn.jpush.android.EXTRA");
                Logger.d(TAG, "[MyReceiver] 接收到推送下来的通知" + extras);
                Utils.loge("==============" + extras);

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                Logger.d(TAG, "[MyReceiver] 用户点击打开了通知");
                String extras = bundle.getString("cn.jpush.android.EXTRA");
                Utils.loge("==============" + extras);

            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // A missing extra is read as false, i.e. disconnected.
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Logger.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                Logger.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void processCustomMessage(Context context, Bundle bundle) {
    }

    /**
     * Requires a stored login token, so a registration that arrives before login is not sent. The
     * server receives the registration ID as EQNUMBER and the fixed model string "android".
     */
    private void bindDevice(Context mContext, String registrationId) {
        final String token = MyPreferences.getInstance(mContext).getToken();
        if (Utils.isEmpty(token)) {
            return;
        }
        // Falls back to an empty device name when EquipmentUtil throws, so the bind request is
        // still sent.
        String equipName = "";
        try {
            equipName = EquipmentUtil.getSystemDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> param = new HashMap<>();
        param.put("TOKEN", token);
        param.put("DEVMODEL", "android");
        param.put("DEVNAME", equipName);
        param.put("EQNUMBER", registrationId);
        AsynHttpRequest.httpPost(false, mContext, "https://api.service.example:65401/api", "/user/bindDevice", param, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestFail(String errorCode, String errorMsg) {

            }

            @Override
            public void onRequestSuccess(Object response, String msg) {

            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {

            }
        });
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        // Builds one "\nkey:…, value:…" line per extra. The notification ID is read as an int and
        // the connection flag as a boolean; reading them generically would not show their typed
        // values. The EXTRA JSON is expanded into one line per top-level key.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                // An empty or absent EXTRA is skipped with an info log instead of being parsed as
                // JSON.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Logger.i(TAG, "This message has no Extra data");
                    continue;
                }

                try {
                    // Example: EXTRA {"linkTo":"A@post@7"} appends "\nkey:cn.jpush.android.EXTRA,
                    // value: [linkTo - A@post@7]". Malformed JSON adds nothing and logs an error.
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    Logger.e(TAG, "Get message extra JSON error!");
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.get(key));
            }
        }
        return sb.toString();
    }
}
