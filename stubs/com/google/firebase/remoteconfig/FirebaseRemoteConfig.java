// Stand-in for Firebase Remote Config (not served here): no server; it answers from the defaults
// resource that the app sets (R.xml.remote_config_defaults, a <defaultsMap> of <entry> <key>
// <value>), and with false, 0 or "" for a key that has no default.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private volatile Map<String, String> values = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** The settings only tune fetching from the server, which is absent. */
    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    }

    /** Reads the defaults from the app's XML resource. */
    public void setDefaultsAsync(int resourceId) {
        Map<String, String> defaults = new HashMap<>();
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String key = null;
            for (int event = parser.next(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlResourceParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("key")) {
                    key = parser.nextText().trim();
                } else if (parser.getName().equals("value") && key != null) {
                    defaults.put(key, parser.nextText().trim());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad remote config defaults resource", e);
        }
        values = defaults;
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(values.get(key));
    }

    public long getLong(String key) {
        String value = values.get(key);
        return value == null ? 0L : Long.parseLong(value);
    }

    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public double getDouble(String key) {
        String value = values.get(key);
        return value == null ? 0.0 : Double.parseDouble(value);
    }
}
