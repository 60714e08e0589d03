/*
 * Copies an activity's annotated fields into a Bundle and back by reflection. Both methods walk
 * the same class chain and build keys the same way, so any value one writes is found by the other.
 */
package com.bravetro.android.utils;

import android.app.Activity;
import android.os.Bundle;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Saves and restores the activity fields marked @Guarded, through its class and superclasses,
 * under keys "guarded.<class>.<field>". Boolean fields and Serializable values are kept.
 */
public class SessionStateStore {

    public static void saveState(Activity activity, Bundle outState) throws IllegalAccessException {
        // The walk stops before Activity, so fields declared in Activity and its superclasses are
        // never examined.
        for (Class<?> c = activity.getClass(); c != Activity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!field.isAnnotationPresent(Guarded.class)) {
                    continue;
                }
                // Without this, reading a non-public field throws IllegalAccessException.
                field.setAccessible(true);
                String key = key(field);
                if (field.getType() == boolean.class) {
                    outState.putBoolean(key, field.getBoolean(activity));
                } else {
                    // A value that is not Serializable throws ClassCastException here. A null
                    // value is stored and later restored as null.
                    outState.putSerializable(key, (Serializable) field.get(activity));
                }
            }
        }
    }

    /**
     * Fields with no saved value keep their current value.
     */
    public static void restoreState(Activity activity, Bundle savedState) throws IllegalAccessException {
        for (Class<?> c = activity.getClass(); c != Activity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                String key = key(field);
                if (!field.isAnnotationPresent(Guarded.class) || !savedState.containsKey(key)) {
                    continue;
                }
                field.setAccessible(true);
                if (field.getType() == boolean.class) {
                    field.setBoolean(activity, savedState.getBoolean(key));
                } else {
                    field.set(activity, savedState.getSerializable(key));
                }
            }
        }
    }

    /**
     * Naming the declaring class keeps a subclass field and a same-named superclass field under
     * separate keys.
     */
    private static String key(Field field) {
        return "guarded." + field.getDeclaringClass().getName() + "." + field.getName();
    }
}
