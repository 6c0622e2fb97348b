/*
 * Stores one gallery row for an event in table evt_gallery through ORMLite, with an assigned
 * rather than generated id. Description holds a JSON array of per-language entries that
 * getDescription searches.
 */
package com.raltalix.digivents.domain.models;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "evt_gallery")
public class EvtGallery extends DomainModel {

    @DatabaseField(columnName = "id", id = true)
    private long Id;

    @DatabaseField(columnName = "id_evento")
    private long IdEvento;

    @DatabaseField(columnName = "description")
    private String Description;

    @DatabaseField(columnName = "id_tipo_oggetto")
    private long IdTipoOggetto;

    public long getId() {
        return Id;
    }

    /**
     * Parses Description on each call and returns the Valore of the first object whose Culture
     * equals lingue ignoring case; [{"Culture":"IT","Valore":"Foto"}] with "it" gives "Foto".
     * Null, empty or unmatched gives "", while malformed JSON lets Gson's exception propagate.
     */
    public String getDescription(String lingue) {
        if (Description == null || Description.isEmpty())
            return "";

        Gson gson = new Gson();
        JsonArray array = gson.fromJson(Description, JsonArray.class);

        for (int i = 0; i < array.size(); i++) {
            String lang = array.get(i).getAsJsonObject().get("Culture").getAsString();
            if (lang.equalsIgnoreCase(lingue))
                return array.get(i).getAsJsonObject().get("Valore").getAsString();
        }

        return "";

    }

    public long getIdEvento() {
        return IdEvento;
    }

    public long getIdTipoOggetto() {
        return IdTipoOggetto;
    }

    public void setIdTipoOggetto(long value) {
        this.IdTipoOggetto = value;
    }
}
