/*
 * Callers set Fields, Table and Where, then call executeInBackground, which runs execute on a new
 * thread and posts either the rows or the exception to the main looper. Gson turns the object
 * itself into the request body, so the three string fields are the whole payload. The background
 * thread reads them, so they should not change after the call.
 */
package com.raltalix.digivents.domain.models;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.ui.components.DigiventsQueryCallback;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A read query on the event's server views: "select Fields from Table where Where". It is posted
 * as JSON to api/query.ashx with the session cookie; the server answers
 * {"status":"ok","result":[{column: value}],"error":null}.
 */
public class DigiventsQuery {

    /**
     * Transient, so Gson leaves it out of the request body; it only supplies the session cookie.
     */
    private transient Digivents digivents;
    /**
     * Gson uses the field names as they are, so "Fields", "Table" and "Where" are the JSON keys
     * the server receives.
     */
    private String Fields;
    private String Table;
    private String Where;

    public DigiventsQuery(Digivents digivents) {
        this.digivents = digivents;
    }

    public void setFields(String fields) {
        Fields = fields;
    }

    public void setTable(String table) {
        Table = table;
    }

    public void setWhere(String where) {
        Where = where;
    }

    /**
     * Runs the query on a new thread; the callback gets the rows or the error on the main thread.
     */
    public void executeInBackground(final DigiventsQueryCallback callback) {
        // The Handler is tied to the main looper, not to the caller's thread, so the callbacks run
        // on the main thread from wherever this is called.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final DigiventsQueryResult result = execute();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete(result);
                        }
                    });
                } catch (final Exception e) {
                    // Any failure inside execute, whether HTTP, network, server error or parsing,
                    // ends up in onError instead of onComplete.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private DigiventsQueryResult execute() throws Exception {
        Gson gson = new Gson();
        Request request = new Request.Builder()
                .url(ApplicationData_V2.BASE_URL + "api/query.ashx")
                .header("Cookie", digivents.getPrefHelper().authCookie())
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(this)))
                .build();
        // A blocking call, so it has to stay on the background thread; it shares the
        // ServiceFactory client and its timeouts.
        Response response = ServiceFactory.getHttpClient().newCall(request).execute();
        try {
            // Non-2xx codes become an IOException, for example a 500 gives "HTTP 500".
            if (!response.isSuccessful())
                throw new IOException("HTTP " + response.code());
            JsonObject body = gson.fromJson(response.body().string(), JsonObject.class);
            JsonElement error = body.get("error");
            // A missing, JSON null or empty error counts as success; any other text becomes the
            // message of the thrown exception.
            if (error != null && !error.isJsonNull() && !error.getAsString().isEmpty())
                throw new Exception(error.getAsString());
            // Gson reads untyped JSON numbers as Double. A missing result yields null, which
            // DigiventsQueryResult turns into an empty list.
            List<Map<String, Object>> rows = gson.fromJson(body.get("result"), new TypeToken<List<Map<String, Object>>>() {}.getType());
            return new DigiventsQueryResult(rows);
        } finally {
            // Runs on every path, including the thrown ones, so the response body and its
            // connection are always released.
            response.close();
        }
    }
}
