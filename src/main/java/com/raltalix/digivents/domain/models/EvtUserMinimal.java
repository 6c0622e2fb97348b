/*
 * A trimmed user record stored in the local ORMLite table "evt_user_minimal" and read from JSON
 * through its @Expose fields. Fields without a columnName use ORMLite's default column name, the
 * field name. String getters return "" for null, except getPictureUrl, which returns the raw value
 * without EvtUser's base-URL resolution. FullName and ReversedFullName are stored values, not
 * derived here. getInsertType maps the stored ordinal onto the nested enum, and isHostess tests
 * the user name.
 */
package com.raltalix.digivents.domain.models;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "evt_user_minimal")
public class EvtUserMinimal extends DomainModel {

    /**
     * Marks the primary key, so records with the same Id map to one row.
     */
    @DatabaseField(columnName = "id", id = true)
    @Expose
    private long Id;

    @DatabaseField(columnName = "nome")
    @Expose
    private String Nome;

    @DatabaseField(columnName = "cognome")
    @Expose
    private String Cognome;

    @DatabaseField(columnName = "qr_code")
    @Expose
    private String QrCode;

    @DatabaseField
    @Expose
    private String Azienda;

    @DatabaseField
    @Expose
    private String Ruolo;

    @DatabaseField
    @Expose
    private String Tag;

    @DatabaseField
    @Expose
    private String groups;

    @DatabaseField
    @Expose
    private String Email;

    @DatabaseField
    @Expose
    private boolean Chat;

    @DatabaseField
    @Expose
    private String User;

    @DatabaseField
    @Expose
    private String Twitter;

    @DatabaseField
    @Expose
    private String Facebook;

    @DatabaseField
    @Expose
    private String Linkedin;

    @DatabaseField(columnName = "google_plus")
    @Expose
    private String GooglePlus;

    @DatabaseField
    @Expose
    private String Youtube;

    @DatabaseField
    @Expose
    private String Instagram;

    @DatabaseField
    @Expose
    private String Url;

    @DatabaseField(columnName = "picture_url")
    @Expose
    private String PictureUrl;

    @DatabaseField(columnName = "id_evento")
    @Expose
    private long IdEvento;

    @DatabaseField(columnName = "date_first_login")
    @Expose
    private Date DateFirstLogin;

    /**
     * Stored precomputed, unlike EvtUser.getFullName, which builds the name from its parts on each
     * call.
     */
    @DatabaseField(columnName = "full_name")
    @Expose
    private String FullName;

    @DatabaseField(columnName = "reversed_full_name")
    @Expose
    private String ReversedFullName;

    /**
     * Holds an ordinal of the nested EvtUserInsertType, not a key into another table.
     */
    @DatabaseField(columnName = "id_insert_type")
    @Expose
    private int IdInsertType;

    public long getId() {
        return Id;
    }

    public String getNome() {
        return Nome != null ? Nome : "";
    }

    public String getCognome() {
        return Cognome != null ? Cognome : "";
    }

    public String getPictureUrl() {
        return PictureUrl;
    }

    public long getIdEvento() {
        return IdEvento;
    }

    public Date getDateFirstLogin() {
        return DateFirstLogin;
    }

    public String getFullName() {
        return FullName != null ? FullName : "";
    }

    public String getReversedFullName() {
        return ReversedFullName != null ? ReversedFullName : "";
    }

    public String getGroups() {
        return groups != null ? groups : "";
    }


    public String getEmail() {
        return Email != null ? Email : "";
    }

    public String getAzienda() {
        return Azienda != null ? Azienda : "";
    }

    public String getRuolo() {
        return Ruolo != null ? Ruolo : "";
    }

    public String getTag() {
        return Tag != null ? Tag : "";
    }

    public boolean isChat() {
        return Chat;
    }

    public String getUser() {
        return User != null ? User : "";
    }

    public String getQrCode() {
        return QrCode != null ? QrCode : "";
    }

    public String getTwitter() {
        return Twitter != null ? Twitter : "";
    }

    public String getFacebook() {
        return Facebook != null ? Facebook : "";
    }

    public String getLinkedin() {
        return Linkedin != null ? Linkedin : "";
    }

    public String getGooglePlus() {
        return GooglePlus != null ? GooglePlus : "";
    }

    public String getYoutube() {
        return Youtube != null ? Youtube : "";
    }

    public String getInstagram() {
        return Instagram != null ? Instagram : "";
    }

    public String getUrl() {
        return Url != null ? Url : "";
    }

    /**
     * Indexes values() directly, so 5 gives APP. Any value outside 0 to 6 throws
     * ArrayIndexOutOfBoundsException instead of mapping to Undefined.
     */
    public EvtUserMinimal.EvtUserInsertType getInsertType() {
        return EvtUserInsertType.values()[IdInsertType];
    }

    /**
     * Case-insensitive substring test on the user name, so "Hostess01" and "staff_HOSTESS" both
     * match. A null User becomes "" through getUser and yields false.
     */
    public boolean isHostess() {
        return getUser().toLowerCase().contains("hostess");
    }

    /**
     * Its constants are in the same order as EvtUser.EvtUserInsertType, which keeps stored
     * ordinals meaning the same thing in both classes.
     */
    public enum EvtUserInsertType {
        Undefined,
        CMS_Manual,
        CMS_Import,
        RegistrationForm,
        API,
        APP,
        CheckIn
    }
}
