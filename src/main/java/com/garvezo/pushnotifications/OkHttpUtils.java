package com.garvezo.pushnotifications;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Blocking HTTP calls. Each header of the map is added to the request. A call that fails, or a
 * URL that cannot be parsed, returns null instead of throwing; the caller reads the body.
 */
public class OkHttpUtils {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static OkHttpClient client = new OkHttpClient();

    public static Response httpGet(Map<String, String> headers, String url) {
        return call("GET", headers, url, null);
    }

    public static Response httpPost(Map<String, String> headers, String url, JSONObject body) {
        return call("POST", headers, url, body);
    }

    public static Response httpPut(Map<String, String> headers, String url, JSONObject body) {
        return call("PUT", headers, url, body);
    }

    private static Response call(String method, Map<String, String> headers, String url, JSONObject body) {
        try {
            Request.Builder builder = new Request.Builder().url(url);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
            builder.method(method, body == null ? null : RequestBody.create(JSON, body.toString()));

            return client.newCall(builder.build()).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
