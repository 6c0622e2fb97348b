package com.raltalix.digivents.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

/**
 * A user profile (for example the user's own profile or the networking one) with its fields. In
 * the export, Fields is a JSON array of EvtUserProfileField; in the database the fields have
 * their own table, linked by the profile name.
 */
@DatabaseTable(tableName = "evt_user_profiles")
public class EvtUserProfile extends DomainModel {

    public enum ProfileNames {
        DGV_PROFILE_MYUSER,
        DGV_PROFILE_NETWORKING
    }

    /**
     * One of ProfileNames; the profile's fields are stored under it.
     */
    @DatabaseField(columnName = "name", id = true)
    private String Name;

    private ArrayList<EvtUserProfileField> Fields = new ArrayList<EvtUserProfileField>();

    public String getName() {
        return Name;
    }

    /**
     * The live list of the profile's fields, never null.
     */
    public ArrayList<EvtUserProfileField> fields() {
        if (Fields == null)
            Fields = new ArrayList<EvtUserProfileField>();
        return Fields;
    }
}
