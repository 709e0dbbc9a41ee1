// Stand-in for ActiveAndroid's TableInfo: the table name and @Column fields of a model class, read by reflection.
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TableInfo {
    public static final String ID_NAME = "dbid";

    private final Class<?> mType;
    private final String mTableName;
    private final Map<String, Field> mColumns = new LinkedHashMap<>();

    TableInfo(Class<?> type) {
        mType = type;
        Table table = type.getAnnotation(Table.class);
        mTableName = table != null ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                String name = column.name().length() > 0 ? column.name() : field.getName();
                if (!mColumns.containsKey(name)) {
                    field.setAccessible(true);
                    mColumns.put(name, field);
                }
            }
        }
    }

    public Class<?> getType() {
        return mType;
    }

    public String getTableName() {
        return mTableName;
    }

    public Map<String, Field> getColumns() {
        return mColumns;
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(mTableName)
                .append("\" (\"").append(ID_NAME).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> entry : mColumns.entrySet()) {
            sql.append(", \"").append(entry.getKey()).append("\" ").append(sqlType(entry.getValue().getType()));
        }
        return sql.append(")").toString();
    }

    private static String sqlType(Class<?> t) {
        if (t == Long.class || t == long.class || t == Integer.class || t == int.class || t == Short.class
                || t == short.class || t == Byte.class || t == byte.class || t == Boolean.class || t == boolean.class) {
            return "INTEGER";
        }
        if (t == Double.class || t == double.class || t == Float.class || t == float.class) {
            return "REAL";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        // A Model-typed field gets TEXT here, where ActiveAndroid makes it an INTEGER column that
        // references the related model's table.
        return "TEXT";
    }
}
