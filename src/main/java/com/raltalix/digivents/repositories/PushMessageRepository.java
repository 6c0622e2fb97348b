/*
 * One process-wide repository of push messages stored under PushMessage. The first caller's
 * Digivents is kept for all later saves and loads, and nothing is read until load is called.
 */
package com.raltalix.digivents.repositories;

import com.garvezo.pushnotifications.dto.PushMessage;
import com.raltalix.digivents.Digivents;

public class PushMessageRepository extends Repository<PushMessage> {

    private static PushMessageRepository instance = null;

    private PushMessageRepository(Digivents digivents) {
        super(digivents, PushMessage.class);
    }

    public static PushMessageRepository instance(Digivents digivents) {
        if (instance == null) {
            instance = new PushMessageRepository(digivents);
        }
        return instance;
    }
}
