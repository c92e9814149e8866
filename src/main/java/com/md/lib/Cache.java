/*
 * Stores string values under keys in the private preferences file md_cache, which the tests read
 * directly; put and remove use apply, so memory changes at once and disk later.
 */
package com.md.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store of the app's own, kept across restarts.
 */
public class Cache {
    private final SharedPreferences prefs;

    public Cache(Context context) {
        prefs = context.getSharedPreferences("md_cache", Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
