package com.raltalix.digivents.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A business-card exchange: the user read IdUtenteLetto's card and may keep a note on it.
 */
@DatabaseTable(tableName = "scambio_biglietti")
public class ScambioBiglietti extends DomainModel {

    @DatabaseField(columnName = "id", id = true)
    private long Id;

    @DatabaseField(columnName = "id_utente_letto")
    private long IdUtenteLetto;

    @DatabaseField(columnName = "nota")
    private String Nota;

    public long getId() {
        return Id;
    }

    public long getIdUtenteLetto() {
        return IdUtenteLetto;
    }

    public String getNota() {
        return Nota != null ? Nota : "";
    }

    public void setNota(String nota) {
        Nota = nota;
    }
}
