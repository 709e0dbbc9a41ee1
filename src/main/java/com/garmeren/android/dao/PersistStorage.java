package com.garmeren.android.dao;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garmeren.android.utils.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SharedPreferences on one JSON object held in memory and mirrored to a file under
 * storage. getStorage loads the file, and the getters read mData and fall back to the given
 * defaults. Changes go through the chainable put methods followed by commit(), or through the
 * Editor from edit(). Both kinds of change reach mData at once and reach disk only when commit
 * rewrites the whole file. Listeners hear only about Editor commits.
 */
public class PersistStorage implements SharedPreferences {
    private JSONObject mData;
    private File mFile;
    private final Set<OnSharedPreferenceChangeListener> mListeners = new HashSet<>();
    public static final String ETHEREUM = "ethereum";

    /**
     * A value of another type is coerced by JSONObject where possible, so a numeric string reads
     * as a number; otherwise the exception is printed and def is returned.
     */
    public int getInt(String key, int def) {
        if (mData.has(key)) {
            try {
                return mData.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return def;
    }

    public PersistStorage putInt(String key, int value) {
        try {
            mData.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public long getLong(String key, long def) {
        if (mData.has(key)) {
            try {
                return mData.getLong(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return def;
    }


    public PersistStorage putLong(String key, long value) {
        try {
            mData.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public String getString(String key, String def) {
        if (mData.has(key)) {
            try {
                return mData.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return def;
    }


    /**
     * Passing null removes the key, as JSONObject.put does.
     */
    public PersistStorage putString(String key, String value) {
        try {
            mData.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Writes the whole JSON to the file and notifies no listeners.
     */
    public void commit() {
        FileUtil.writeStringToFile(mData.toString(), mFile, false);
    }

    public PersistStorage remove(String key) {
        if (mData.has(key)) {
            mData.remove(key);
        }
        return this;
    }

    /**
     * Creates the file if needed and loads it. Empty or invalid JSON starts an empty store, which
     * the next commit writes over the file.
     */
    public static PersistStorage getStorage(String name) {
        File file = FileUtil.getFile("storage", name);
        FileUtil.createFile(file.getAbsolutePath());
        PersistStorage storage = new PersistStorage();
        storage.mFile = file;
        String content = FileUtil.readAllText(file);
        if (TextUtils.isEmpty(content)) {
            storage.mData = new JSONObject();
        } else {
            try {
                storage.mData = new JSONObject(content);
            } catch (JSONException e) {
                e.printStackTrace();
                storage.mData = new JSONObject();
            }
        }
        return storage;
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = mData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, mData.opt(key));
        }
        return map;
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        JSONArray array = mData.optJSONArray(key);
        if (array == null) {
            return defValues;
        }
        Set<String> set = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            set.add(array.optString(i));
        }
        return set;
    }

    @Override
    public float getFloat(String key, float defValue) {
        // Floats are stored as doubles by putFloat and narrowed back here.
        return mData.has(key) ? (float) mData.optDouble(key, defValue) : defValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        // optBoolean also accepts the strings true and false.
        return mData.optBoolean(key, defValue);
    }

    @Override
    public boolean contains(String key) {
        return mData.has(key);
    }

    /**
     * An editor writing into this storage; its commit or apply rewrites the file.
     */
    @Override
    public Editor edit() {
        return new Editor() {
            private final Set<String> changed = new HashSet<>();

            private Editor put(String key, Object value) {
                try {
                    mData.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                changed.add(key);
                return this;
            }

            public Editor putString(String key, String value) { return put(key, value); }
            // Sets are kept as JSON arrays, and getStringSet rebuilds them as a new HashSet
            // without order; a null set removes the key.
            public Editor putStringSet(String key, Set<String> values) { return put(key, values == null ? null : new JSONArray(values)); }
            public Editor putInt(String key, int value) { return put(key, value); }
            public Editor putLong(String key, long value) { return put(key, value); }
            public Editor putFloat(String key, float value) { return put(key, (double) value); }
            public Editor putBoolean(String key, boolean value) { return put(key, value); }

            // The key leaves mData at once; only the listener call waits until commit.
            public Editor remove(String key) {
                PersistStorage.this.remove(key);
                changed.add(key);
                return this;
            }

            // Every current key is recorded before the object is replaced, so commit reports each
            // cleared key to the listeners.
            public Editor clear() {
                changed.addAll(getAll().keySet());
                mData = new JSONObject();
                return this;
            }

            // Writes the file, calls every listener once per changed key, and then empties the set
            // so a reused editor reports only later changes.
            public boolean commit() {
                PersistStorage.this.commit();
                for (String key : changed) {
                    for (OnSharedPreferenceChangeListener listener : mListeners) {
                        listener.onSharedPreferenceChanged(PersistStorage.this, key);
                    }
                }
                changed.clear();
                return true;
            }

            // Runs synchronously, exactly like commit.
            public void apply() {
                commit();
            }
        };
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // Listeners are held in a HashSet, so registering the same one twice has no extra effect.
        mListeners.add(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        mListeners.remove(listener);
    }
}
