/*
 * Persisted list of Evento records stored under the name Evento. instance builds a new repository
 * and loads the saved data before returning it.
 */
package com.raltalix.digivents.repositories;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.domain.models.Evento;

public class EventoRepository extends Repository<Evento> {

    public EventoRepository(Digivents digivents) {
        super(digivents, Evento.class);
    }

    public static EventoRepository instance(Digivents digivents) {
        EventoRepository instance = new EventoRepository(digivents);
        instance.load();
        return instance;
    }
}
