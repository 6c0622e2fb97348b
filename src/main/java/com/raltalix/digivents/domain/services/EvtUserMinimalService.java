/*
 * Downloads the minimal user list, sorts it by full name ignoring case, and saves it through
 * EvtUserMinimalRepository. The callback overload runs the blocking load on a new thread and
 * reports true or the exception. When there is no network, the blocking load does nothing and the
 * saved list stays as it was, yet the callback still receives true.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.gateways.EvtUserMinimalGateway;
import com.raltalix.digivents.repositories.EvtUserMinimalRepository;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class EvtUserMinimalService extends DomainService<EvtUserMinimal> {

    public EvtUserMinimalService(Context appCtx) {
        super(EvtUserMinimal.class, appCtx);
    }

    public static void load(final Context ctx, final AsyncCallback<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    load(ctx);
                    callback.notifyComplete(true);
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    public static void load(Context ctx) throws Exception {
        if (IoUtils.isNetworkConnected(ctx)) {
            List<EvtUserMinimal> result = EvtUserMinimalGateway.instance(ctx).get();

            Collections.sort(result, new Comparator<EvtUserMinimal>() {
                @Override
                public int compare(EvtUserMinimal lhs, EvtUserMinimal rhs) {
                    // Names are compared in lower case, so "anna Verdi" sorts before "Bruno
                    // Bianchi", although a plain comparison would put uppercase "B" first.
                    return lhs.getFullName().toLowerCase().compareTo(rhs.getFullName().toLowerCase());
                }
            });

            EvtUserMinimalRepository userRep = new EvtUserMinimalRepository((Digivents) ctx.getApplicationContext());
            // setData must come before save, because save stores the list that was just set.
            userRep.setData(result);
            userRep.save();
        }
    }
}
