/*
 * One personal agenda entry persisted in the ORMLite table "my_agenda": a start and end time, the
 * user's id, the id of a linked object, a type code and a free note. The type column holds one of
 * the TYPE_ constants. clone copies the six mapped fields into a new instance.
 */
package com.raltalix.digivents.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "my_agenda")
public class MyAgendaView extends DomainModel {

    @DatabaseField(columnName = "start_date")
    private Date StartDate;

    public Date getStartDate() {
        return StartDate;
    }

    public void setStartDate(final Date startDate) {
        StartDate = startDate;
    }

    public Date getEndDate() {
        return EndDate;
    }

    public void setEndDate(final Date endDate) {
        EndDate = endDate;
    }

    public long getIdUtente() {
        return IdUtente;
    }

    public void setIdUtente(final long idUtente) {
        IdUtente = idUtente;
    }

    public long getIdObject() {
        return IdObject;
    }

    public void setIdObject(final long idObject) {
        IdObject = idObject;
    }

    public long getTypeMyAgenda() {
        return TypeMyAgenda;
    }

    public void setTypeMyAgenda(final long typeMyAgenda) {
        TypeMyAgenda = typeMyAgenda;
    }

    public String getNote() {
        return Note;
    }

    public void setNote(final String note) {
        Note = note;
    }

    @DatabaseField(columnName = "end_date")
    private Date EndDate;

    @DatabaseField(columnName = "id_utente")
    private long IdUtente;

    @DatabaseField(columnName = "id_object")
    private long IdObject;

    @DatabaseField(columnName = "type")
    private long TypeMyAgenda;

    @DatabaseField(columnName = "note")
    private String Note;

    /**
     * Values stored in the "type" column through TypeMyAgenda; they are plain longs, so nothing
     * checks that a stored value is one of these three.
     */
    public static final long TYPE_AGENDA = 1;
    public static final long TYPE_BOOKING = 2;
    public static final long TYPE_APPOINTMENT = 3;

    /**
     * Builds a new instance instead of calling super.clone, so any state held in DomainModel is
     * left at the new object's defaults. StartDate and EndDate are shared, not copied, so changing
     * a Date through one entry also changes the other.
     */
    @Override
    public MyAgendaView clone() {

        MyAgendaView clone = new MyAgendaView();
        clone.StartDate = this.StartDate;
        clone.EndDate = this.EndDate;
        clone.IdUtente = this.IdUtente;
        clone.IdObject = this.IdObject;
        clone.TypeMyAgenda = this.TypeMyAgenda;
        clone.Note = this.Note;

        return clone;
    }
}
