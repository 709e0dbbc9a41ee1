package com.garmeren.android.dao;

import android.text.TextUtils;

import com.garmeren.android.utils.FileUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key-value store kept as one JSON object in a file under "storage"; changes live only in memory
 * until commit.
 */
public class PersistStorage {
    private JSONObject mData;
    private File mFile;
    public static final String ETHEREUM = "ethereum";

    public int getInt(String key, int def) {
        // A missing key or a value of the wrong type returns def.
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

    public Long getLong(String key, long def) {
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


    public PersistStorage putString(String key, String value) {
        try {
            mData.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Rewrites the whole file with the current JSON each time.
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
     * Creates the file if absent. Empty or unparsable content starts a fresh empty object, and the
     * next commit overwrites the old file.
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

}
