// Stand-in for Firebase Remote Config: no server; a value is what a test's or the start command's own
// call puts in `values`, and an unset key reads as "", false or 0.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    public final Map<String, String> values = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public String getString(String key, String namespace) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key, String namespace) {
        return Boolean.parseBoolean(getString(key, namespace));
    }

    public long getLong(String key, String namespace) {
        String value = getString(key, namespace);
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }
}
