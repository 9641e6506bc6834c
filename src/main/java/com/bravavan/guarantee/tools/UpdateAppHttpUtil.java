/*
 * asyncGet appends the encoded params to the URL, reads the body with read and rewrites it with
 * toUpdateJson before calling onResponse. Any failure along the way, including a non-200 HTTP
 * status or a CODE other than "200", ends in onError with the exception message. download calls
 * onBefore, streams the package to path/fileName with onProgress per chunk when the length is
 * known, and finally passes the file to onResponse. Each call starts its own thread, and the
 * callbacks run on that thread.
 */
package com.bravavan.guarantee.tools;

import com.bravavan.guarantee.response.VersionResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vector.update_app.HttpManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * 版本更新的网络请求：在后台线程里取版本信息和下载安装包，结果交给更新库的回调；
 * 版本信息读成 VersionResponse，再以更新库自己读的 JSON 交给它
 */
public class UpdateAppHttpUtil implements HttpManager {

    @Override
    public void asyncGet(final String url, final Map<String, String> params, final Callback callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String query = encode(params);
                    // Adds ? or & depending on whether url already has a query. "a?x=1" with {v:
                    // 2} becomes "a?x=1&v=2".
                    String full = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
                    HttpURLConnection conn = (HttpURLConnection) new URL(full).openConnection();
                    callBack.onResponse(toUpdateJson(read(conn)));
                } catch (Exception e) {
                    // String.valueOf turns a null message into "null", so the callback never gets
                    // null.
                    callBack.onError(String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }

    @Override
    public void download(final String url, final String path, final String fileName, final FileCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread, before any network work.
                callback.onBefore();
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        callback.onError("HTTP " + conn.getResponseCode());
                        return;
                    }
                    // -1 without a length header; then no progress is reported, only the finished
                    // file.
                    long total = conn.getContentLength();
                    File dir = new File(path);
                    dir.mkdirs();
                    File file = new File(dir, fileName);
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (total > 0) {
                                // Passes the fraction done: 4 MB of 8 MB gives 0.5, along with the
                                // total size.
                                callback.onProgress(done / (float) total, total);
                            }
                        }
                    }
                    // Reached only after both streams have closed, so the file is complete on
                    // disk.
                    callback.onResponse(file);
                } catch (Exception e) {
                    callback.onError(String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }

    /**
     * 服务端的 {"CODE","MSG","DATA":VersionResponse} 转成更新库的 update、new_version、apk_file_url、
     * update_log、target_size、constraint；CODE 不是 200 时以 MSG 报错
     */
    private static String toUpdateJson(String answer) throws Exception {
        JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
        // A missing CODE or MSG throws as well, and that error also ends in onError.
        if (!"200".equals(json.get("CODE").getAsString())) {
            throw new Exception(json.get("MSG").getAsString());
        }
        // DATA maps to VersionResponse, and its isUpdate and nested data fields supply every
        // output key.
        VersionResponse version = new Gson().fromJson(json.get("DATA"), VersionResponse.class);
        // update is "Yes" only when isUpdate is 1, and constraint is true only when isforce is 1;
        // any other number counts as no.
        return new JSONObject().put("update", version.isUpdate == 1 ? "Yes" : "No")
                .put("new_version", version.data.appVersion).put("apk_file_url", version.data.downloadurl)
                .put("update_log", version.data.description).put("target_size", version.data.filesize)
                .put("constraint", version.data.isforce == 1).toString();
    }

    private static String encode(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Keys and values are form-encoded as UTF-8, so a space becomes + and a null value
                // is sent empty. {q: "a b", r: null} gives "q=a+b&r=".
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private static String read(HttpURLConnection conn) throws Exception {
        // Asking for the status sends the request. A non-200 status becomes an exception, so error
        // bodies are never parsed.
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new Exception("HTTP " + code);
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 regardless of any charset in the response headers.
            return out.toString("UTF-8");
        }
    }
}
