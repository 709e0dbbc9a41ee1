// Stand-in for ActiveAndroid's Model: a row of the table that the subclass's @Column fields describe, kept in SQLite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.Map;

public abstract class Model {
    private Long mDbId = null;

    public Model() {
    }

    public final Long getDbId() {
        return mDbId;
    }

    public final void setDbId(Long dbId) {
        mDbId = dbId;
    }

    /** The id the app knows the row by; subclasses name their own, the row id by default. */
    public Long getID() {
        return mDbId;
    }

    /**
     * ActiveAndroid also keeps saved and loaded rows in an entity cache and notifies the content
     * resolver on save and delete; this stub does neither.
     */
    public final Long save() {
        TableInfo info = Cache.getTableInfo(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> entry : info.getColumns().entrySet()) {
                put(values, entry.getKey(), entry.getValue().get(this));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (mDbId == null) {
            mDbId = Cache.openDatabase().insert("\"" + info.getTableName() + "\"", null, values);
        } else {
            Cache.openDatabase().update("\"" + info.getTableName() + "\"", values, TableInfo.ID_NAME + "=?", new String[]{String.valueOf(mDbId)});
        }
        return mDbId;
    }

    public final void delete() {
        if (mDbId != null) {
            new Delete().from(getClass()).where(TableInfo.ID_NAME + "=?", mDbId).execute();
        }
    }

    public static void delete(Class<? extends Model> type, long dbId) {
        new Delete().from(type).where(TableInfo.ID_NAME + "=?", dbId).execute();
    }

    /** The row whose "id" column (or, for a model without one, whose row id) equals id; null if none. */
    public static <T extends Model> T get(Class<? extends Model> type, Long id) {
        if (id == null) {
            return null;
        }
        String column = Cache.getTableInfo(type).getColumns().containsKey("id") ? "id" : TableInfo.ID_NAME;
        return new Select().from(type).where(column + "=?", id).executeSingle();
    }

    public static <T extends Model> T load(Class<T> type, long dbId) {
        return new Select().from(type).where(TableInfo.ID_NAME + "=?", dbId).executeSingle();
    }

    public static void clear(Class<? extends Model> type) {
        new Delete().from(type).execute();
    }

    public final void loadFromCursor(Cursor cursor) {
        TableInfo info = Cache.getTableInfo(getClass());
        int idIndex = cursor.getColumnIndex(TableInfo.ID_NAME);
        if (idIndex >= 0 && !cursor.isNull(idIndex)) {
            mDbId = cursor.getLong(idIndex);
        }
        try {
            for (Map.Entry<String, Field> entry : info.getColumns().entrySet()) {
                int index = cursor.getColumnIndex(entry.getKey());
                if (index < 0) {
                    continue;
                }
                Field field = entry.getValue();
                Class<?> t = field.getType();
                if (cursor.isNull(index)) {
                    if (!t.isPrimitive()) {
                        field.set(this, null);
                    }
                } else if (t == Long.class || t == long.class) {
                    field.set(this, cursor.getLong(index));
                } else if (t == Integer.class || t == int.class) {
                    field.set(this, cursor.getInt(index));
                } else if (t == Short.class || t == short.class) {
                    field.set(this, cursor.getShort(index));
                } else if (t == Byte.class || t == byte.class) {
                    field.set(this, (byte) cursor.getInt(index));
                } else if (t == Boolean.class || t == boolean.class) {
                    field.set(this, cursor.getInt(index) != 0);
                } else if (t == Double.class || t == double.class) {
                    field.set(this, cursor.getDouble(index));
                } else if (t == Float.class || t == float.class) {
                    field.set(this, cursor.getFloat(index));
                } else if (t == byte[].class) {
                    field.set(this, cursor.getBlob(index));
                } else if (t == String.class) {
                    // A field of any other type, such as a related model or an enum, keeps the
                    // value it had; ActiveAndroid loads those from the stored id or enum name.
                    field.set(this, cursor.getString(index));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void put(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else if (value instanceof Short) {
            values.put(key, (Short) value);
        } else if (value instanceof Byte) {
            values.put(key, (Byte) value);
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value ? 1 : 0);
        } else if (value instanceof Double) {
            values.put(key, (Double) value);
        } else if (value instanceof Float) {
            values.put(key, (Float) value);
        } else if (value instanceof byte[]) {
            values.put(key, (byte[]) value);
        } else {
            // A Model or enum value lands here and is stored as its toString(); ActiveAndroid
            // stores a related model by its id and an enum by its name().
            values.put(key, value.toString());
        }
    }
}
