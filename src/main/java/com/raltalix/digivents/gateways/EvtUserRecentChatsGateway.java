/*
 * A gateway that downloads no export: get asks the push provider for its recent chats and returns
 * each chat's user id as a Long, in the order the provider gives them.
 */
package com.raltalix.digivents.gateways;

import android.content.Context;

import com.garvezo.pushnotifications.services.PushService;
import com.raltalix.digivents.R;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.ArrayList;
import java.util.List;

public class EvtUserRecentChatsGateway extends Gateway<Long> {

    private EvtUserRecentChatsGateway(Context ctx) {
        super(ctx, Long.class);
    }

    @Override
    public List<Long> get(String... params) throws Exception {
        // Offline use fails with the download_error message before the push provider is called.
        if (!IoUtils.isNetworkConnected(getApplicationContext())) {
            throw new Exception(getApplicationContext().getString(R.string.download_error));
        }
        List<Long> result = new ArrayList<>();
        List<PushService.RecentChatItem> recents = getDigiventsContext().getPushProvider().getRecentChats();
        for(PushService.RecentChatItem rc : recents) {
            result.add(Long.valueOf(rc.nIdUser));
        }
        return result;
    }

    public static EvtUserRecentChatsGateway instance(Context ctx) {
        return new EvtUserRecentChatsGateway(ctx);
    }

}
