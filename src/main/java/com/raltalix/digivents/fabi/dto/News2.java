/*
 * A news variant whose title comes from descrizione, whose subtitle is its date formatted as text,
 * and whose image falls back from logo to immagine to a fixed default URL. It keeps its own
 * immagine and data fields and overrides their accessors. The parent's toObject reads values
 * through the getters, so it picks up these values. toObject then adds the subtitle and pdf
 * entries to the parent's map.
 */
package com.raltalix.digivents.fabi.dto;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class News2 extends News {

    private String argomento;

    private String tipo;

    private String descrizione;

    private String pdf;

    private String logo;

    private String immagine;

    private Date data;

    /**
     * Prints the day as two digits, the full month name in the device's default locale and a
     * four-digit year.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");


    @Override
    public String getTitolo() {
        return descrizione != null ? descrizione : "";
    }

    @Override
    public String getSottotitolo() {
        // A null date gives an empty subtitle rather than null.
        return getData() != null ? sdf.format(getData()) : "";
    }

    @Override
    public String getImmagine() {
        // A whitespace-only logo counts as absent, so immagine is used. If both are blank or null,
        // the fixed default is returned, so this getter never returns null.
        if (logo != null && logo.trim().length() != 0) {
            return logo;
        }
        if (immagine != null && immagine.trim().length() != 0) {
            return immagine;
        }
        return "https://cms.eventapp.example/public/logo.png";
    }


    @Override
    public void setImmagine(String immagine) {
        this.immagine = immagine;
    }

    public String getArgomento() {
        return argomento;
    }

    public void setArgomento(String argomento) {
        this.argomento = argomento;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    @Override
    public Date getData() {
        return data;
    }

    @Override
    public void setData(Date data) {
        this.data = data;
    }

    @Override
    public Map<String, Object> toObject(long id) {
        final Map<String, Object> obj = super.toObject(id);

        obj.put("sottotitolo", getSottotitolo());
        obj.put("sottotitolo@@preview", true);
        obj.put("sottotitolo@@type", "TESTO");

        // pdf is put as stored, so the key is present even when its value is null.
        obj.put("fabipdf", pdf);

        return obj;
    }
}
