/*
 * A read-only view of one extra user parameter: its type code, key, display order,
 * edit/show/required flags, value, and a label stored as a JSON array of per-culture translations.
 * getTipo maps the integer Tipo onto ParametriEvtUserType, and getLabel picks the translation for
 * a requested culture. Id, IdParametro, Key, Label and Tipo have no setters, so only
 * deserialization fills them.
 */
package com.raltalix.digivents.domain.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvtUserExtraView extends DomainModel {

    private long Id;

    private long IdParametro;

    private int Tipo;

    /**
     * JSON array text whose objects carry "Culture" and "Valore" keys, read by getLabel.
     */
    private String Key;

    private String Label;

    private long Ordine;

    private boolean CanEdit;

    private boolean CanShow;

    private boolean IsRequired;

    private String Value;

    public EvtUserExtraView.ParametriEvtUserType getTipo() {
        return ParametriEvtUserType.fromValue(this.Tipo);
    }

    public long getId() {
        return Id;
    }

    public long getIdParametro() {
        return IdParametro;
    }

    public String getKey() {
        return Key;
    }

    public long getOrdine() {
        return Ordine;
    }

    public void setOrdine(final long ordine) {
        Ordine = ordine;
    }

    public boolean canEdit() {
        return CanEdit;
    }

    public void setCanEdit(final boolean canEdit) {
        CanEdit = canEdit;
    }

    public boolean canShow() {
        return CanShow;
    }

    public void setCanShow(final boolean canShow) {
        CanShow = canShow;
    }

    public boolean isRequired() {
        return IsRequired;
    }

    public void setRequired(final boolean required) {
        IsRequired = required;
    }

    public String getValue() {
        return Value == null ? "" : Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    /**
     * Scans every entry and keeps the last whose Culture equals the argument, ignoring case. For
     * [{"Culture":"it","Valore":"Nome"},{"Culture":"en","Valore":"Name"}], "EN" gives "Name". With
     * no match, "fr" falls back to the first entry's Valore, "Nome". Null or empty Label,
     * malformed JSON, or a first entry without Valore all give "".
     */
    public String getLabel(String culture) {

        String label = "";

        if (Label != null && !Label.isEmpty()) {

            try {
                JSONArray resources = new JSONArray(Label);

                for (int i = 0; i < resources.length(); i++) {
                    JSONObject jo = resources.getJSONObject(i);
                    if (jo.has("Culture") && jo.getString("Culture").equalsIgnoreCase(culture)) {
                        if (jo.has("Valore")) {
                            label = jo.getString("Valore");
                        }
                    }
                }

                if (label.isEmpty() && resources.length() > 0) {
                    label = resources.getJSONObject(0).getString("Valore");
                }
            } catch (
                    JSONException e) {
                label = "";
            }
        }

        return label;
    }

    public enum ParametriEvtUserType {
        Undefined(0),
        String(1),
        TextArea(2),
        DateTime(3),
        List(4),
        Url(5);

        ParametriEvtUserType(final int value) {
            this.value = value;
        }

        private final int value;

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants. An unknown code such as 9 returns Undefined, the same
         * result as code 0.
         */
        public static ParametriEvtUserType fromValue(final int value) {

            ParametriEvtUserType out = Undefined;
            for (ParametriEvtUserType val : ParametriEvtUserType.values()) {
                if (val.getValue() == value) {
                    out = val;
                    break;
                }
            }
            return out;
        }
    }
}
