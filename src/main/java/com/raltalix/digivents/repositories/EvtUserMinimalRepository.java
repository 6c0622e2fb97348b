/*
 * Persisted EvtUserMinimal list whose findItem parses any id through its text form, so 7 and "7"
 * find the same user. No match gives null, and non-numeric text throws NumberFormatException.
 */
package com.raltalix.digivents.repositories;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.domain.models.EvtUserMinimal;

public class EvtUserMinimalRepository extends Repository<EvtUserMinimal> {
    public EvtUserMinimalRepository(Digivents digivents) {
        super(digivents, EvtUserMinimal.class);
    }

    @Override
    public EvtUserMinimal findItem(Object id) {


        long idUser = Long.parseLong(id.toString());
        for (EvtUserMinimal u : getData()) {
            if (u.getId() == idUser)
                return u;
        }
        return null;
    }

}
