// Stand-in for Firebase Realtime Database: a read of one path, its children ordered by a child key.
// The document is read on a background thread and the listener answers on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class Query {

    final String path;
    final String orderBy;

    Query(String path, String orderBy) {
        this.path = path;
        this.orderBy = orderBy;
    }

    public Query orderByChild(String key) {
        return new Query(path, key);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // Each call fetches and parses the whole document again, with no cache, and any
                // failure, including an unset URL or bad JSON, goes to onCancelled.
                Object value = read();
                main.post(() -> listener.onDataChange(new DataSnapshot(last(path), value, orderBy)));
            } catch (Exception e) {
                main.post(() -> listener.onCancelled(new DatabaseError()));
            }
        }).start();
    }

    private Object read() throws Exception {
        String url = System.getProperty("firebase.database.url");
        if (url == null)
            throw new IllegalStateException("firebase.database.url is not set");
        String text;
        try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            text = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
        Object value = new JSONTokener(text).nextValue();
        for (String part : path.split("/")) {
            if (part.isEmpty() || value == null)
                continue;
            if (value instanceof JSONObject)
                value = ((JSONObject) value).opt(part);
            else if (value instanceof JSONArray && part.matches("\\d+"))
                value = ((JSONArray) value).opt(Integer.parseInt(part));
            else
                value = null;
        }
        return value;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
