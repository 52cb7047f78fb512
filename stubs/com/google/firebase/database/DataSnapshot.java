// Stand-in for Firebase Realtime Database: a value read at a path; its children come in the order
// of their orderBy child (missing first, then numbers, then text, ties by key).
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSnapshot {

    private final String key;
    private final Object value;
    private final String orderBy;

    DataSnapshot(String key, Object value, String orderBy) {
        this.key = key;
        this.value = value;
        this.orderBy = orderBy;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof JSONObject) {
            Iterator<String> keys = ((JSONObject) value).keys();
            while (keys.hasNext()) {
                String name = keys.next();
                children.add(new DataSnapshot(name, ((JSONObject) value).opt(name), null));
            }
        } else if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++)
                if (!((JSONArray) value).isNull(i))
                    children.add(new DataSnapshot(String.valueOf(i), ((JSONArray) value).opt(i), null));
        }
        // Without orderByChild, children keep the JSON's order, where the database sorts them by
        // key; key ties compare as text, so "10" precedes "9", unlike the database.
        if (orderBy != null)
            children.sort((a, b) -> {
                int order = compare(a.child(orderBy), b.child(orderBy));
                return order != 0 ? order : a.key.compareTo(b.key);
            });
        return children;
    }

    private Object child(String name) {
        return value instanceof JSONObject ? ((JSONObject) value).opt(name) : null;
    }

    private static int compare(Object a, Object b) {
        int rank = rank(a) - rank(b);
        if (rank != 0)
            return rank;
        if (a instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a == null ? 0 : a.toString().compareTo(b.toString());
    }

    private static int rank(Object o) {
        // Booleans and nested objects rank as text here, while the database puts booleans before
        // numbers and objects after text.
        return o == null ? 0 : o instanceof Number ? 1 : 2;
    }

    /**
     * A new object of the class with its fields filled from the JSON object's keys of the same name.
     */
    public <T> T getValue(Class<T> valueType) {
        if (!(value instanceof JSONObject))
            return null;
        JSONObject json = (JSONObject) value;
        try {
            T object = valueType.getDeclaredConstructor().newInstance();
            for (Field field : valueType.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !json.has(field.getName()))
                    continue;
                field.setAccessible(true);
                Class<?> type = field.getType();
                String name = field.getName();
                // Only primitive int, long, double and boolean fields and String fields are
                // filled; fields of any other type are left as constructed.
                if (type == int.class)
                    field.setInt(object, json.getInt(name));
                else if (type == long.class)
                    field.setLong(object, json.getLong(name));
                else if (type == double.class)
                    field.setDouble(object, json.getDouble(name));
                else if (type == boolean.class)
                    field.setBoolean(object, json.getBoolean(name));
                else if (type == String.class)
                    field.set(object, json.isNull(name) ? null : json.getString(name));
            }
            return object;
        } catch (Exception e) {
            throw new IllegalStateException("Can't convert " + key + " to " + valueType.getName(), e);
        }
    }
}
