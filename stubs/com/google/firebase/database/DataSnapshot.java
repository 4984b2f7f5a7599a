// Replacement for Firebase Realtime Database's DataSnapshot, written for this project.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/** The value at a location when the event was raised. The tree never changes a published value. */
public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String name) {
        // Looks up name as one literal key, while the real child takes a slash-separated path.
        Object childValue = value instanceof Map<?, ?> children ? children.get(name) : null;
        return new DataSnapshot(childValue);
    }

    public long getChildrenCount() {
        return value instanceof Map<?, ?> children ? children.size() : 0;
    }

    /**
     * The value as String, Long, Integer, Double or Boolean, or as a model class filled from the
     * children by field name; null where nothing is stored.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(value, valueType);
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == String.class && value instanceof String) {
            return value;
        }
        if ((type == Boolean.class || type == boolean.class) && value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number number) {
            if (type == Long.class || type == long.class) {
                return number.longValue();
            }
            if (type == Integer.class || type == int.class) {
                return number.intValue();
            }
            if (type == Double.class || type == double.class) {
                return number.doubleValue();
            }
        }
        if (value instanceof Map<?, ?> children && !type.isPrimitive()) {
            return toObject(children, type);
        }
        // Throws IllegalArgumentException where the real mapper throws DatabaseException.
        throw new IllegalArgumentException("Can't convert a " + value.getClass().getSimpleName()
                + " to " + type.getName());
    }

    /** A new instance of the class, each declared field set from the child of the same name. */
    private static Object toObject(Map<?, ?> children, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            for (Field field : type.getDeclaredFields()) {
                String name = field.getName();
                // Sets non-static declared fields, private ones included, by reflection; the real
                // mapper goes through public fields and setters.
                if (!Modifier.isStatic(field.getModifiers()) && children.containsKey(name)) {
                    field.setAccessible(true);
                    field.set(object, convert(children.get(name), field.getType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't fill a " + type.getName(), e);
        }
    }
}
