/*
 * Takes the event, user and device ids from the application data at construction, together with
 * the rated content and the vote. The object has no accessors and is complete once built.
 */
package com.raltalix.digivents.domain.models;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.ui.components.StatsManager;

import java.util.Date;

/**
 * A rating given by the user to a content, queued by StatsManager and sent as JSON.
 */
public class Valutazione {

    private long IdEvento;
    private long IdUtente;
    private String UDID;
    private String TipoContenuto;
    private long IdContenuto;
    private int Voto;
    private Date Data;

    public Valutazione(Digivents digivents, StatsManager.StatsType tipoContenuto, long idContenuto, int voto) {
        IdEvento = digivents.getApplicationData().ID_EVENTO();
        IdUtente = digivents.getApplicationData().ID_USER();
        UDID = digivents.getApplicationData().DEVICE_ID();
        TipoContenuto = tipoContenuto.toString();
        IdContenuto = idContenuto;
        // The vote is stored exactly as given, with no range check, and Data is the moment the
        // rating is created.
        Voto = voto;
        Data = new Date();
    }
}
