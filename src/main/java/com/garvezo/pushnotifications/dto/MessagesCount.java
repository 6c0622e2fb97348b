package com.garvezo.pushnotifications.dto;

/**
 * Unread counts of the current user or device: inbox messages, chat messages and their total.
 */
public class MessagesCount {

    public long messages = 0;
    public long chats = 0;
    public long total = 0;
}
