package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.raltalix.digivents.domain.models.ParametriEvtUser;

/**
 * The user parameters are downloaded on every online load: they have no cache section of their
 * own, and sharing EvtUserProfile's would mark the profiles as current before they are loaded.
 */
public class ParametriEvtUserService extends DomainService<ParametriEvtUser> {
    public ParametriEvtUserService(Context appCtx) {
        super(ParametriEvtUser.class, appCtx);
    }
}
