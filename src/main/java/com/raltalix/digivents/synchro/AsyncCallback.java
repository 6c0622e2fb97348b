package com.raltalix.digivents.synchro;

import android.os.Handler;
import android.os.Looper;

/**
 * Callback di un'operazione asincrona: chi la esegue chiama notifyComplete o notifyError da un
 * thread qualsiasi, done ed error girano sul thread principale.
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
