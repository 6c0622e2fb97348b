package com.raltalix.digivents.domain.models;

/**
 * A beacon of the event (Tipo=Beacon) with the message sent once when it is detected. Stato
 * tells whether the beacon is active; PreferenceSaveTag is the key that remembers the message as
 * sent.
 */
public class Beacon {

    private long Id;
    private String Uuid;
    private int Major;
    private int Minor;
    private int Proximity;
    private String Nome;
    private String Titolo;
    private String Messaggio;
    private boolean Stato;
    private String PreferenceSaveTag;

    public long getId() {
        return Id;
    }

    public String getUuid() {
        return Uuid;
    }

    public int getMajor() {
        return Major;
    }

    public int getMinor() {
        return Minor;
    }

    public int getProximity() {
        return Proximity;
    }

    public String getNome() {
        return Nome;
    }

    public String getTitolo() {
        return Titolo;
    }

    public String getMessaggio() {
        return Messaggio != null ? Messaggio : "";
    }

    public boolean isStato() {
        return Stato;
    }

    public String getPreferenceSaveTag() {
        return PreferenceSaveTag;
    }
}
