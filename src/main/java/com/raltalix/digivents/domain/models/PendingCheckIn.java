package com.raltalix.digivents.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A check-in or check-out movement waiting to be sent. It is also the body of CheckIn/setMovement,
 * so the field names are the JSON keys the server reads.
 */
@DatabaseTable(tableName = "pending_checkins")
public class PendingCheckIn extends DomainModel {

    @DatabaseField(columnName = "id", generatedId = true)
    private long Id;

    @DatabaseField(columnName = "b_check_in")
    private boolean bCheckIn;

    /**
     * A CarriedOutCheckIn.Source value.
     */
    @DatabaseField(columnName = "movement_type")
    private int MovementType;

    @DatabaseField(columnName = "qr_code")
    private String QrCode;

    @DatabaseField(columnName = "id_session")
    private long IdSessione;

    @DatabaseField(columnName = "id_evt_user")
    private long IdEvtUser;

    @DatabaseField(columnName = "data")
    private Date Data;

    public long getId() {
        return Id;
    }

    public void setbCheckIn(boolean bCheckIn) {
        this.bCheckIn = bCheckIn;
    }

    public void setMovementType(int movementType) {
        MovementType = movementType;
    }

    public void setQrCode(String qrCode) {
        QrCode = qrCode;
    }

    public void setIdSessione(long idSessione) {
        IdSessione = idSessione;
    }

    public void setIdEvtUser(long idEvtUser) {
        IdEvtUser = idEvtUser;
    }

    public Date getData() {
        return Data;
    }

    public void setData(Date data) {
        Data = data;
    }
}
