package com.raltalix.digivents.gateways;

import android.content.Context;

import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads files to the storage server with a PUT of the file at STORAGE_URL + key, readable by
 * everyone. The public URL of the stored file is what the callback receives.
 */
public class AmazonS3Gateway {

    /**
     * Address of the storage server (a setting, ending with "/").
     */
    public static String STORAGE_URL = "https://storage.eventapp.example/";

    /**
     * Runs on a worker thread; the callback delivers done(url) or error(ex).
     */
    public static void upload(final Context ctx, final File localFile, final File targetKey, final AsyncCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IoUtils.checkInternetConnection(ctx);

                    String key = targetKey.getPath().replace(File.separatorChar, '/');
                    HttpUrl url = HttpUrl.parse(STORAGE_URL).newBuilder().addPathSegments(key).build();

                    String mimeType = URLConnection.guessContentTypeFromName(localFile.getName());
                    if (mimeType == null)
                        mimeType = "application/octet-stream";

                    Request request = new Request.Builder()
                            .url(url)
                            .header("x-amz-acl", "public-read")
                            .put(RequestBody.create(MediaType.parse(mimeType), localFile))
                            .build();

                    Response response = ServiceFactory.getHttpClient().newCall(request).execute();
                    try {
                        if (!response.isSuccessful())
                            throw new IOException("Upload " + key + ": HTTP " + response.code());
                    } finally {
                        response.close();
                    }
                    callback.notifyComplete(url.toString());
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        }).start();
    }
}
