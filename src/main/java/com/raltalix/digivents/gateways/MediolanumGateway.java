/*
 * Static helpers for a separate web service rooted at WS_URL. Every public method returns its
 * default right away unless idEvento is 453. getWowTimestamp fetches a timestamp for a uid with
 * GET. The trace methods POST a JSON record of uid and action. downloadFile streams a URL to a
 * file, and downloadBackgroundInfo fetches a JSON object for a user. The OkHttp calls each build
 * their own client, while downloadFile uses HttpURLConnection with the IoUtils socket factory.
 */
package com.raltalix.digivents.gateways;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class MediolanumGateway {

    public static String WS_URL = "http://convention.client.example/2017/ws/";

    public static long getWowTimestamp(final Digivents digivents, final long idEvento, final String uid) {
        // Long.MAX_VALUE is returned for other events, when offline, and on an IO error or a
        // non-numeric body.
        long timestamp = Long.MAX_VALUE;
        if (idEvento != 453) return timestamp;

        if (IoUtils.isNetworkConnected(digivents)) {
            Request.Builder requestBuilder = new Request.Builder();
            String requestUrl = WS_URL + "wow?uid=" + uid;
            requestBuilder.url(requestUrl);

            Request request = requestBuilder.build();
            OkHttpClient client = new OkHttpClient();
            try {
                Response res = client.newCall(request).execute();
                final String value = res.body().string();
                // Long.parseLong accepts no surrounding whitespace, so a body ending in a newline
                // falls to the default.
                timestamp = Long.parseLong(value);
            } catch (IOException | NumberFormatException e) {
                // Service errors are ignored: the default timestamp is returned.
            }
        }

        return timestamp;
    }

    public static void traceWowButtonAsync(final Digivents digivents, final long idEvento, final String uid) {
        if (idEvento != 453) return;
        // Runs on a plain thread: the trace response and any failure are dropped, and the caller
        // gets no result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    traceWowButton(digivents, idEvento, uid);
                } catch (Exception e) {
                    // occorre intercettare le eccezioni poichè siamo in un runnable
                }
            }
        }).start();
    }

    private static String traceUserAction(final Digivents digivents, final long idEvento, final String uid, final String action) throws Exception {
        String result = "";
        // Other events get an empty string with no request. For event 453, being offline throws
        // download_error, which the public trace methods pass on to their callers.
        if (idEvento != 453) return result;

        if (!IoUtils.isNetworkConnected(digivents)) {
            throw new Exception(digivents.getString(R.string.download_error));
        }

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        // The body looks like {"uid":"abc","action":"wowbutton"}, and the action comes from the
        // public wrapper that was called.
        final JSONObject json = new JSONObject();
        json.put("uid", uid);
        json.put("action", action);

        final RequestBody body = RequestBody.create(JSON, json.toString());

        Request.Builder requestBuilder = new Request.Builder();
        String requestUrl = WS_URL + "trace";
        requestBuilder.url(requestUrl).post(body);

        final Request request = requestBuilder.build();
        final OkHttpClient client = new OkHttpClient();
        final Response res = client.newCall(request).execute();
        result = res.body().string();
        return result;

    }

    public static void traceRegistration(final Digivents digivents, final long idEvento, final String uid) throws Exception {
        // The response text is discarded; only a thrown exception reports failure.
        traceUserAction(digivents, idEvento, uid, "registration");
    }

    public static void traceWowButton(final Digivents digivents, final long idEvento, final String uid) throws Exception {
        traceUserAction(digivents, idEvento, uid, "wowbutton");
    }

    public static void traceDownloadComplete(final Digivents digivents, final long idEvento, final String uid) throws Exception {
        traceUserAction(digivents, idEvento, uid, "download");
    }

    public static void downloadFile(final Digivents digivents, final long idEvento, final String url, final File saveFile) throws Exception{

        if (idEvento != 453) return;
        // Being offline returns silently, whereas the trace methods throw in the same case.
        if (!IoUtils.isNetworkConnected(digivents)) return;

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL fileUrl = new URL(url);
            connection = (HttpURLConnection) fileUrl.openConnection();
            SSLSocketFactory sslSocketFactory = IoUtils.createSslSocketFactory();
            // The custom SSL socket factory is set only on HTTPS connections.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection)connection).setSSLSocketFactory(sslSocketFactory);
            }
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Thrown before saveFile is opened, so a non-200 reply never creates or overwrites
                // the target file.
                throw new Exception("Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());
            }

            input = connection.getInputStream();
            output = new FileOutputStream(saveFile);

            byte data[] = new byte[4096];
            int count;
            // Copies in chunks of up to 4096 bytes until read returns -1 at the end of the stream.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

        } finally {
            try {
                // Output is closed before input. An IOException on close is ignored, so it cannot
                // replace an exception thrown in the try block.
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            // Quando il download viene interrotto si ha un'eccezione, il finally viene sempre eseguito,
            // quindi per poter gestire l'eccezioni occorre metterla in un try/catch.
            if (connection != null)
                connection.disconnect();
        }
    }


    public static JSONObject downloadBackgroundInfo(final long idEvento, final long idUser, final String uid) throws Exception {

        JSONObject object = null;
        if (idEvento != 453) return object;

        // A user id of 0 or less returns null without any request.
        if (idUser > 0) {
            // Info da recuperare
            final String url = WS_URL + "download?uid=" + uid;
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            // Only a 200 reply is parsed, and an empty body still gives null. Any other code
            // closes the response and returns null. Invalid JSON makes the JSONObject constructor
            // throw, which reaches the caller.
            if (response.code() == HttpURLConnection.HTTP_OK) {
                String sResponse = response.body().string();
                if (sResponse != null && !sResponse.isEmpty()) {
                    object = new JSONObject(sResponse);
                }
            } else {
                response.close();
            }
        }

        return object;
    }
}
