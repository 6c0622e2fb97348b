/*
 * Holds a news item's title, subtitle, text, image and date, and turns it into a key-value map for
 * display. toObject reads every value through the getters, so a subclass that overrides them
 * changes what lands in the map. Keys with an "@@" suffix carry display attributes such as type,
 * alignment, preview or full width for the field named before the suffix.
 */
package com.raltalix.digivents.fabi.dto;

import android.text.Html;

import com.raltalix.digivents.synchro.PositionPreserveMap;

import java.util.Date;
import java.util.Map;

public class News {

    private String titolo;

    private String sottotitolo;

    private String testo;

    private String immagine;

    private Date data;

    public News() {
    }

    public String getTitolo() {
        // A null title comes back as an empty string, and subtitle and text do the same; image and
        // date are returned as stored, possibly null.
        return titolo != null ? titolo : "";
    }

    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }

    public String getSottotitolo() {
        return sottotitolo != null ? sottotitolo : "";
    }

    public void setSottotitolo(String sottotitolo) {
        this.sottotitolo = sottotitolo;
    }

    public String getTesto() {
        return testo != null ? testo : "";
    }

    public void setTesto(String testo) {
        this.testo = testo;
    }

    public String getImmagine() {
        return immagine;
    }

    public void setImmagine(String immagine) {
        this.immagine = immagine;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public Map<String, Object> toObject(long id) {
        final PositionPreserveMap<String, Object> obj = new PositionPreserveMap<>();
        obj.put("Id", id);
        obj.put("IdTipoOggetto", 0L);

        obj.put("immagine", getImmagine());
        obj.put("immagine@@fullWidth", true);
        obj.put("immagine@@preview", true);
        obj.put("immagine@@type", "IMMAGINE");

        // The title goes through Html.fromHtml and back to a string, so tags are stripped and
        // entities decoded, e.g. "A &amp; B" becomes "A & B"; the text field below keeps its
        // markup.
        obj.put("titolo", Html.fromHtml(getTitolo()).toString());
        obj.put("titolo@@titolo", true);
        obj.put("titolo@@preview", true);
        obj.put("titolo@@allineamento", "C");
        obj.put("titolo@@type", "TESTO");

        obj.put("testo", getTesto());
        obj.put("testo@@type", "MULTILINE");
        obj.put("testo@@allineamento", "L");

        obj.put("fabinews", 1);

        return obj;
    }

}
