package com.raltalix.digivents.domain.models;

/**
 * A table appointment of the user (Tipo=AppointmentListView): the guest and the table.
 */
public class MatchTableAppointment {

    private long Id;
    public String GuestFullName;
    public String TableName;
    public String TableGroup;

    public long getId() {
        return Id;
    }
}
