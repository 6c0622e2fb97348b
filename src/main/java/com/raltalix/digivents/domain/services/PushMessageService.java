/*
 * Fetches push messages from the push provider when online, sorts them newest first and saves them
 * to the local repository; offline, it loads the saved copy instead. Either way the callback
 * receives the repository's data, on a background thread.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.garvezo.pushnotifications.dto.PushMessage;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.repositories.PushMessageRepository;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * loads push messages, newest first
 */
public final class PushMessageService {

    public static void load(final Context ctx, final AsyncCallback<List<PushMessage>> callback) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (IoUtils.isNetworkConnected(ctx)) {
                        List<PushMessage> messages = ((Digivents)ctx.getApplicationContext()).getPushProvider().getPushMessages();
                        // Comparing rhs to lhs puts later creation times first; for example, a
                        // message created at 10:05 sorts before one created at 09:30.
                        Collections.sort(messages, new Comparator<PushMessage>() {
                            @Override
                            public int compare(PushMessage lhs, PushMessage rhs) {
                                return (rhs.getCreatedAt().compareTo(lhs.getCreatedAt()));
                            }
                        });
                        // The fresh list replaces the repository data and is saved, so the offline
                        // path later reads it in this order.
                        PushMessageRepository.instance((Digivents)ctx.getApplicationContext()).setData(messages);
                        PushMessageRepository.instance((Digivents)ctx.getApplicationContext()).save();
                    } else {
                        // connection not available, try loading from pushmessage repository
                        PushMessageRepository.instance((Digivents)ctx.getApplicationContext()).load();
                    }
                    // The callback reads from the repository rather than the fetched list, so both
                    // branches report from the same source.
                    callback.notifyComplete(PushMessageRepository.instance((Digivents)ctx.getApplicationContext()).getData());
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        })).start();
    }

}
