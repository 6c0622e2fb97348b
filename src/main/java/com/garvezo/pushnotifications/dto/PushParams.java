/*
 * Holds the settings every API call needs: event and user ids, device UDID, channels, language,
 * host and auth cookie. Setters return this so a PushParams can be built in one chained expression
 * and then passed to the message classes.
 */
package com.garvezo.pushnotifications.dto;

import java.util.ArrayList;
import java.util.List;

public class PushParams {

    /**
     * Zero for userId signals no logged-in user, which switches the message queries to the UDID.
     */
    private long eventId = 0;
    private long userId = 0;
    private String udid = "";
    private String clientKey = "";
    private List<String> pushChannels = new ArrayList<>();
    private String chatChannel = "";
    private String language = "";
    /**
     * Message classes append endpoint names directly, so this must include the trailing separator.
     */
    private String apiHost = "";
    private String authCookie = "";

    public long getEventId() {
        return eventId;
    }

    public PushParams setEventId(long eventId) {
        this.eventId = eventId;
        return this;
    }

    public long getUserId() {
        return userId;
    }

    public PushParams setUserId(long userId) {
        this.userId = userId;
        return this;
    }

    public String getUDID() {
        return udid;
    }

    public PushParams setUDID(String udid) {
        this.udid = udid;
        return this;
    }

    public String getClientKey() {
        return clientKey;
    }

    public PushParams setClientKey(String clientKey) {
        this.clientKey = clientKey;
        return this;
    }

    public List<String> getPushChannels() {
        return pushChannels;
    }

    /**
     * The list is stored as given, so later changes to it by the caller show up in queries. It
     * must not be null, since getPushChannelsUniqueString iterates it.
     */
    public PushParams setPushChannels(List<String> channels) {
        this.pushChannels = channels;
        return this;
    }

    /**
     * Joins the channels with commas for the query string, for example ["a", "b"] builds "a,b,"
     * and the trailing comma is cut to give "a,b".
     */
    public String getPushChannelsUniqueString() {
        String pushChannels = "";
        for (String channel : getPushChannels()) {
            pushChannels += channel + ",";
        }
        // An empty list gives an empty string, which also avoids calling substring with a negative
        // end.
        return pushChannels.isEmpty()
                ? ""
                : pushChannels.substring(0, pushChannels.length() - 1);
    }

    public String getChatChannel() {
        return chatChannel;
    }

    public PushParams setChatChannel(String channel) {
        this.chatChannel = channel;
        return this;
    }

    public String getLanguage() {
        return language;
    }

    public PushParams setLanguage(String language) {
        this.language = language;
        return this;
    }

    public String getApiHost() {
        return apiHost;
    }

    public PushParams setApiHost(String apiHost) {
        this.apiHost = apiHost;
        return this;
    }

    public String getAuthCookie() {
        return authCookie;
    }

    public PushParams setAuthCookie(String authCookie) {
        this.authCookie = authCookie;
        return this;
    }
}
