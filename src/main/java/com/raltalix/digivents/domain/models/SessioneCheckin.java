package com.raltalix.digivents.domain.models;

import java.util.Date;

/**
 * A check-in session (Tipo=CheckInSessione). Sessions with a beacon uuid are watched for beacon
 * check-in, booking sessions are listed in the objects that book them. Serialized with Gson as the
 * "Sessione" of an offline check-in, so CheckinPostMessage and CheckoutPostMessage keep the
 * server's text (a JSON array of Culture/Valore).
 */
public class SessioneCheckin implements Cloneable {

    private long Id;
    private String Nome;
    private String Descrizione;
    private String Location;
    private Date Sessione_ValidoDal;
    private Date Sessione_ValidoAl;
    private String BeaconsUuid;
    private int BeaconsMajor;
    private int BeaconsMinor;
    private boolean BeaconsRequiredUserPhoto;
    private boolean CanCheckOut;
    private boolean Booking;
    private boolean StatoGenerale;
    private String CheckinPostMessage;
    private String CheckoutPostMessage;

    public long getId() {
        return Id;
    }

    public String getNome() {
        return Nome != null ? Nome : "";
    }

    public String getDescrizione() {
        return Descrizione;
    }

    public String getLocation() {
        return Location;
    }

    public Date getSessione_ValidoDal() {
        return Sessione_ValidoDal;
    }

    public void setSessione_ValidoDal(Date sessione_ValidoDal) {
        Sessione_ValidoDal = sessione_ValidoDal;
    }

    public Date getSessione_ValidoAl() {
        return Sessione_ValidoAl;
    }

    public void setSessione_ValidoAl(Date sessione_ValidoAl) {
        Sessione_ValidoAl = sessione_ValidoAl;
    }

    public String getBeaconsUuid() {
        return BeaconsUuid;
    }

    public int getBeaconsMajor() {
        return BeaconsMajor;
    }

    public int getBeaconsMinor() {
        return BeaconsMinor;
    }

    public boolean isBeaconsRequiredUserPhoto() {
        return BeaconsRequiredUserPhoto;
    }

    public boolean isCanCheckOut() {
        return CanCheckOut;
    }

    public boolean isBooking() {
        return Booking;
    }

    public boolean isStatoGenerale() {
        return StatoGenerale;
    }

    /**
     * Shallow copy: the copy shares the Date instances, so the callers set new dates on it
     * rather than changing the shared ones.
     */
    @Override
    public SessioneCheckin clone() {
        try {
            return (SessioneCheckin) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
