/*
 * Takes the event, user and device ids from the application data at construction, next to the
 * module and content the caller names, so a record is complete as soon as it is built.
 */
package com.raltalix.digivents.domain.models;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.ui.components.StatsManager;

import java.util.Date;

/**
 * One usage record (a module or a content opened) queued by StatsManager and sent as JSON.
 */
public class Statistica {

    private long IdEvento;
    private long IdUtente;
    private String UDID;
    private long IdModulo;
    private String TipoModulo;
    private long IdContenuto;
    private String TipoContenuto;
    private Date Data;

    public Statistica(Digivents digivents, long idModulo, StatsManager.StatsType tipoModulo, long idContenuto, StatsManager.StatsType tipoContenuto) {
        IdEvento = digivents.getApplicationData().ID_EVENTO();
        IdUtente = digivents.getApplicationData().ID_USER();
        UDID = digivents.getApplicationData().DEVICE_ID();
        IdModulo = idModulo;
        TipoModulo = tipoModulo.toString();
        IdContenuto = idContenuto;
        // Both StatsType values are kept by their toString text, so a null type throws
        // NullPointerException here.
        TipoContenuto = tipoContenuto.toString();
        // The time recorded is when the record is created, not when it is sent.
        Data = new Date();
    }
}
