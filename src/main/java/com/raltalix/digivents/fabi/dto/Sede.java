/*
 * An office location record that Gson fills from upper-case JSON keys through @SerializedName, and
 * that toObject turns into a display map. The map always holds Id, object type 0 and a
 * left-aligned title made of "Sede di " plus the city. Address, phone, fax, email and responsabile
 * are added only when non-blank, each as left-aligned TESTO, and most of them carry a label
 * prefix. Latitude, longitude and localita are held on the object but never put in the map.
 */
package com.raltalix.digivents.fabi.dto;

import com.google.gson.annotations.SerializedName;
import com.raltalix.digivents.synchro.PositionPreserveMap;

import java.util.Map;

public class Sede {

    /**
     * The JSON key "SAB" fills citta, so the field name does not match the key; a change to the
     * key must be made here, not by renaming the field.
     */
    @SerializedName("SAB")
    private String citta;

    @SerializedName("LOCALITA")
    private String localita;

    @SerializedName("INDIRIZZO")
    private String indirizzo;

    @SerializedName("TELEFONO")
    private String telefono;

    @SerializedName("FAX")
    private String fax;

    @SerializedName("EMAIL")
    private String email;

    @SerializedName("RESPONSABILI")
    private String responsabile;

    /**
     * Primitive doubles: when the key is absent from the JSON, the coordinates stay 0.0 instead of
     * null.
     */
    @SerializedName("LATITUDINE")
    private double latitudine;

    @SerializedName("LONGITUDINE")
    private double longitudine;

    public Sede() {
    }

    public String getCitta() {
        return citta;
    }

    public void setCitta(String citta) {
        this.citta = citta;
    }

    public String getLocalita() {
        return localita;
    }

    public void setLocalita(String localita) {
        this.localita = localita;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getResponsabile() {
        return responsabile;
    }

    public void setResponsabile(String responsabile) {
        this.responsabile = responsabile;
    }

    public double getLatitudine() {
        return latitudine;
    }

    public void setLatitudine(double latitudine) {
        this.latitudine = latitudine;
    }

    public double getLongitudine() {
        return longitudine;
    }

    public void setLongitudine(double longitudine) {
        this.longitudine = longitudine;
    }

    public Map<String, Object> toObject(long id) {
        final PositionPreserveMap obj = new PositionPreserveMap();
        obj.put("Id", id);
        obj.put("IdTipoOggetto", 0L);
        // A null city gives the title "Sede di null", because string concatenation writes null as
        // that literal text.
        obj.put("titolo", "Sede di " + getCitta());
        obj.put("titolo@@titolo", true);
        obj.put("titolo@@preview", true);
        obj.put("titolo@@allineamento", "L");
        obj.put("titolo@@type", "TESTO");

        // Whitespace-only values are skipped; for example, an indirizzo of "  " adds no indirizzo
        // keys. Non-blank values are stored untrimmed.
        if (indirizzo != null && indirizzo.trim().length() > 0) {
            obj.put("indirizzo", getIndirizzo());
            obj.put("indirizzo@@type", "TESTO");
            obj.put("indirizzo@@allineamento", "L");
        }
        if (telefono != null && telefono.trim().length() > 0) {
            // The stored value carries its label, e.g. a telefono of "123" is stored as "Telefono:
            // 123".
            obj.put("telefono", "Telefono: " + getTelefono());
            obj.put("telefono@@type", "TESTO");
            obj.put("telefono@@allineamento", "L");
        }
        if (fax != null && fax.trim().length() > 0) {
            obj.put("fax", "Fax: " + getFax());
            obj.put("fax@@type", "TESTO");
            obj.put("fax@@allineamento", "L");
        }
        if (email != null && email.trim().length() > 0) {
            obj.put("email", "Email: " + getEmail());
            obj.put("email@@type", "TESTO");
            obj.put("email@@allineamento", "L");
        }

        if (responsabile != null && responsabile.trim().length() > 0) {
            // A non-blank responsabile is shown under the plural label "Responsabili: ".
            obj.put("responsabile", "Responsabili: " + getResponsabile());
            obj.put("responsabile@@type", "TESTO");
            obj.put("responsabile@@allineamento", "L");
        }

        return obj;
    }

}
