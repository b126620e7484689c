package io.cynodex.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import io.cynodex.app.App;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide key/value settings held in memory. String and Boolean values are also saved to
 * preferences and loaded again on the next start; other values live only in memory.
 */
public class Config {
    private static final String PREFS_CONFIG = "ggConfig";
    private static Config FInstance = null;

    private final Map<String, Object> values = new HashMap<>();
    private final SharedPreferences prefs;

    private Config() {
        prefs = App.getAppContext().getSharedPreferences(PREFS_CONFIG, Context.MODE_PRIVATE);
        values.putAll(prefs.getAll());
    }

    public static Config getInstance() {
        if (FInstance == null) {
            FInstance = new Config();
        }
        return FInstance;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    /**
     * Returns defValue when the key is missing or null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T defValue) {
        Object value = values.get(key);
        return value == null ? defValue : (T) value;
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof String)
            editor.putString(key, (String) value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else
            editor.remove(key);
        editor.apply();
    }
}
