/*
 * Stores chat messages separately per recipient. getName appends the recipient id to the base
 * name, so recipient 42 is stored as ChatMessage_42. Each call to instance builds a new repository
 * without loading it.
 */
package com.raltalix.digivents.repositories;

import com.garvezo.pushnotifications.dto.ChatMessage;
import com.raltalix.digivents.Digivents;

public class ChatMessageRepository extends Repository<ChatMessage> {

    private long idRecipient;

    private ChatMessageRepository(Digivents digivents, long idRecipient) {
        super(digivents, ChatMessage.class);
        this.idRecipient = idRecipient;
    }

    @Override
    protected String getName() {
        return super.getName() + "_" + idRecipient;
    }

    public static ChatMessageRepository instance(Digivents digivents, long idRecipient) {
        return new ChatMessageRepository(digivents, idRecipient);
    }

}
