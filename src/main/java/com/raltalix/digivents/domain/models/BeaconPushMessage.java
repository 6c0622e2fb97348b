package com.raltalix.digivents.domain.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A push message forwarded from a beacon to the channels of the user's groups.
 */
public class BeaconPushMessage {

    private List<String> channels = new ArrayList<String>();
    private String subject;
    private String text;
    private long beacon_ID;

    public void addChannel(String channel) {
        channels.add(channel);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setBeacon_ID(long beacon_ID) {
        this.beacon_ID = beacon_ID;
    }
}
