package com.raltalix.digivents.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Definition of a user profile parameter: its key, type, label (a JSON array of Culture/Valore)
 * and default value. CanEdit, CanShow and IsRequired are overridden per profile by
 * copySettingsFromProfileField.
 */
@DatabaseTable(tableName = "parametri_evt_user")
public class ParametriEvtUser extends DomainModel {

    @DatabaseField(columnName = "id", id = true)
    private long Id;

    @DatabaseField(columnName = "key")
    private String Key;

    /**
     * A TipoParametro value.
     */
    @DatabaseField(columnName = "tipo")
    private int Tipo;

    @DatabaseField(columnName = "label")
    private String Label;

    @DatabaseField(columnName = "default_value")
    private String DefaultValue;

    @DatabaseField(columnName = "can_edit")
    private boolean CanEdit;

    @DatabaseField(columnName = "can_show")
    private boolean CanShow;

    @DatabaseField(columnName = "is_required")
    private boolean IsRequired;

    /**
     * Standard parameters are stored on the user record (user name, names, company, role, email,
     * password), the others as EvtUserExtra values.
     */
    @DatabaseField(columnName = "is_standard")
    private boolean IsStandard;

    public String getKey() {
        return Key != null ? Key : "";
    }

    /**
     * Codes with no matching constant read as Undefined.
     */
    public TipoParametro getTipo() {
        return TipoParametro.fromValue(Tipo);
    }

    public String getDefaultValue() {
        return DefaultValue;
    }

    public boolean isCanEdit() {
        return CanEdit;
    }

    public void setCanEdit(boolean canEdit) {
        CanEdit = canEdit;
    }

    public boolean isCanShow() {
        return CanShow;
    }

    public void setCanShow(boolean canShow) {
        CanShow = canShow;
    }

    public boolean isRequired() {
        return IsRequired;
    }

    public void setRequired(boolean required) {
        IsRequired = required;
    }

    public boolean isStandard() {
        return IsStandard;
    }

    public void copySettingsFromProfileField(EvtUserProfileField profileField) {
        CanShow = profileField.isVisible();
        CanEdit = profileField.isEditable();
        IsRequired = profileField.isRequired();
    }

    /**
     * Label holds [{"Culture":"IT","Valore":"..."}]. Returns the Valore of the entry whose Culture
     * equals lingua ignoring case, else the first entry's, and the key when the label is empty or
     * not valid JSON.
     */
    public String getLabel(String lingua) {
        String label = "";
        if (Label != null && !Label.isEmpty()) {
            try {
                JSONArray resources = new JSONArray(Label);
                for (int i = 0; i < resources.length(); i++) {
                    JSONObject jo = resources.getJSONObject(i);
                    if (jo.optString("Culture").equalsIgnoreCase(lingua)) {
                        label = jo.optString("Valore");
                        break;
                    }
                }
                if (label.isEmpty() && resources.length() > 0) {
                    label = resources.getJSONObject(0).optString("Valore");
                }
            } catch (JSONException e) {
                label = "";
            }
        }
        return label.isEmpty() ? getKey() : label;
    }

    public enum TipoParametro {
        Undefined(0),
        String(1),
        TextArea(2),
        DateTime(3),
        List(4),
        Url(5),
        Boolean(6);

        private final int value;

        TipoParametro(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static TipoParametro fromValue(final int value) {
            for (TipoParametro val : TipoParametro.values()) {
                if (val.getValue() == value)
                    return val;
            }
            return Undefined;
        }
    }
}
