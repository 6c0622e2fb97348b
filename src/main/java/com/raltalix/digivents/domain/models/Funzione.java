/*
 * A plain data holder for one app function of an event: name, image, order, type string, the
 * TipoOggetto kinds it covers, and whether it shows on the home screen or in the side menu. It
 * does not extend DomainModel and has no persistence annotations. Strings and the list start
 * non-null, but the setters accept null.
 */
package com.raltalix.digivents.domain.models;

import java.util.ArrayList;
import java.util.List;

public class Funzione {

    private long Id;
    private long IdEvento;
    private String Nome = "";
    private String Immagine = "";
    private long Ordine;
    /**
     * The getter returns this live list and the setter stores the given reference without copying
     * it.
     */
    private List<TipoOggetto> TipiOggetto = new ArrayList<>();
    private String Tipo = "";
    private boolean VisibileInHome;
    private boolean VisibileInSideMenu;

    public long getIdEvento() {
        return IdEvento;
    }

    public void setIdEvento(final long idEvento) {
        IdEvento = idEvento;
    }

    public String getNome() {
        return Nome;
    }

    public void setNome(final String nome) {
        Nome = nome;
    }

    public String getImmagine() {
        return Immagine;
    }

    public void setImmagine(String immagine) {
        Immagine = immagine;
    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public List<TipoOggetto> getTipiOggetto() {
        return TipiOggetto;
    }

    public void setTipiOggetto(final List<TipoOggetto> tipiOggetto) {
        TipiOggetto = tipiOggetto;
    }

    public String getTipo() {
        return Tipo;
    }

    public void setTipo(String tipo) {
        Tipo = tipo;
    }

    public long getOrdine() {
        return Ordine;
    }

    public void setOrdine(long ordine) {
        Ordine = ordine;
    }

    /**
     * Nothing in this class sets the two visibility flags, so they stay false unless
     * deserialization fills them.
     */
    public boolean isShowInHome() {
        return VisibileInHome;
    }

    public boolean isShowInSideMenu() {
        return VisibileInSideMenu;
    }
}
