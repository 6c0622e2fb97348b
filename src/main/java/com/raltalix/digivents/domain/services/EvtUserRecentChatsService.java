/*
 * Builds the recent-chats list. It fetches the ids of recent chat partners, matches them against
 * the stored minimal user list, and saves the matches in EvtUserRecentChatsRepository. When
 * offline, it only reloads that repository. The callback overload runs on a new thread; on failure
 * it reloads the saved recent chats before reporting the error.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.gateways.EvtUserRecentChatsGateway;
import com.raltalix.digivents.repositories.EvtUserMinimalRepository;
import com.raltalix.digivents.repositories.EvtUserRecentChatsRepository;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.ArrayList;
import java.util.List;

public final class EvtUserRecentChatsService extends DomainService {

    public EvtUserRecentChatsService(Context appCtx) {
        super(Long.class, appCtx);
    }

    public static void load(final Context ctx, final AsyncCallback<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    load(ctx);
                    callback.notifyComplete(true);
                } catch (Exception e) {
                    // Reloading the saved list on failure means the last stored recent chats are
                    // loaded before the error is reported.
                    EvtUserRecentChatsRepository userRep = EvtUserRecentChatsRepository.instance((Digivents) ctx.getApplicationContext());
                    userRep.load();
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    public static void load(Context ctx) throws Exception{
        if (IoUtils.isNetworkConnected(ctx)) {
            List<Long> recentChats = EvtUserRecentChatsGateway.instance(ctx).get();
            // Matching relies on the users previously saved by the minimal-user repository; chat
            // ids with no stored user are dropped.
            List<EvtUserMinimal> users = new EvtUserMinimalRepository((Digivents) ctx.getApplicationContext()).load();
            List<EvtUserMinimal> chatUsers = new ArrayList<>();
            // The order of the gateway's ids is kept. For example, ids [7, 3, 9] with stored users
            // 3 and 7 give the users [7, 3].
            for (long idUser : recentChats) {
                EvtUserMinimal u = null;
                for (EvtUserMinimal usr: users) {
                    // A linear scan of all stored users for each id, which stops at the first
                    // match.
                    if (usr.getId() == idUser){
                        u = usr;
                        break;
                    }
                }
                if (u != null){
                    chatUsers.add(u);
                }
            }
            // setData comes before save so that the saved data is the freshly matched list.
            EvtUserRecentChatsRepository.instance((Digivents) ctx.getApplicationContext()).setData(chatUsers);
            EvtUserRecentChatsRepository.instance((Digivents) ctx.getApplicationContext()).save();
        }else{
            EvtUserRecentChatsRepository.instance((Digivents) ctx.getApplicationContext()).load();
        }
    }
}
