package com.raltalix.digivents.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Accesso per riflessione ai campi di una classe, comprese le sue superclassi.
 */
public class ClassUtils {

    /**
     * Il campo con il nome indicato, cercato dalla classe verso le superclassi; null se manca.
     */
    public static Field getField(Class<?> type, String name) {
        if (name == null)
            return null;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
            }
        }
        return null;
    }

    /**
     * I campi di istanza della classe e delle sue superclassi.
     */
    public static List<Field> getFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic())
                    fields.add(f);
            }
        }
        return fields;
    }
}
