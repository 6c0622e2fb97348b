package com.raltalix.digivents.domain.models;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The value of a user's extra profile parameter. The parameter definition, the profile field and
 * the changed flag are set by the profile screens and are neither stored nor sent.
 */
@DatabaseTable(tableName = "evt_user_extra_fields")
public class EvtUserExtra extends DomainModel {

    @DatabaseField(columnName = "id_auto_inc", generatedId = true)
    private long idAutoInc;

    @Expose
    @DatabaseField(columnName = "id")
    private long Id;

    @Expose
    @DatabaseField(columnName = "id_evt_user")
    private long IdEvtUser;

    @Expose
    @DatabaseField(columnName = "id_parametro")
    private long IdParametro;

    @Expose
    @DatabaseField(columnName = "value")
    private String Value = "";

    private transient ParametriEvtUser parametro;

    private transient EvtUserProfileField profileField;

    private transient boolean isChanged;

    public long getId() {
        return Id;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    public ParametriEvtUser getParametro() {
        return parametro;
    }

    public void setParametro(ParametriEvtUser parametro) {
        this.parametro = parametro;
    }

    public EvtUserProfileField getProfileField() {
        return profileField;
    }

    /**
     * Also takes the field's parameter id, so a value that had no stored row is sent for its
     * parameter.
     */
    public void setProfileField(EvtUserProfileField profileField) {
        this.profileField = profileField;
        this.IdParametro = profileField.getIdParametro();
    }

    public boolean isChanged() {
        return isChanged;
    }

    public void setIsChanged(boolean changed) {
        isChanged = changed;
    }
}
