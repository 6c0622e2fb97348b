/*
 * Holds the fields a push or chat message has in common, as plain getters and setters; the read
 * state is derived from readOn instead of being kept in a separate flag, so the two can never
 * disagree.
 */
package com.garvezo.pushnotifications.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * Fields shared by push and chat messages. Serializable because the app saves the lists to file.
 */
public class GenericMessage implements Serializable {

    private String objectId;
    private String subject;
    private String text;
    private Date createdAt;
    /**
     * null while the message is unread.
     */
    private Date readOn;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getReadOn() {
        return readOn;
    }

    public void setReadOn(Date readOn) {
        this.readOn = readOn;
    }

    /**
     * A message counts as read as soon as any read date is set, whatever its value;
     * setReadOn(null) makes it unread again.
     */
    public boolean isRead() {
        return readOn != null;
    }
}
