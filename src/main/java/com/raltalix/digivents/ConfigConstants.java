/*
 * Holds the app's switches as public mutable fields that the rest of the app reads directly. Build
 * fields get their values once, from their initializers; the event fields are all set by reset,
 * which the constructor calls, so a new instance starts with every event switch off, the numbers
 * at zero apart from the group and rating defaults, the strings empty and no activation date.
 * Reading a new event means calling reset first, then setting the fields from that event's
 * parameters.
 */
package com.raltalix.digivents;

import java.util.Date;

/**
 * The app's switches. The event's ones are set back to their initial values by reset() and then
 * set by ContentDownloader.readParametriEvento from the event's parameters; the others describe
 * the build and do not change with the event.
 */
public class ConfigConstants {

    // Build
    public int RELEASE_PARSER_ENGINE = 3;
    /**
     * The build fields are not touched by reset, so they keep these values for the life of the
     * instance.
     */
    public boolean DIGIVENTS_READY = false;
    public boolean ENABLE_BACKGROUND_SERVICE = true;
    public boolean USE_NEW_CHECKIN = true;
    public boolean ANAGINA = false;
    public boolean ASSIFIERA = false;
    public long EVT_BBR = -1;

    // Event parameters
    public boolean EVENT_CODE;
    public boolean CHECK_UPDATE;
    public boolean APP_GENERICA;
    public boolean EVENTO_SINGOLO;
    public boolean FACEBOOK;
    public boolean SHARE_PDF;
    public boolean SHOW_WAIT;
    public boolean SHOW_SPLASH;
    public boolean EVENTI_LIST_ASC;
    public boolean ALLOW_NEW_USER;
    public boolean USE_SOCIAL_LOGIN;
    public boolean CAN_USER_LOGIN;
    public boolean USE_QRCODE_LOGIN;
    public boolean NETWORKING;
    public boolean BOOKMARKS;
    public boolean CENTER_HOME_BUTTONS;
    public boolean CAN_SKIP_AUTHENTICATION;
    public boolean PLAY_STORE;
    public boolean USE_YOUTUBE_DIGIVENTS_SERVICE;
    public boolean CAN_DOWNLOAD_ALL_DOCUMENTS;
    public boolean ALLOW_CONTENT_RATING;
    public boolean PROFILE_EDITABLE;
    public boolean SIDE_MENU_SHOW_PROFILE;
    public boolean SIDE_MENU_SHOW_MESSAGE;
    public boolean SIDE_MENU_SHOW_MYAGENDA;
    public boolean SIDE_MENU_SHOW_MYQRCODE;
    public boolean ALLOW_PROFILE_COMPLETION;
    public boolean LEAD_RETRIEVAL;
    public boolean LOGIN_WITH_PASSWORD;
    public boolean ALLOW_EDIT_PROFILE_PICTURE;
    public boolean SOCIAL_FILTER_POSTS;
    public boolean USE_PRIVACY_WEB;
    public boolean TABBED_AGENDA;
    public boolean SIDEMENU_HIDE_HOME_BUTTONS;
    public boolean CAMBIO_PWD;
    public boolean ASK_PWD;
    public boolean CREDITS;

    /**
     * Numeric event parameters; reset puts all of them at zero except GRUPPO_0_ID and MAX_RATING.
     */
    public long TORCH_FREQUENCY;
    public long POLLING_FREQUENCY;
    public long FLASH_ON_TIME;
    public long GRUPPO_0_ID;
    public long MAX_RATING;

    /**
     * Reset to empty strings rather than null, so readers can use them without a null check.
     */
    public String FLASH_TEXT;
    public String APP_TOPBAR_TITLE;
    public String PRIVACY_TEXT;

    /**
     * null means no activation date is set; reset clears it again for each event.
     */
    public Date BUTTON_ACTIVATION_DATE;

    /**
     * Calling reset here gives the event fields the same starting values as any later reset.
     */
    public ConfigConstants(Digivents digivents) {
        reset();
    }

    /**
     * Sets the event parameters back to their initial values, before reading those of an event.
     */
    public void reset() {
        // Every event field is listed here; a new event field needs a line in this method too, or
        // it would keep the previous event's value when another event is read.
        EVENT_CODE = false;
        CHECK_UPDATE = false;
        APP_GENERICA = false;
        EVENTO_SINGOLO = false;
        FACEBOOK = false;
        SHARE_PDF = false;
        SHOW_WAIT = false;
        SHOW_SPLASH = false;
        EVENTI_LIST_ASC = false;
        ALLOW_NEW_USER = false;
        USE_SOCIAL_LOGIN = false;
        CAN_USER_LOGIN = false;
        USE_QRCODE_LOGIN = false;
        NETWORKING = false;
        BOOKMARKS = false;
        CENTER_HOME_BUTTONS = false;
        CAN_SKIP_AUTHENTICATION = false;
        PLAY_STORE = false;
        USE_YOUTUBE_DIGIVENTS_SERVICE = false;
        CAN_DOWNLOAD_ALL_DOCUMENTS = false;
        ALLOW_CONTENT_RATING = false;
        PROFILE_EDITABLE = false;
        SIDE_MENU_SHOW_PROFILE = false;
        SIDE_MENU_SHOW_MESSAGE = false;
        SIDE_MENU_SHOW_MYAGENDA = false;
        SIDE_MENU_SHOW_MYQRCODE = false;
        ALLOW_PROFILE_COMPLETION = false;
        LEAD_RETRIEVAL = false;
        LOGIN_WITH_PASSWORD = false;
        ALLOW_EDIT_PROFILE_PICTURE = false;
        SOCIAL_FILTER_POSTS = false;
        USE_PRIVACY_WEB = false;
        TABBED_AGENDA = false;
        SIDEMENU_HIDE_HOME_BUTTONS = false;
        CAMBIO_PWD = false;
        ASK_PWD = false;
        CREDITS = false;

        TORCH_FREQUENCY = 0;
        POLLING_FREQUENCY = 0;
        FLASH_ON_TIME = 0;
        // Used by Utility.buildPushChannel as the only channel when the user has no groups.
        GRUPPO_0_ID = 13758;
        MAX_RATING = 5;

        FLASH_TEXT = "";
        APP_TOPBAR_TITLE = "";
        PRIVACY_TEXT = "";

        BUTTON_ACTIVATION_DATE = null;
    }
}
