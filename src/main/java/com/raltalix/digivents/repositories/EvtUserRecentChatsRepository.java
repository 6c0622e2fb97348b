/*
 * One process-wide repository of recent chat partners, stored as EvtUserMinimal_RECENTS so it
 * stays apart from the plain EvtUserMinimal store. The first caller's Digivents is kept, later
 * arguments are ignored, and data is not loaded automatically.
 */
package com.raltalix.digivents.repositories;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.domain.models.EvtUserMinimal;

public class EvtUserRecentChatsRepository extends Repository<EvtUserMinimal> {

    private static EvtUserRecentChatsRepository instance = null;

    private EvtUserRecentChatsRepository(Digivents digivents) {
        super(digivents, EvtUserMinimal.class);
    }

    @Override
    protected String getName() {
        return super.getName() + "_RECENTS";
    }

    public static EvtUserRecentChatsRepository instance(Digivents digivents) {
        if (instance == null) {
            instance = new EvtUserRecentChatsRepository(digivents);
        }
        return instance;
    }

}
