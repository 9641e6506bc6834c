/*
 * Builds a multipart/form-data POST in memory. Each text parameter with a non-null value becomes a
 * part, followed by the single file part and then the closing boundary. The file is read when
 * Volley asks for the body, so it must still exist and be readable when the request runs, not only
 * when it is built. The reply body is decoded as UTF-8 and handed unchanged to the listener
 * through deliverResponse.
 */
package com.bravavan.guarantee.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 上传文件：multipart/form-data，文本参数加一个文件，返回内容原样交给 listener
 */
public class MultipartRequest extends Request<String> {

    /**
     * Fixed once per process from the class load time. The same marker appears in the Content-Type
     * header and in the body, so the two always agree.
     */
    private static final String BOUNDARY = "----guarantee" + System.currentTimeMillis();

    private final Response.Listener<String> listener;
    private final String filePartName;
    private final File file;
    private final Map<String, String> params;

    public MultipartRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener,
                            String filePartName, File file, Map<String, String> params) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.filePartName = filePartName;
        this.file = file;
        this.params = params;
        // Uploads are not cached, so a repeated upload reaches the server.
        setShouldCache(false);
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getValue() == null) {
                        continue;
                    }
                    write(out, "--" + BOUNDARY + "\r\n");
                    // The part header is followed by a blank line (two CRLFs) before the value, as
                    // multipart requires.
                    write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n");
                    write(out, entry.getValue() + "\r\n");
                }
            }
            write(out, "--" + BOUNDARY + "\r\n");
            write(out, "Content-Disposition: form-data; name=\"" + filePartName + "\"; filename=\"" + file.getName() + "\"\r\n");
            // The file is always labelled as generic binary data, whatever its real type.
            write(out, "Content-Type: application/octet-stream\r\n\r\n");
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // The leading CRLF ends the file bytes, and the trailing "--" marks this as the last
            // boundary.
            write(out, "\r\n--" + BOUNDARY + "--\r\n");
        } catch (IOException e) {
            // Read errors become AuthFailureError, the checked type getBody may throw, so Volley
            // reports them through the error listener.
            throw new AuthFailureError("cannot read " + file, e);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        // Written as UTF-8 so non-ASCII names, values and file names keep their bytes.
        out.write(text.getBytes("UTF-8"));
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

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
