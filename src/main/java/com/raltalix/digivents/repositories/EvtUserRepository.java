/*
 * One process-wide repository of EvtUser records stored under EvtUser. The first call to instance
 * fixes the Digivents used, and later arguments are ignored. findItem parses id.toString() to a
 * long, compares it with each user's id and returns null when none match.
 */
package com.raltalix.digivents.repositories;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.domain.models.EvtUser;

public class EvtUserRepository extends Repository<EvtUser> {
    private static EvtUserRepository instance = null;

    private EvtUserRepository(Digivents digivents) {
        super(digivents, EvtUser.class);
    }

    @Override
    public EvtUser findItem(Object id) {
        long idUser = Long.parseLong(id.toString());
        for (EvtUser u : getData()) {
            if (u.getId() == idUser)
                return u;
        }
        return null;
    }

    public static EvtUserRepository instance(Digivents digivents) {
        if (instance == null) {
            instance = new EvtUserRepository(digivents);
        }
        return instance;
    }
}
