// Stand-in for ActiveAndroid's From: the FROM/JOIN/WHERE/ORDER BY/LIMIT part of a query, run on the SQLite database.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final Object mQuery;
    private String mAlias;
    private final StringBuilder mJoins = new StringBuilder();
    private final StringBuilder mWhere = new StringBuilder();
    private String mOrderBy;
    private String mLimit;
    private String mOffset;
    private final List<Object> mArguments = new ArrayList<>();

    From(Class<? extends Model> table, Object query) {
        mType = table;
        mQuery = query;
    }

    /** Names the last table added, the FROM table or the last joined one. */
    public From as(String alias) {
        if (mJoins.length() == 0) {
            mAlias = alias;
        } else {
            mJoins.append(' ').append(alias);
        }
        return this;
    }

    /**
     * Returns this From, so as and on then edit the join text; ActiveAndroid returns a separate
     * Join object whose on gives the From back.
     */
    public From join(Class<? extends Model> table) {
        mJoins.append(" JOIN \"").append(Cache.getTableName(table)).append('"');
        return this;
    }

    public From leftJoin(Class<? extends Model> table) {
        mJoins.append(" LEFT JOIN \"").append(Cache.getTableName(table)).append('"');
        return this;
    }

    public From on(String on) {
        mJoins.append(" ON ").append(on);
        return this;
    }

    public From where(String clause, Object... args) {
        if (mWhere.length() > 0) {
            mWhere.append(" AND ");
        }
        mWhere.append('(').append(clause).append(')');
        mArguments.addAll(Arrays.asList(args));
        return this;
    }

    public From and(String clause, Object... args) {
        return where(clause, args);
    }

    public From or(String clause, Object... args) {
        if (mWhere.length() > 0) {
            mWhere.append(" OR ");
        }
        mWhere.append('(').append(clause).append(')');
        mArguments.addAll(Arrays.asList(args));
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = String.valueOf(limit);
        return this;
    }

    public From offset(int offset) {
        mOffset = String.valueOf(offset);
        return this;
    }

    public String toSql() {
        StringBuilder sql = new StringBuilder();
        if (mQuery instanceof Select) {
            sql.append(((Select) mQuery).toSql(mAlias));
        } else {
            sql.append("DELETE ");
        }
        sql.append("FROM \"").append(Cache.getTableName(mType)).append('"');
        if (mAlias != null) {
            sql.append(' ').append(mAlias);
        }
        sql.append(mJoins);
        if (mWhere.length() > 0) {
            sql.append(" WHERE ").append(mWhere);
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (mLimit != null) {
            sql.append(" LIMIT ").append(mLimit);
        }
        if (mOffset != null) {
            sql.append(" OFFSET ").append(mOffset);
        }
        return sql.toString();
    }

    /** Runs the query: a Select gives its rows as models, a Delete removes its rows and gives an empty list. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List execute() {
        List<Model> result = new ArrayList<>();
        if (!(mQuery instanceof Select)) {
            // ActiveAndroid's execute gives null for a Delete rather than an empty list, and also
            // notifies the content resolver.
            Cache.openDatabase().execSQL(toSql(), bindArgs(mArguments));
            return result;
        }
        Cursor cursor = Cache.openDatabase().rawQuery(toSql(), stringArgs());
        try {
            while (cursor.moveToNext()) {
                // Each row becomes a new instance; ActiveAndroid hands back the instance already
                // held in its entity cache for that id.
                Model model = newModel();
                model.loadFromCursor(cursor);
                result.add(model);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        if (mQuery instanceof Select) {
            limit(1);
        }
        List<?> result = execute();
        return result.isEmpty() ? null : (T) result.get(0);
    }

    public int count() {
        String sql = "SELECT COUNT(*) FROM (" + toSql() + ")";
        Cursor cursor = Cache.openDatabase().rawQuery(sql, stringArgs());
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public boolean exists() {
        return count() > 0;
    }

    private Model newModel() {
        try {
            java.lang.reflect.Constructor<? extends Model> constructor = mType.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cannot create " + mType.getName(), e);
        }
    }

    private String[] stringArgs() {
        Object[] args = bindArgs(mArguments);
        String[] result = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            result[i] = String.valueOf(args[i]);
        }
        return result;
    }

    static Object[] bindArgs(List<Object> arguments) {
        Object[] args = new Object[arguments.size()];
        for (int i = 0; i < args.length; i++) {
            Object arg = arguments.get(i);
            if (arg instanceof Boolean) {
                arg = (Boolean) arg ? 1 : 0;
            } else if (arg instanceof Model) {
                arg = ((Model) arg).getDbId();
            }
            args[i] = arg;
        }
        return args;
    }
}
