package com.raltalix.digivents.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflective access to the fields of a class, its superclasses included.
 */
public class ClassUtils {

    /**
     * The field with the given name, searched from the class up to the superclasses; null if missing.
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
     * The instance fields of the class and of its superclasses.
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
