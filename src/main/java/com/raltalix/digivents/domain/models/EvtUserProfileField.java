/*
 * Each row holds one parameter's settings within a single profile. The is* checks compare
 * CustomFieldKey with a FieldKeys constant name, ignoring case, so a row matches at most one
 * standard attribute.
 */
package com.raltalix.digivents.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A parameter as one profile shows it: its order and whether it is visible, editable and
 * required there. CustomFieldKey names the standard user attributes (FieldKeys). The rows of a
 * profile are found by evtUserProfileName.
 */
@DatabaseTable(tableName = "evt_user_profile_fields")
public class EvtUserProfileField extends DomainModel {

    /**
     * IdParametro is not the key, so the same parameter can have one row for each profile.
     */
    @DatabaseField(columnName = "id_auto_inc", generatedId = true)
    private long idAutoInc;

    /**
     * In the shown code only setEvtUserProfileName fills it, so it must be set before a row is
     * stored or it cannot be found by profile.
     */
    @DatabaseField(columnName = "evt_user_profile_name")
    private String evtUserProfileName;

    @DatabaseField(columnName = "id_parametro")
    private long IdParametro;

    @DatabaseField(columnName = "custom_field_key")
    private String CustomFieldKey;

    @DatabaseField(columnName = "field_order")
    private int Order;

    @DatabaseField(columnName = "visible")
    private boolean Visible;

    @DatabaseField(columnName = "editable")
    private boolean Editable;

    @DatabaseField(columnName = "required")
    private boolean Required;

    public enum FieldKeys {
        DGV_PROFILEFIELD_USERNAME,
        DGV_PROFILEFIELD_PASSWORD,
        DGV_PROFILEFIELD_FIRSTNAME,
        DGV_PROFILEFIELD_LASTNAME,
        DGV_PROFILEFIELD_COMPANY,
        DGV_PROFILEFIELD_ROLE,
        DGV_PROFILEFIELD_EMAIL
    }

    public void setEvtUserProfileName(String evtUserProfileName) {
        this.evtUserProfileName = evtUserProfileName;
    }

    public long getIdParametro() {
        return IdParametro;
    }

    /**
     * Null reads as "", so callers need no null check. The is* methods read the raw field, and a
     * null key matches none of them because equalsIgnoreCase(null) is false.
     */
    public String getCustomFieldKey() {
        return CustomFieldKey != null ? CustomFieldKey : "";
    }

    public int getOrder() {
        return Order;
    }

    public boolean isVisible() {
        return Visible;
    }

    public boolean isEditable() {
        return Editable;
    }

    public boolean isRequired() {
        return Required;
    }

    public boolean isUsername() {
        // For example, a key of "dgv_profilefield_username" matches here, while "USERNAME" does
        // not.
        return FieldKeys.DGV_PROFILEFIELD_USERNAME.toString().equalsIgnoreCase(CustomFieldKey);
    }

    public boolean isPassword() {
        return FieldKeys.DGV_PROFILEFIELD_PASSWORD.toString().equalsIgnoreCase(CustomFieldKey);
    }

    public boolean isFirstName() {
        return FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString().equalsIgnoreCase(CustomFieldKey);
    }

    public boolean isLastName() {
        return FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString().equalsIgnoreCase(CustomFieldKey);
    }

    public boolean isCompany() {
        return FieldKeys.DGV_PROFILEFIELD_COMPANY.toString().equalsIgnoreCase(CustomFieldKey);
    }

    public boolean isRole() {
        return FieldKeys.DGV_PROFILEFIELD_ROLE.toString().equalsIgnoreCase(CustomFieldKey);
    }

    public boolean isEmail() {
        return FieldKeys.DGV_PROFILEFIELD_EMAIL.toString().equalsIgnoreCase(CustomFieldKey);
    }
}
