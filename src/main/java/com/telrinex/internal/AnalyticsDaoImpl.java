/*
 * Stores and reads analytics records in the AnalyticsEntity table through Room. The constructor
 * prepares two reusable statements on the given database: an insert-or-replace adapter that maps
 * an entity's four fields onto columns, and a delete-all statement. insertData and clearDB each
 * run their write inside their own transaction. getAnalyticsFlow returns a Flow that re-queries
 * one period's rows whenever the table changes.
 */
package com.telrinex.internal;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telrinex.sdk.internal.repository.analytics.cache.AnalyticsDao;
import com.telrinex.sdk.internal.repository.analytics.cache.AnalyticsEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class AnalyticsDaoImpl implements AnalyticsDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<AnalyticsEntity> insertionAdapter;

    private final SharedSQLiteStatement clearStatement;

    public AnalyticsDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<AnalyticsEntity>(database) {
            @Override
            public String createQuery() {
                // The columns from and to are SQL keywords, so they must stay backquoted; OR
                // REPLACE makes a row that collides on a unique or primary key overwrite the old
                // one instead of failing.
                return "INSERT OR REPLACE INTO `AnalyticsEntity` (`period`,`from`,`to`,`data`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AnalyticsEntity value) {
                // Placeholders are 1-based and follow the column order in the query above; a null
                // period is bound as SQL NULL instead of being passed to bindString.
                if (value.getPeriod() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getPeriod());
                }
                stmt.bindLong(2, value.getFrom());
                stmt.bindLong(3, value.getTo());
                if (value.getData() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getData());
                }
            }
        };
        this.clearStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // No WHERE clause, so every row goes; SQLite table names are case-insensitive, so
                // this is the same table the insert writes.
                return "DELETE FROM analyticsentity";
            }
        };
    }

    @Override
    public Object insertData(final AnalyticsEntity data, Continuation<? super Unit> $completion) {
        // The true flag runs the callable in Room's transaction context; the method returns the
        // result or the coroutine suspension marker and later resumes $completion.
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                database.beginTransaction();
                try {
                    // If insert throws, setTransactionSuccessful is skipped and endTransaction in
                    // finally rolls the write back.
                    insertionAdapter.insert(data);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object clearDB(Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(database, true,new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Acquired before the transaction and released in finally after it ends, so the
                // shared statement is handed back even when the delete throws.
                final SupportSQLiteStatement _stmt = clearStatement.acquire();
                database.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                    clearStatement.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Flow<List<AnalyticsEntity>> getAnalyticsFlow(final String period) {
        final String _sql = "SELECT * FROM analyticsentity WHERE period = ? ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // In SQL, NULL = NULL is not true, so a null period matches no rows and the flow emits
        // empty lists.
        if (period == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, period);
        }
        // The flow runs the query when collected and again whenever a write such as insertData or
        // clearDB invalidates analyticsentity.
        return CoroutinesRoom.createFlow(database, false, new String[]{"analyticsentity"}, new Callable<List<AnalyticsEntity>>() {
            @Override
            public List<AnalyticsEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Positions are looked up by name on each run and throw if a column is
                    // missing, rather than relying on the order of SELECT *.
                    final int _cursorIndexOfPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "period");
                    final int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "from");
                    final int _cursorIndexOfTo = CursorUtil.getColumnIndexOrThrow(_cursor, "to");
                    final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    final List<AnalyticsEntity> _result = new ArrayList<AnalyticsEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final AnalyticsEntity _item;
                        final String _tmpPeriod;
                        if (_cursor.isNull(_cursorIndexOfPeriod)) {
                            _tmpPeriod = null;
                        } else {
                            _tmpPeriod = _cursor.getString(_cursorIndexOfPeriod);
                        }
                        final long _tmpFrom;
                        _tmpFrom = _cursor.getLong(_cursorIndexOfFrom);
                        final long _tmpTo;
                        _tmpTo = _cursor.getLong(_cursorIndexOfTo);
                        final String _tmpData;
                        if (_cursor.isNull(_cursorIndexOfData)) {
                            _tmpData = null;
                        } else {
                            _tmpData = _cursor.getString(_cursorIndexOfData);
                        }
                        _item = new AnalyticsEntity(_tmpPeriod, _tmpFrom, _tmpTo, _tmpData);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The same bound query is rerun on every emission, so it is released only when this
            // callable is garbage-collected, not after the first read.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Returns the shared immutable empty list, so callers cannot add to it.
     */
    public static List<Class<?>> emptyClassList() {
        return Collections.emptyList();
    }
}
