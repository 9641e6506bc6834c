/*
 * Wraps Volley string requests in static helpers. httpPost, httpGet and httpPostPdf all funnel
 * into send, which drops null form entries, percent-encodes the URL and unpacks the JSON envelope
 * before choosing a listener method. httpPostForLicenseCheck builds its own JSON-body request and
 * maps the whole reply with Gson. Every request goes through add, which sets its cache and retry
 * rules and queues it on the one process-wide RequestQueue from getQueue. An optional blocking
 * ProgressDialog is opened before queueing, and both the response and error paths close it before
 * calling any listener.
 */
package com.bravavan.guarantee.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求：服务端返回 {"CODE":"200","MSG":"...","DATA":...}
 * CODE 为 200 时回调 onRequestSuccess(DATA, MSG)，其它 CODE 回调 onRequestFail(CODE, MSG)，
 * 网络或 HTTP 错误回调 onError。回调都在主线程。
 */
public class AsynHttpRequest {

    /**
     * Created lazily by getQueue and shared by every request. It is built from the application
     * context, so it holds no Activity.
     */
    private static RequestQueue queue;
    private static final Gson gson = new Gson();

    /**
     * synchronized so that two threads calling it at once cannot build two queues; the first
     * caller's application context is the one kept.
     */
    public static synchronized RequestQueue getQueue(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }

    /**
     * host and path are joined by plain concatenation, so one of them must supply the separating
     * slash.
     */
    public static <T> void httpPost(boolean showFlag, Context context, String host, String path, Map<String, String> params,
                                    Class<T> cls, JsonHttpRepSuccessListener<T> listener, JsonHttpRepFailListener failListener) {
        send(Request.Method.POST, showFlag, context, host + path, params, cls, listener, failListener);
    }

    public static <T> void httpGet(boolean showFlag, Context context, String host, String path, Map<String, String> params,
                                   Class<T> cls, JsonHttpRepSuccessListener<T> listener, JsonHttpRepFailListener failListener) {
        send(Request.Method.GET, showFlag, context, host + path, params, cls, listener, failListener);
    }

    /**
     * 地址已带参数（?filePath=...）
     */
    public static <T> void httpPostPdf(boolean showFlag, Context context, String url, Class<T> cls,
                                       JsonHttpRepSuccessListener<T> listener, JsonHttpRepFailListener failListener) {
        // With null params, send's form map stays empty, so only the query already inside url
        // carries data.
        send(Request.Method.POST, showFlag, context, url, null, cls, listener, failListener);
    }

    /**
     * 营业执照识别：外部服务，返回内容不带 CODE/MSG/DATA 包装
     */
    public static <T> void httpPostForLicenseCheck(boolean showFlag, Context context, String url, Map<String, String> params,
                                                   final Class<T> cls, final JsonHttpRepSuccessListener<T> listener,
                                                   final JsonHttpRepFailListener failListener) {
        // Opened before the request is queued; it is null when no dialog applies, and dismiss
        // accepts that.
        final ProgressDialog dialog = showLoading(showFlag, context);
        JsonObject body = new JsonObject();
        // params must not be null; a missing "base64" entry puts a JSON null under "image".
        body.addProperty("image", params.get("base64"));
        // Serialised once, so every call of getBody returns the same bytes. getBytes() uses the
        // platform default charset, which is UTF-8 on Android and matches the declared content
        // type.
        final byte[] bytes = body.toString().getBytes();
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismiss(dialog);
                T data;
                try {
                    // There is no envelope here: the whole reply text maps to cls.
                    data = gson.fromJson(response, cls);
                } catch (Exception e) {
                    // An unparsable reply goes to onError with status 200 and the raw text, never
                    // to listener.
                    failListener.onError(true, HttpURLConnection.HTTP_OK, response.getBytes(), null);
                    return;
                }
                // The message is empty because this reply carries none.
                listener.onRequestSuccess(data, "");
            }
        }, errorListener(dialog, failListener)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "APPCODE " + Const.LICENSE_APP_CODE);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=UTF-8";
            }

            @Override
            public byte[] getBody() {
                return bytes;
            }
        };
        add(context, request);
    }

    private static <T> void send(int method, boolean showFlag, Context context, String url, Map<String, String> params,
                                 final Class<T> cls, final JsonHttpRepSuccessListener<T> listener,
                                 final JsonHttpRepFailListener failListener) {
        final ProgressDialog dialog = showLoading(showFlag, context);
        // Volley refuses null values: a parameter without a value is not sent.
        final Map<String, String> form = new HashMap<>();
        // A null params map sends an empty form.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    form.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // The URL is encoded here, so callers pass raw text.
        StringRequest request = new StringRequest(method, encodeUrl(url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismiss(dialog);
                String code;
                String msg;
                T data;
                try {
                    // A reply that is not a JSON object, or whose DATA parse cannot convert,
                    // throws inside this block and is reported through onError.
                    JsonObject json = JsonParser.parseString(response).getAsJsonObject();
                    // A missing or null CODE becomes "", which fails the "200" test and reaches
                    // onRequestFail with code "". For example, {"CODE":200} still succeeds,
                    // because getAsString turns the number into "200".
                    code = json.has("CODE") && !json.get("CODE").isJsonNull() ? json.get("CODE").getAsString() : "";
                    msg = json.has("MSG") && !json.get("MSG").isJsonNull() ? json.get("MSG").getAsString() : "";
                    // DATA is parsed only on success, so a failure reply with malformed DATA still
                    // reaches onRequestFail rather than onError.
                    data = "200".equals(code) ? parse(json.get("DATA"), cls) : null;
                } catch (Exception e) {
                    failListener.onError(true, HttpURLConnection.HTTP_OK, response.getBytes(), null);
                    return;
                }
                // Success and business failure both go to listener. failListener receives only
                // parse errors and transport errors.
                if ("200".equals(code)) {
                    listener.onRequestSuccess(data, msg);
                } else {
                    listener.onRequestFail(code, msg);
                }
            }
        }, errorListener(dialog, failListener)) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Returns the filtered copy, so no null key or value reaches Volley's form
                // encoder.
                return form;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String body;
                try {
                    body = new String(response.data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    body = new String(response.data);
                }
                return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        add(context, request);
    }

    /**
     * Paths may carry raw query text (e.g. searchBankList's KEYWORDS). Android's HTTP stack percent-encodes
     * non-ASCII characters and spaces in a URL as UTF-8; the JVM's sends them raw, so it is done here.
     */
    private static String encodeUrl(String url) {
        StringBuilder out = new StringBuilder();
        // Works on the UTF-8 bytes. "a b" becomes "a%20b", and "中" (bytes E4 B8 AD) becomes
        // "%E4%B8%AD". Every other ASCII byte passes through unchanged, including ?, &, = and an
        // existing %, so text that is already encoded is not encoded twice.
        for (byte b : url.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            // Bytes of multi-byte UTF-8 sequences are 0x80 or above, which makes them negative as
            // Java bytes. b & 0xFF brings them back to 0–255 for the two hex digits.
            if (b < 0 || b == ' ') {
                out.append(String.format("%%%02X", b & 0xFF));
            } else {
                // Non-negative bytes are ASCII, so the cast keeps the same character.
                out.append((char) b);
            }
        }
        return out.toString();
    }

    /**
     * Picks the conversion by target type. org.json types are rebuilt from DATA's JSON text.
     * String takes a primitive's bare value or else the JSON text, so "abc" gives abc and {"a":1}
     * gives {"a":1} as text. Any other class goes through Gson. A null or JsonNull DATA yields
     * null, and send still reports success.
     */
    @SuppressWarnings("unchecked")
    private static <T> T parse(JsonElement data, Class<T> cls) throws Exception {
        if (data == null || data.isJsonNull()) {
            return null;
        }
        if (cls == JSONArray.class) {
            return (T) new JSONArray(data.toString());
        }
        if (cls == JSONObject.class) {
            return (T) new JSONObject(data.toString());
        }
        if (cls == String.class) {
            return (T) (data.isJsonPrimitive() ? data.getAsString() : data.toString());
        }
        return gson.fromJson(data, cls);
    }

    /**
     * Shared by both request kinds. It dismisses the dialog, then passes the status, body and
     * headers when the server answered. When no response arrived, as with a timeout, it passes
     * status 0 with nulls.
     */
    private static Response.ErrorListener errorListener(final ProgressDialog dialog, final JsonHttpRepFailListener failListener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismiss(dialog);
                if (error.networkResponse != null) {
                    failListener.onError(true, error.networkResponse.statusCode, error.networkResponse.data,
                            error.networkResponse.headers);
                } else {
                    failListener.onError(true, 0, null, null);
                }
            }
        };
    }

    private static void add(Context context, Request<?> request) {
        // Caching is off, so every call reaches the server.
        request.setShouldCache(false);
        // One 15-second attempt with zero retries, so Volley does not send a POST twice.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getQueue(context).add(request);
    }

    private static ProgressDialog showLoading(boolean showFlag, Context context) {
        // A dialog is shown only when requested, on the main thread, for an Activity context that
        // is not finishing. A dialog must be built on the UI thread and attached to a live
        // Activity window.
        if (!showFlag || !(context instanceof Activity) || Looper.myLooper() != Looper.getMainLooper()
                || ((Activity) context).isFinishing()) {
            return null;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("加载中...");
        // Not cancelable, so the user cannot back out while the request runs; only dismiss closes
        // it.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    private static void dismiss(ProgressDialog dialog) {
        // Dismissing after the Activity is gone can throw. The exception is swallowed so the reply
        // still reaches the listeners.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
