package com.talvetix.util;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Chains edits to a SharedPreferences.Editor and saves them with apply() where the platform has
 * it, else with commit().
 */
public class SharedPreferencesEditorWrapper {
    private final SharedPreferences.Editor _editor;

    public SharedPreferencesEditorWrapper(SharedPreferences.Editor editor) {
        _editor = editor;
    }

    public SharedPreferencesEditorWrapper clear() {
        _editor.clear();
        return this;
    }

    public SharedPreferencesEditorWrapper putString(String key, String value) {
        _editor.putString(key, value);
        return this;
    }

    /**
     * TargetApi quiets lint about apply(); the version check below keeps older platforms on
     * commit().
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void apply() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // apply() writes to disk in the background; commit() blocks the calling thread and its
            // result is ignored here.
            _editor.apply();
        } else {
            _editor.commit();
        }
    }
}
