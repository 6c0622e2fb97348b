package com.raltalix.digivents.domain.models;

/**
 * The latest published version of the event's app: Build is compared with the installed
 * versionCode, Required makes the update mandatory.
 */
public class EventoVersioneApp extends DomainModel {

    private int Build;
    private boolean Required;

    public int getBuild() {
        return Build;
    }

    public boolean isRequired() {
        return Required;
    }
}
