package com.raltalix.digivents.synchro;

import android.os.Handler;
import android.os.Looper;

/**
 * Callback of an asynchronous operation: whoever runs it calls notifyComplete or notifyError from
 * any thread, done and error run on the main thread.
 */
public abstract class AsyncCallback<T> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract void done(T result);

    public void error(Exception e) {}

    public void notifyComplete(final T result) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                done(result);
            }
        });
    }

    public void notifyError(final Exception e) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                error(e);
            }
        });
    }

    private void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            mainHandler.post(r);
    }
}
