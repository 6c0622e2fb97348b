/*
 * Calls a JSON web API through Retrofit and OkHttp. The Gson instance, HTTP client and Retrofit
 * proxy are each built on first use and then shared through static fields, and api() pulls in
 * gson() and http() while building. get and post send the same identifying headers, run
 * synchronously on the calling thread, and unwrap an envelope holding either Data or a server
 * error.
 */
package com.raltalix.digivents.gateways;

import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.ServiceFactory;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public class WebApiGateway {

    /**
     * Seconds precision with no zone suffix; gson() and GsonUTCDateAdapter both use it, so both
     * read and write the same text form.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private static Gson gson = null;
    private static OkHttpClient httpClient = null;
    private static ApiRequest apiClient = null;

    /**
     * Takes the client from ServiceFactory once, so whatever configuration it carries applies to
     * every API call.
     */
    private static OkHttpClient http() {
        if (httpClient == null) {
            httpClient = ServiceFactory.getHttpClient();
        }
        return httpClient;
    }

    /**
     * The base URL is read only while the proxy is first built; the cached proxy keeps it
     * afterwards.
     */
    private static ApiRequest api() {
        if (apiClient == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(gson()))
                    .baseUrl(ApplicationData_V2.WEB_API_URL)
                    .client(http())
                    .build();
            apiClient = retrofit.create(ApiRequest.class);
        }
        return apiClient;
    }

    /**
     * This one instance converts Retrofit bodies and also the Data payload in
     * ApiResponse.deserialize, so dates in both follow DATE_FORMAT.
     */
    public static Gson gson() {
        if (gson == null) {
            GsonBuilder b = new GsonBuilder();
            b.setDateFormat(DATE_FORMAT);
            gson = b.create();
        }
        return gson;
    }

    /**
     * path is relative to the base URL and inserted without re-encoding, so its slashes stay as
     * given. queryParams become the query string. Throws IOException for a non-2xx status,
     * rethrows the envelope's WebApiError, and otherwise returns Data converted to resType.
     */
    public static <T> T get(Digivents digivents, String auth, String path, Map<String, Object> queryParams, TypeToken<T> resType) throws Exception {

        Call<ApiResponse> call = api().get(
            getAppData(digivents),
            digivents.getApplicationData().ID_USER(),
            digivents.getApplicationData().DEVICE_ID(),
            getDeviceInfo(),
            auth,
            path,
            queryParams
        );

        Response<ApiResponse> response = call.execute();
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code() + " " + response.message());
        }
        ApiResponse ar = response.body();
        // A 2xx reply can still carry a server error. It is thrown as is, so callers can read
        // getCode() and getErrorMessage().
        if (ar.Exception != null) {
            throw ar.Exception;
        } else {
            return ar.deserialize(resType.getType());
        }
    }

    /**
     * Same flow as get, except that the shared Gson serializes data as the JSON request body.
     */
    public static <T> T post(Digivents digivents, String auth, String path, Object data, TypeToken<T> resType) throws Exception {

        Call<ApiResponse> call = api().post(
            getAppData(digivents),
            digivents.getApplicationData().ID_USER(),
            digivents.getApplicationData().DEVICE_ID(),
            getDeviceInfo(),
            auth,
            path,
            data
        );

        Response<ApiResponse> response = call.execute();
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code() + " " + response.message());
        }
        ApiResponse ar = response.body();
        if (ar.Exception != null) {
            throw ar.Exception;
        }
        else {
            return ar.deserialize(resType.getType());
        }
    }

    /**
     * Builds an HTTP Basic header value. For example, user a and password b give "Basic YTpi", the
     * base64 of "a:b". NO_WRAP keeps the value on one line, because a line break would split the
     * header.
     */
    public static String getBasicAuthKey(String username, String password) {
        String auth = username + ":" + password;
        return "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
    }

    public static String getAppData(Digivents digivents) {
        return "Evento: " + digivents.getApplicationData().ID_EVENTO() + " - Versione APP: " + digivents.getApplicationData().APP_FULL_VERSION;
    }

    /**
     * Value for the X-DEVICE header: manufacturer/model/Android release (API level), upper-cased
     * as a whole.
     */
    public static String getDeviceInfo() {
        return (Build.MANUFACTURER + "/" + Build.MODEL + "/Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")").toUpperCase();
    }

    /**
     * Gson fills the fields by name, so Data and Exception must match the JSON keys exactly.
     */
    class ApiResponse {
        private JsonElement Data;
        private WebApiError Exception;

        /**
         * When JsonElement itself is requested, the raw tree is returned. Otherwise Data's text is
         * parsed again with the shared Gson into type t.
         */
        private <T> T deserialize(Type t) {
            if (JsonElement.class.equals(t)) {
                return (T)Data;
            }
            return WebApiGateway.gson().fromJson(Data.toString(), t);
        }
    }

    /**
     * Gson fills this from the envelope's Exception object. The server text is in getErrorMessage,
     * because Throwable.getMessage does not return Message.
     */
    public class WebApiError extends Exception {
        private String Message;
        private int Code;

        public String getErrorMessage() {
            return Message;
        }

        public int getCode() {
            return Code;
        }
    }

    /**
     * Receives the cumulative bytes read, the total length (-1 when unknown) and whether the
     * stream has ended.
     */
    interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Every request carries the same five headers, and the path placeholder takes the whole
     * relative path.
     */
    interface ApiRequest {
        @GET("{path}")
        Call<ApiResponse> get(
                @Header("X-APP") String appData,
                @Header("X-IDEVTUSER") long idUser,
                @Header("X-UUID") String deviceId,
                @Header("X-DEVICE") String deviceInfo,
                @Header("Authorization") String auth,
                @Path(value = "path", encoded = true) String path,
                @QueryMap Map<String, Object> queryParams
        );

        @POST("{path}")
        Call<ApiResponse> post(
                @Header("X-APP") String appData,
                @Header("X-IDEVTUSER") long idUser,
                @Header("X-UUID") String deviceId,
                @Header("X-DEVICE") String deviceInfo,
                @Header("Authorization") String auth,
                @Path(value = "path", encoded = true) String path,
                @Body Object data
        );
    }

    /**
     * Writes and reads Date as DATE_FORMAT text in UTC instead of the device zone. Both methods
     * are synchronized because SimpleDateFormat holds mutable state and this instance is shared
     * between calls.
     */
    public static class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

        private final DateFormat dateFormat;

        public GsonUTCDateAdapter() {
            dateFormat = new SimpleDateFormat(DATE_FORMAT);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public synchronized JsonElement serialize(Date arg0, Type arg1, JsonSerializationContext arg2) {
            return new JsonPrimitive(dateFormat.format(arg0));
        }

        @Override
        public synchronized Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            try {
                // Text that does not fit the pattern is rethrown as JsonParseException, so Gson
                // reports it as a parse failure.
                return dateFormat.parse(json.getAsString());
            } catch (ParseException e) {
                throw new JsonParseException(e);
            }
        }
    }

    /**
     * Prints progress to standard output; firstUpdate makes the length line print only once.
     */
    static ProgressListener progressListener = new ProgressListener() {
        boolean firstUpdate = true;
        @Override public void update(long bytesRead, long contentLength, boolean done) {
            if (done) {
                System.out.println("completed");
            } else {
                if (firstUpdate) {
                    firstUpdate = false;
                    if (contentLength == -1) {
                        System.out.println("content-length: unknown");
                    } else {
                        System.out.format("content-length: %d\n", contentLength);
                    }
                }

                System.out.println(bytesRead);

                if (contentLength != -1) {
                    // Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives
                    // 51200 / 2048 = 25.
                    System.out.format("%d%% done\n", (100 * bytesRead) / contentLength);
                }
            }
        }
    };

    /**
     * Wraps a body so that each read reports progress, while content type and length pass straight
     * through.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override public long contentLength() {
            return responseBody.contentLength();
        }

        @Override public BufferedSource source() {
            // Wrapped once and cached, so repeated source() calls share one buffer and one running
            // total.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // done is true only on the read that reaches end of stream, and the total is
                    // unchanged then because -1 adds 0.
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

}
