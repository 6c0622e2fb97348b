/*
 * Holds an event attendee's profile as Gson-exposed fields and turns stored values into
 * display-ready forms. Getters for Email, Azienda, Ruolo, Tag, QrCode and UserKey return an empty
 * string for null. The picture getters also resolve relative paths against
 * ApplicationData_V2.DIGIVENTS_API_URL. The two date getters accept either a "/Date(millis)/"
 * string or "yyyy-MM-dd'T'HH:mm:ss" text. getFullName and getFullAzienda combine fields into
 * labels, and toJson builds an outgoing payload with a subset of the fields plus the ExtraDati
 * list serialized by Gson.
 */
package com.raltalix.digivents.domain.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.Expose;
import com.raltalix.digivents.application.ApplicationData_V2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EvtUser extends DomainModel {

    /**
     * Starts true, so chat stays enabled for a user built in code or read from JSON that omits the
     * key, since Gson fills this class through its no-argument constructor.
     */
    @Expose
    protected boolean Chat = true;

    public String getUser() {
        return User;
    }

    public void setUser(String user) {
        User = user;
    }

    public String getNome() {
        return Nome;
    }

    public void setNome(String nome) {
        Nome = nome;
    }

    public String getCognome() {
        return Cognome;
    }

    public void setCognome(String cognome) {
        Cognome = cognome;
    }

    /**
     * The getter returns an empty string for null, but toJson reads the field directly and needs
     * it non-null.
     */
    public String getEmail() {
        return Email == null ? "" : Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getPass() {
        return Pass;
    }

    public void setPass(String pass) {
        Pass = pass;
    }

    public long getIdEvento() {
        return IdEvento;
    }

    public void setIdEvento(long idEvento) {
        IdEvento = idEvento;
    }

    @Expose
    protected String User;

    @Expose
    protected String Pass;

    @Expose
    protected String Nome;

    @Expose
    protected String Cognome;

    @Expose
    protected String Azienda;

    @Expose
    protected String Ruolo;

    @Expose
    protected String Tag;

    @Expose
    protected String QrCode;

    @Expose
    protected String DateFirstLogin;

    @Expose
    protected String DateLastLogin;

    @Expose
    protected String Email;

    @Expose
    protected String UserKey;

    @Expose
    protected String UDID;

    @Expose
    protected boolean Attivo;

    /**
     * Resolves the stored path in order. Null or "icon-user" in any letter case gives an empty
     * string. A non-empty value not starting with "http" (case-insensitive, so "https" also
     * passes) gets the API base URL and a slash prepended, so "img/a.png" becomes
     * DIGIVENTS_API_URL + "/img/a.png". Empty strings and absolute URLs come back unchanged.
     */
    public String getPictureUrl() {

        return PictureUrl == null ? "" : // empty if null
                PictureUrl.equalsIgnoreCase("icon-user") ? // empty if no url
                        "" :
                        !PictureUrl.isEmpty() && !PictureUrl.toLowerCase().startsWith("http") ?
                                ApplicationData_V2.DIGIVENTS_API_URL + "/" + PictureUrl :
                                PictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        PictureUrl = pictureUrl;
    }

    @Expose
    protected String PictureUrl;

    @Expose
    protected String PictureUrlCheckIn;

    @Expose
    protected String DataScadenzaPassword;

    @Expose
    protected String DataCessazioneUtente;

    /**
     * Stores an ordinal, so the default is 5 (APP), and reordering EvtUserInsertType would
     * silently change what this number means.
     */
    @Expose
    protected long IdInsertType = EvtUserInsertType.APP.ordinal();

    @Expose
    protected boolean CreatoInApp;

    /**
     * Applies the same rules as getPictureUrl to the check-in picture, so "icon-user" also yields
     * an empty string here.
     */
    public String getCheckInPictureUrl() {
        return PictureUrlCheckIn == null ? "" : // empty if null
                PictureUrlCheckIn.equalsIgnoreCase("icon-user") ? // empty if no url
                        "" :
                        !PictureUrlCheckIn.isEmpty() && !PictureUrlCheckIn.toLowerCase().startsWith("http") ?
                                ApplicationData_V2.DIGIVENTS_API_URL + "/" + PictureUrlCheckIn :
                                PictureUrlCheckIn;
    }

    public void setCheckInPictureUrl(String pictureUrl) {
        PictureUrlCheckIn = pictureUrl;
    }

    /**
     * Accepts two formats. A value containing "/Date(" has both markers stripped, so
     * "/Date(1500000000000)/" becomes 1500000000000 milliseconds since the epoch; the text left
     * between the markers must be a plain number for Long.parseLong. Any other text is parsed as
     * "yyyy-MM-dd'T'HH:mm:ss" in the default time zone, and trailing text after the seconds is
     * ignored. Null, empty or unparseable text gives a null Date.
     */
    public Date getDataScadenzaPassword() {

        String cleared = DataScadenzaPassword == null ? "" : DataScadenzaPassword;

        if (cleared.contains("/Date(")) {

            String mSecondsString = cleared.isEmpty() ? "0" : cleared.replace("/Date(", "").replace(")/", "");
            return new Date(Long.parseLong(mSecondsString));
        } else {

            Date dt = null;
            // Created on each call because SimpleDateFormat is not thread-safe; sharing one
            // instance would need synchronization.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                dt = sdf.parse(cleared);
            } catch (ParseException ex) {
            }

            return dt;
        }
    }

    /**
     * Parses DataCessazioneUtente with the same two-format rules as getDataScadenzaPassword,
     * returning null when the text is missing or does not match.
     */
    public Date getDataCessazioneUtente() {

        String cleared = DataCessazioneUtente == null ? "" : DataCessazioneUtente;

        if (cleared.contains("/Date(")) {

            String mSecondsString = cleared.isEmpty() ? "0" : cleared.replace("/Date(", "").replace(")/", "");
            return new Date(Long.parseLong(mSecondsString));
        } else {

            Date dt = null;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                dt = sdf.parse(cleared);
            } catch (ParseException ex) {
            }

            return dt;
        }
    }

    public String getAzienda() {
        return Azienda == null ? "" : Azienda;
    }

    public void setAzienda(String azienda) {
        Azienda = azienda;
    }

    public String getRuolo() {
        return Ruolo == null ? "" : Ruolo;
    }

    public void setRuolo(String ruolo) {
        Ruolo = ruolo;
    }

    public String getTag() {
        return Tag == null ? "" : Tag;
    }

    public void setTag(String tag) {
        Tag = tag;
    }

    public String getQrCode() {
        return QrCode == null ? "" : QrCode;
    }

    public void setCreatoInApp(boolean creatoInApp) {
        CreatoInApp = creatoInApp;
    }

    @Expose
    protected String Bio;

    @Expose
    protected String Url;

    @Expose
    protected String Twitter;

    @Expose
    protected String Facebook;

    @Expose
    protected String Linkedin;

    @Expose
    protected String GooglePlus;

    @Expose
    protected String Youtube;

    @Expose
    protected String Instagram;

    public String getBio() {
        return Bio;
    }

    public void setBio(String bio) {
        Bio = bio;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getTwitter() {
        return Twitter;
    }

    public void setTwitter(String twitter) {
        Twitter = twitter;
    }

    public String getFacebook() {
        return Facebook;
    }

    public void setFacebook(String facebook) {
        Facebook = facebook;
    }

    public String getLinkedin() {
        return Linkedin;
    }

    public void setLinkedin(String linkedin) {
        Linkedin = linkedin;
    }

    public String getGooglePlus() {
        return GooglePlus;
    }

    public void setGooglePlus(String googlePlus) {
        GooglePlus = googlePlus;
    }

    public String getYoutube() {
        return Youtube;
    }

    public void setYoutube(String youtube) {
        Youtube = youtube;
    }

    public String getInstagram() {
        return Instagram;
    }

    public void setInstagram(String instagram) {
        Instagram = instagram;
    }

    @Expose
    protected long Id;

    /**
     * The field name is lowercase, so Gson reads and writes it under the JSON key "groups", while
     * the other fields use their capitalized names.
     */
    public String getGroups() {
        return groups;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    @Expose
    protected String groups;

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    @Expose
    protected long IdEvento;

    public boolean isChat() {
        return Chat;
    }

    public void setChat(boolean chat) {
        Chat = chat;
    }

    /**
     * Joins Nome and Cognome with a space and trims the result, so Nome "Ada" with a null Cognome
     * gives "Ada". When both are empty or null, it falls back to User, and a null User ends as "".
     */
    public String getFullName() {

        String cognome = getCognome() == null ? "" : getCognome();
        String nome = getNome() == null ? "" : getNome();

        String name = (nome + " " + cognome).trim().isEmpty()
                ? getUser() : (nome + " " + cognome).trim();

        return name == null ? "" : name;
    }

    /**
     * Builds "Azienda - Ruolo" when both are present, for example "Sales" and "Manager" give
     * "Sales - Manager". When only one is present it returns that one alone, and with neither it
     * returns "".
     */
    public String getFullAzienda() {

        String azienda = getAzienda() == null ? "" : getAzienda();
        String ruolo = getRuolo() == null ? "" : getRuolo();

        String aziendaCompleta = "";

        if (!azienda.isEmpty() && !ruolo.isEmpty()) {
            aziendaCompleta = azienda + " - " + ruolo;
        } else if (!azienda.isEmpty() && ruolo.isEmpty()) {
            aziendaCompleta = azienda;
        } else if (azienda.isEmpty() && !ruolo.isEmpty()) {
            aziendaCompleta = ruolo;
        } else {
            aziendaCompleta = "";
        }

        return aziendaCompleta;
    }

    /**
     * Starts as an empty list rather than null, so toJson always writes an array. extraDati()
     * hands out this same list, so callers that add to it change what toJson sends.
     */
    @Expose
    protected List<EvtUserExtra> ExtraDati = new ArrayList<>();

    public List<EvtUserExtra> extraDati() {
        return ExtraDati;
    }

    /**
     * Checks only for null, so an empty date string still counts as a user who has already logged
     * in.
     */
    public boolean isFirstLogin() {
        return this.DateFirstLogin == null;
    }

    public String getUserKey() {

        return this.UserKey != null ? UserKey : "";
    }

    /**
     * Only ordinals are stored in IdInsertType, so new constants must go at the end to keep
     * existing values valid.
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

    /**
     * Hand-built payload with a subset of the fields. Tag, QrCode, the date fields, UserKey and
     * the other social fields are left out. JsonPrimitive does not accept null, so the string
     * fields from User to Email must be set before calling. PictureUrl and the social fields
     * below are written as JSON null when unset.
     */
    public JsonObject toJson() {

        JsonObject obj = new JsonObject();

        obj.add("Id", new JsonPrimitive(Id));
        obj.add("IdEvento", new JsonPrimitive(IdEvento));
        obj.add("User", new JsonPrimitive(User));
        obj.add("Pass", new JsonPrimitive(Pass));
        obj.add("Nome", new JsonPrimitive(Nome));
        obj.add("Cognome", new JsonPrimitive(Cognome));
        obj.add("Azienda", new JsonPrimitive(Azienda));
        obj.add("Ruolo", new JsonPrimitive(Ruolo));
        obj.add("Email", new JsonPrimitive(Email));
        obj.addProperty("PictureUrl", PictureUrl);

        obj.add("Chat", new JsonPrimitive(Chat));

        obj.addProperty("Instagram", Instagram);
        obj.addProperty("Twitter", Twitter);
        obj.addProperty("Linkedin", Linkedin);
        obj.addProperty("Facebook", Facebook);

        // This Gson has no excludeFieldsWithoutExposeAnnotation, so every non-transient field of
        // EvtUserExtra is written, and any Date fields use the given pattern.
        final Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        // aggiungo la serializzazione del campo ExtraDati
        JsonElement element = gson.toJsonTree(ExtraDati);
        // An empty ExtraDati becomes an empty JSON array, not an absent key.
        obj.add("ExtraDati", element);

        return obj;
    }

    @Expose
    protected boolean Partecipante;
}
