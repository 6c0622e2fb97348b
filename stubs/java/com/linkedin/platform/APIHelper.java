/*
 * Stand-in for the LinkedIn Mobile SDK (sign-in service): a GET to the LinkedIn API with the
 * session's access token, run off the main thread; the outcome goes to the listener on the main
 * thread.
 */
package com.linkedin.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class APIHelper {

    private static APIHelper instance;

    private APIHelper() {
    }

    public static synchronized APIHelper getInstance(Context context) {
        if (instance == null)
            instance = new APIHelper();
        return instance;
    }

    public void getRequest(final Context context, final String url, final ApiListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                String body;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    String token = LISessionManager.getInstance(context).getAccessToken();
                    // Here the token is always null, since LISessionManager never opens a session,
                    // so the GET goes out with no Authorization header; the LinkedIn SDK instead
                    // sends nothing and reports an error to the listener when its session has no
                    // valid token.
                    if (token != null)
                        conn.setRequestProperty("Authorization", "Bearer " + token);
                    code = conn.getResponseCode();
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    if (in != null) {
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) > 0)
                            out.write(buf, 0, n);
                        in.close();
                    }
                    body = out.toString("UTF-8");
                    conn.disconnect();
                } catch (Exception e) {
                    body = e.toString();
                }
                final int status = code;
                final String data = body;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (status >= 200 && status < 300)
                            listener.onApiSuccess(new ApiResponse(data));
                        else
                            listener.onApiError(new LIApiError(status, data));
                    }
                });
            }
        }).start();
    }
}
