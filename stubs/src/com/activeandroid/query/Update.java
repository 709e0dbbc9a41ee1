// Stand-in for ActiveAndroid's Update: "UPDATE <model table> SET ... [WHERE ...]" run on the SQLite database.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Update {
    private final Class<? extends Model> mType;
    private String mSet;
    private String mWhere;
    private final List<Object> mArguments = new ArrayList<>();

    public Update(Class<? extends Model> table) {
        mType = table;
    }

    public Update set(String set, Object... args) {
        mSet = set;
        mArguments.addAll(Arrays.asList(args));
        return this;
    }

    public Update where(String where, Object... args) {
        mWhere = where;
        mArguments.addAll(Arrays.asList(args));
        return this;
    }

    public void execute() {
        String sql = "UPDATE \"" + Cache.getTableName(mType) + "\" SET " + mSet + (mWhere != null ? " WHERE " + mWhere : "");
        Cache.openDatabase().execSQL(sql, From.bindArgs(mArguments));
    }
}
