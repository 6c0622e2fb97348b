package com.raltalix.digivents.domain.models;

/**
 * One event parameter (Tipo=ParametriEvento): a key and its text value.
 */
public class ParametroEvento {

    private String Key;
    private String Value;

    public String getKey() {
        return Key != null ? Key : "";
    }

    public String getValue() {
        return Value != null ? Value : "";
    }
}
