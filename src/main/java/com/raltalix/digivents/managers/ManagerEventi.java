/*
 * Holds the currently selected event and mirrors its id in preferences. setEvento first runs
 * unload, which zeroes the stored id and drops the reference, then stores the new id and object.
 * load drops only the in-memory reference and leaves preferences as they are.
 */
package com.raltalix.digivents.managers;

import com.raltalix.digivents.ApplicationManager;
import com.raltalix.digivents.domain.models.Evento;

public class ManagerEventi {

    private ApplicationManager appManager;

    private long idEvento;
    private Evento current;
    public ManagerEventi(ApplicationManager appManager) {
        this.appManager = appManager;
    }

    public void load() {
        current = null;
    }

    public void unload() {
        appManager.getPreferences().eventId(0L);
        current = null;
    }

    public void setEvento(Evento evento) {
        unload();
        appManager.getPreferences().eventId(evento.getId());
        current = evento;
    }

    public Evento getCurrent() {
        return current;
    }
}
