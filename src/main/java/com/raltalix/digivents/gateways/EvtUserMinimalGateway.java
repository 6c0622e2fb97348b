/*
 * A gateway for the minimal user list. Its export URL carries the user's group and the current
 * user's id. Whether to read from cache is decided by CacheControlService.isCacheEvtUserChatOk, so
 * the base export can serve the cached file and then refresh the cache record.
 */
package com.raltalix.digivents.gateways;

import android.content.Context;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.domain.models.CacheControl;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.domain.services.CacheControlService;

import java.util.HashMap;
import java.util.Map;

public class EvtUserMinimalGateway extends Gateway<EvtUserMinimal> {

    private EvtUserMinimalGateway(Context ctx) {
        super(ctx, EvtUserMinimal.class);
    }

    @Override
    protected String getUrl() {
        Map<String, String> extraParams = new HashMap<>();
        extraParams.put("Gruppo", String.valueOf(getDigiventsContext().getApplicationData().GROUPS()));
        extraParams.put("IdEvtUser", String.valueOf(getDigiventsContext().getApplicationData().ID_USER()));
        // Uses a fixed parser engine value of 3, like EvtUserGateway, rather than the configured
        // RELEASE_PARSER_ENGINE.
        return buildExportUrl(getDigiventsContext(), 3, "EvtUserMinimal", extraParams);
    }

    @Override
    protected CacheControl getCacheResult() throws Exception {
        // getting info from caches
        return ((Digivents)getApplicationContext()).getDomainService(CacheControlService.class).isCacheEvtUserChatOk();
    }

    public static EvtUserMinimalGateway instance(Context ctx) {
        return new EvtUserMinimalGateway(ctx);
    }

}
