package com.nornera.android.core.private_;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value storage over SharedPreferences: {@code Preferences.with(context).open(name)} gives the
 * {@link Editor} of the file with that name. Reads see the file; writes are kept until apply() or
 * commit().
 */
public final class Preferences {

    private final Context context;

    private Preferences(Context context) {
        this.context = context;
    }

    public static Preferences with(Context context) {
        // A new wrapper on each call; it holds only the context.
        return new Preferences(context);
    }

    /**
     * Each call gives a new Editor, so changes kept on one are not seen by another.
     */
    public Editor open(String name) {
        return new Editor(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    /**
     * One preferences file.
     */
    public static final class Editor {

        private final SharedPreferences preferences;

        /**
         * Created on the first write and reused after apply or commit for later writes.
         */
        private SharedPreferences.Editor editor;

        private Editor(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public boolean contains(String key) {
            return preferences.contains(key);
        }

        /**
         * The stored string, or null when there is none.
         */
        public String getString(String key) {
            return preferences.getString(key, null);
        }

        public long getLong(String key, long defaultValue) {
            return preferences.getLong(key, defaultValue);
        }

        public int getInt(String key, int defaultValue) {
            return preferences.getInt(key, defaultValue);
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            return preferences.getBoolean(key, defaultValue);
        }

        public Editor putString(String key, String value) {
            // Only kept; nothing reaches the file until apply or commit.
            edit().putString(key, value);
            return this;
        }

        public Editor putLong(String key, long value) {
            edit().putLong(key, value);
            return this;
        }

        public Editor putInt(String key, int value) {
            edit().putInt(key, value);
            return this;
        }

        public Editor putBoolean(String key, boolean value) {
            edit().putBoolean(key, value);
            return this;
        }

        public Editor remove(String key) {
            edit().remove(key);
            return this;
        }

        /**
         * Writes the kept changes in the background.
         */
        public void apply() {
            // Returns at once; a failed write is not reported.
            edit().apply();
        }

        /**
         * Writes the kept changes now; false when the write failed.
         */
        public boolean commit() {
            // Blocks the calling thread until the file is written.
            return edit().commit();
        }

        /**
         * Removes every key of the file at once.
         */
        public void clear() {
            // A separate editor, committed now; the kept changes are untouched, and a later apply
            // or commit writes them back.
            preferences.edit().clear().commit();
        }

        private SharedPreferences.Editor edit() {
            // Lazy, so an Editor used only for reads never starts an edit.
            if (editor == null) {
                editor = preferences.edit();
            }
            return editor;
        }
    }
}
