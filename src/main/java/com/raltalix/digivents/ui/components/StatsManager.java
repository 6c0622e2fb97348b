/*
 * Queues usage statistics (Statistica) and ratings (Valutazione) in memory and uploads them in
 * batches through the Retrofit service from ServiceFactory. Callers add records with addStats and
 * addRate at any time. send(Context) then takes a snapshot of both queues under one lock, empties
 * them, and posts each non-empty snapshot asynchronously with the stored auth cookie. A batch
 * whose call throws, fails or returns a body without "status=ok" is appended back to its queue, so
 * it is retried only on a later send(Context). The lock is created together with the instance in
 * getInstance, so the synchronized methods rely on the instance having been obtained that way.
 */
package com.raltalix.digivents.ui.components;

import android.content.Context;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.domain.models.Valutazione;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Singleton
public class StatsManager {

    public enum StatsType {
        UNKNOWN,
        LIST,
        HOME,
        AGENDA,
        REPOSITORY,
        FUNZIONE,
        MODULO,
        USERLOGIN,
        APPOPENING
    }

    private static StatsManager me;
    /**
     * Single monitor guarding both mList and mRate. It is assigned in the same branch that creates
     * the instance.
     */
    private static Object lock;

    /**
     * Pending statistics. They come from addStats and from resend when an upload does not succeed,
     * and they are drained by send(Context).
     */
    private List<Statistica> mList = new ArrayList<>();
    private List<Valutazione> mRate = new ArrayList<>();

    public static StatsManager getInstance() {
        if (me == null) {
            me = new StatsManager();
            lock = new Object();
        }
        return me;
    }

    private StatsManager() {

    }

    public void addStats(Statistica s) {
        synchronized (lock) {
            mList.add(s);
        }
    }

    public void addRate(Valutazione s) {
        synchronized (lock) {
            mRate.add(s);
        }
    }

    /**
     * Uploads one already-dequeued batch, only if the current event has statistics enabled. If it
     * is disabled, the batch is not re-queued, so it is dropped.
     */
    private void send(final Context ctx, final List<Statistica> stats) {

        if (((Digivents)ctx.getApplicationContext()).getApplicationData().evento().isAbilitaStatistiche()) {

            try {
                String cookie = Utility.loadUserPreference(ctx, "AUTH_COOKIE");
                Call<Object> call = ServiceFactory.getService().sendStats(cookie, stats);
                call.enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {
                        // Concatenating with "" turns a null body into the text "null", so
                        // toLowerCase cannot throw. Only a body whose string form contains
                        // "status=ok" (in any letter case) counts as success.
                        String res = "" + response.body();
                        if (!res.toLowerCase().contains("status=ok")) {
                            // errore generico server: ritento
                            StatsManager.this.resend(stats);
                        }
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {
                        t.printStackTrace();
                        // errore connessione: ritento
                        StatsManager.this.resend(stats);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                // ritento
                this.resend(stats);
            }
        }
    }

    /**
     * Same flow as the statistics upload, but ratings are sent without checking the event's
     * statistics flag.
     */
    private void sendRates(final Context ctx, final List<Valutazione> vals) {

        try {
            String cookie = Utility.loadUserPreference(ctx, "AUTH_COOKIE");
            Call<Object> call = ServiceFactory.getService().sendRates(cookie, vals);
            call.enqueue(new Callback<Object>() {
                @Override
                public void onResponse(Call<Object> call, Response<Object> response) {
                    String res = "" + response.body();
                    if (!res.toLowerCase().contains("status=ok")) {
                        // errore generico server: ritento
                        StatsManager.this.resendRates(vals);
                    }
                }

                @Override
                public void onFailure(Call<Object> call, Throwable t) {
                    t.printStackTrace();
                    // errore connessione: ritento
                    StatsManager.this.resendRates(vals);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            // ritento
            this.resendRates(vals);
        }
    }

    /**
     * Only re-queues the batch; the retry happens when send(Context) runs again. A batch that
     * keeps failing moves back and forth between the queue and the network this way.
     */
    private void resend(List<Statistica> stats) {

        synchronized (lock) {
            // ricorda di aggiungere stats
            mList.addAll(stats);
        }
    }

    private void resendRates(List<Valutazione> vals) {

        synchronized (lock) {
            // ricorda di aggiungere stats
            mRate.addAll(vals);
        }
    }

    /**
     * Flushes both queues. Without a network connection it returns before touching them, so
     * nothing is lost.
     */
    public void send(Context ctx) {

        // check network available
        if (!IoUtils.isNetworkConnected(ctx)) return;

        // These sizes are read without the lock and only decide whether a snapshot is worth
        // taking. The copy below is what gets sent.
        if (this.mList.size() > 0 || this.mRate.size() > 0) {

            ArrayList<Statistica> ss = new ArrayList<>();
            ArrayList<Valutazione> ss2 = new ArrayList<>();
            // Copying and clearing inside one lock means a record added concurrently lands either
            // in this snapshot or in the emptied list for the next flush, never in both.
            synchronized (lock) {
                // lock dei dati
                ss.addAll(mList);
                mList.clear();

                ss2.addAll(mRate);
                mRate.clear();
            }

            if (ss.size() > 0)
                this.send(ctx, ss);

            if (ss2.size() > 0)
                this.sendRates(ctx, ss2);
        }
    }
}
