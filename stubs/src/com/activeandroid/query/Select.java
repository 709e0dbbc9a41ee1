// Stand-in for ActiveAndroid's Select: starts "SELECT <columns> FROM <model table>".
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    private final String[] mColumns;

    public Select(String... columns) {
        mColumns = columns;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, this);
    }

    String toSql(String alias) {
        if (mColumns != null && mColumns.length > 0) {
            return "SELECT " + android.text.TextUtils.join(", ", mColumns) + " ";
        }
        return alias != null ? "SELECT " + alias + ".* " : "SELECT * ";
    }
}
