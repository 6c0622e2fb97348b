package com.raltalix.digivents.domain.models;

import java.util.Date;

/**
 * Cache state of one section: useCache is true when the local copy is as recent as the server's,
 * and ultimoAggiornamento is the server's date of the section (null when offline).
 */
public class CacheControl {

    /**
     * The names are the "Sezione" strings of the server's CacheControl table.
     */
    public enum Sezione {
        SplashScreen,
        Sfondo,
        Header,
        Font,
        Tasti,
        Parametri,
        Contenuti,
        Repository,
        Agenda,
        SessioniCheckin,
        Beacon,
        EvtUserChat,
        Gallery,
        EvtUserProfile
    }

    private boolean useCache;
    private Date ultimoAggiornamento;
    private Sezione sezione;

    public CacheControl(boolean useCache, Date ultimoAggiornamento, Sezione sezione) {
        this.useCache = useCache;
        this.ultimoAggiornamento = ultimoAggiornamento;
        this.sezione = sezione;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public Date getUltimoAggiornamento() {
        return ultimoAggiornamento;
    }

    public Sezione getSezione() {
        return sezione;
    }
}
