/*
 * Holds one content type as the exports deliver it, together with the objects that belong to it.
 * Only Id, IdTipoOggetto, the name and base parts split out of Descrizione, and Oggetti have
 * setters. The other fields can only be read through their getters.
 */
package com.raltalix.digivents.domain.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A content type (module). Read from the TipoOggetto export, where Descrizione holds
 * "NomeTipoOggetto@TipoBaseTipoOggetto", and from the AssFunzioniTipoOggetto export, which links
 * a type to a Funzione. Oggetti holds the content objects of the type.
 */
public class TipoOggetto {

    private long Id;
    private long IdFunzione;
    private long IdTipoOggetto;
    private String Descrizione;
    private String NomeTipoOggetto;
    /**
     * Starts empty rather than null, unlike the other strings, so callers comparing the base type
     * need no null check until a value is set.
     */
    private String TipoBaseTipoOggetto = "";
    private String LabelTipoOggetto;
    private String Label;
    private String Tag;
    private long Ordine;
    private boolean Rating;
    private boolean MostraHeader;
    private boolean RichiedeLogin;
    /**
     * Starts as an empty list, so a type with no objects gives an empty list and not null.
     */
    private List<Map<String, Object>> Oggetti = new ArrayList<Map<String, Object>>();

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public long getIdFunzione() {
        return IdFunzione;
    }

    public long getIdTipoOggetto() {
        return IdTipoOggetto;
    }

    public void setIdTipoOggetto(long idTipoOggetto) {
        IdTipoOggetto = idTipoOggetto;
    }

    public String getDescrizione() {
        return Descrizione;
    }

    public String getNomeTipoOggetto() {
        return NomeTipoOggetto;
    }

    public void setNomeTipoOggetto(String nomeTipoOggetto) {
        NomeTipoOggetto = nomeTipoOggetto;
    }

    public String getTipoBaseTipoOggetto() {
        return TipoBaseTipoOggetto;
    }

    public void setTipoBaseTipoOggetto(String tipoBaseTipoOggetto) {
        TipoBaseTipoOggetto = tipoBaseTipoOggetto;
    }

    public String getLabelTipoOggetto() {
        return LabelTipoOggetto;
    }

    public String getLabel() {
        return Label;
    }

    public String getTag() {
        return Tag;
    }

    public long getOrdine() {
        return Ordine;
    }

    public boolean isRating() {
        return Rating;
    }

    public boolean isMostraHeader() {
        return MostraHeader;
    }

    public boolean isRichiedeLogin() {
        return RichiedeLogin;
    }

    /**
     * Returns the list itself, not a copy, so rows added or removed through it change this type.
     */
    public List<Map<String, Object>> getOggetti() {
        return Oggetti;
    }

    /**
     * Replaces the whole list; passing null makes getOggetti return null.
     */
    public void setOggetti(List<Map<String, Object>> oggetti) {
        Oggetti = oggetti;
    }
}
