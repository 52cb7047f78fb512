// Stand-in for Firebase Remote Config (a server not to be had here): fetch() reads a JSON object of
// keys from the URL in the system property firebase.remoteconfig.url and fails when it is unset or
// unreadable; activate() makes the fetched values current, like the service, only once its task
// completes (on the main thread); fetchAndActivate() does both. Tasks are the real play-services-tasks.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private JSONObject fetched;
    private JSONObject active = new JSONObject();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Void> fetch() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                String url = System.getProperty("firebase.remoteconfig.url");
                if (url == null)
                    throw new IllegalStateException("firebase.remoteconfig.url is not set");
                try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                    JSONObject values = new JSONObject(scanner.useDelimiter("\\A").next());
                    synchronized (this) {
                        fetched = values;
                    }
                }
                source.setResult(null);
            } catch (Exception e) {
                source.setException(e);
            }
        }).start();
        return source.getTask();
    }

    public Task<Boolean> fetchAndActivate() {
        return fetch().onSuccessTask(result -> activate());
    }

    public Task<Boolean> activate() {
        return Tasks.forResult((Void) null).continueWith(task -> {
            synchronized (this) {
                boolean changed = fetched != null;
                if (changed) {
                    active = fetched;
                    fetched = null;
                }
                return changed;
            }
        });
    }

    /** The active value of the key as a number, 0 when it is absent or not a number. */
    public synchronized long getLong(String key) {
        return active.optLong(key, 0);
    }
}
