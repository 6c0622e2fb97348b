/*
 * Stores one check-in row persisted by ORMLite in carried_out_checkins, with an in date, an out
 * date and an int source code for each side. Source turns those codes into enum values, and
 * getMovementType derives the row's stage by comparing both dates against a fixed placeholder
 * date.
 */
package com.raltalix.digivents.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@DatabaseTable(tableName = "carried_out_checkins")
public class CarriedOutCheckIn extends DomainModel {

    @DatabaseField(columnName = "id_auto_inc", generatedId = true)
    private long idAutoInc;

    @DatabaseField(columnName = "id")
    private long Id;

    @DatabaseField(columnName = "id_session")
    private long IdSessione;

    @DatabaseField(columnName = "id_evt_user")
    private long IdEvtUser;

    @DatabaseField(columnName = "date_in")
    private java.util.Date DataIn;

    @DatabaseField(columnName = "date_out")
    private java.util.Date DataOut;

    @DatabaseField(columnName = "id_session_type_in")
    private int IdTipoSessioneIn;

    @DatabaseField(columnName = "id_session_type_out")
    private int IdTipoSessioneOut;

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public long getIdSessione() {
        return IdSessione;
    }

    public void setIdSessione(long idSessione) {
        IdSessione = idSessione;
    }

    public long getIdEvtUser() {
        return IdEvtUser;
    }

    public void setIdEvtUser(long idEvtUser) {
        IdEvtUser = idEvtUser;
    }

    public java.util.Date getDataIn() {
        return DataIn;
    }

    public void setDataIn(java.util.Date dataIn) {
        DataIn = dataIn;
    }

    public java.util.Date getDataOut() {
        return DataOut;
    }

    public void setDataOut(java.util.Date dataOut) {
        DataOut = dataOut;
    }

    public int getIdTipoSessioneIn() {
        return IdTipoSessioneIn;
    }

    public void setIdTipoSessioneIn(int idTipoSessioneIn) {
        IdTipoSessioneIn = idTipoSessioneIn;
    }

    public int getIdTipoSessioneOut() {
        return IdTipoSessioneOut;
    }

    public void setIdTipoSessioneOut(int idTipoSessioneOut) {
        IdTipoSessioneOut = idTipoSessioneOut;
    }

    public enum Source {
        UNKNOWN(0), WEB(1), BEACON(2), QRCODE(3);

        private final int value;

        private Source(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear lookup by code; 2 gives BEACON, while any unmatched code such as 7 falls back to
         * UNKNOWN instead of failing.
         */
        public static Source fromValue(int value) {
            for (Source source : Source.values()) {
                if (source.getValue() == value)
                    return source;
            }
            return UNKNOWN;
        }
    }

    public enum Type {
        CHECK_IN_NOT_YET_DONE, CHECK_IN_DONE, CHECK_OUT_DONE
    }

    public Source getSourceIn() {
        return Source.fromValue(IdTipoSessioneIn);
    }

    public Source getSourceOut() {
        return Source.fromValue(IdTipoSessioneOut);
    }

    /**
     * Checks DataIn first: if it equals the placeholder the result is CHECK_IN_NOT_YET_DONE
     * whatever DataOut holds; otherwise a DataOut equal to the placeholder gives CHECK_IN_DONE,
     * and two real dates give CHECK_OUT_DONE.
     */
    public Type getMovementType() {
        Type type;

        // Created per call because SimpleDateFormat is not thread-safe. It parses in the JVM
        // default time zone, so the placeholder instant depends on that zone and matches only
        // dates built the same way.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try {
            Date cmpDt = sdf.parse("0001-01-01T00:00:00");

            if (DataIn.equals(cmpDt)) {
                type = Type.CHECK_IN_NOT_YET_DONE;
            } else if (DataOut.equals(cmpDt)) {
                type = Type.CHECK_IN_DONE;
            } else {
                type = Type.CHECK_OUT_DONE;
            }
        } catch (ParseException e) {
            // A parse failure is treated as no check-in yet.
            type = Type.CHECK_IN_NOT_YET_DONE;
        }

        return type;
    }


}
