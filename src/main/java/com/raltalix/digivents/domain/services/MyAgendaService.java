/*
 * Provides agenda entries for the signed-in user by supplying a query filter on IdEvtUser to the
 * shared domain-service base.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.raltalix.digivents.domain.models.MyAgendaView;

import java.util.HashMap;
import java.util.Map;

public class MyAgendaService extends DomainService<MyAgendaView> {

    public MyAgendaService(Context appCtx) {
        super(MyAgendaView.class, appCtx);
    }

    @Override
    protected Map<String, Object> getQueryParams() throws Exception {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        // The filter value is the user id held in application data, so results follow whichever
        // user is signed in.
        queryParams.put("IdEvtUser", this.getDigiventsContext().getApplicationData().ID_USER());
        return queryParams;
    }
}
