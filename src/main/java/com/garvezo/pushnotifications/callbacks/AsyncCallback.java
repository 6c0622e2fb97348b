package com.garvezo.pushnotifications.callbacks;

import android.os.Handler;
import android.os.Looper;

/**
 * Result of a call made on a worker thread. done and error are run on the main thread, so they may
 * touch views.
 */
public abstract class AsyncCallback<T> {

    public abstract void done(T result);

    public void error(Exception ex) {
        ex.printStackTrace();
    }

    public void notifyComplete(final T result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                done(result);
            }
        });
    }

    public void notifyError(final Exception ex) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                error(ex);
            }
        });
    }
}
