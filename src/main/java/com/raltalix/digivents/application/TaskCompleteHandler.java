package com.raltalix.digivents.application;

import android.os.Handler;
import android.os.Looper;

/**
 * Callback of a background operation. The services call notifySuccess/notifyError and then
 * notifyComplete from the worker thread; success, failure and complete run on the main thread,
 * in the same order, because they usually update the views.
 */
public abstract class TaskCompleteHandler<T> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected void success(T result) {}

    protected void failure(Exception e) {}

    protected void complete() {}

    public void notifySuccess(final T result) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                success(result);
            }
        });
    }

    public void notifyError(final Exception e) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                failure(e);
            }
        });
    }

    public void notifyComplete() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                complete();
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
