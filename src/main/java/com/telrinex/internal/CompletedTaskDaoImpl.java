/*
 * Persists completed tasks in the CompletedTaskEntity table through Room, converting each task
 * object to a string column on write and back on read via CompletedTasksDataConverters. The
 * constructor builds an insert-or-replace adapter and a delete-all statement over the given
 * database. Writes are suspend-style and each runs in its own transaction. Reads come in three
 * forms: a Flow of rows for one taskId, a blocking list of tasks completed after a given time, and
 * a Flow of that same time query. The two Flow forms re-emit whenever the table changes.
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

import com.telrinex.sdk.internal.models.data.CTaskInt;
import com.telrinex.sdk.internal.repository.completedTasks.cache.CompletedTaskDao;
import com.telrinex.sdk.internal.repository.completedTasks.cache.CompletedTaskEntity;
import com.telrinex.sdk.internal.repository.completedTasks.cache.CompletedTasksDataConverters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class CompletedTaskDaoImpl implements CompletedTaskDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<CompletedTaskEntity> insertionAdapter;

    private final SharedSQLiteStatement clearStatement;

    public CompletedTaskDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<CompletedTaskEntity>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE means a row that collides on a unique or primary key is overwritten
                // rather than raising a constraint error.
                return "INSERT OR REPLACE INTO `CompletedTaskEntity` (`taskId`,`completionTime`,`completedTask`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CompletedTaskEntity value) {
                if (value.getTaskId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getTaskId());
                }
                // Placeholder numbers are 1-based and must match the column order in the insert
                // query above.
                stmt.bindLong(2, value.getCompletionTime());
                final String _tmp;
                // The task object is stored as text; whatever string the converter returns is
                // written, and a null from it becomes SQL NULL in the completedTask column.
                _tmp = CompletedTasksDataConverters.INSTANCE.fromCompletedTask(value.getCompletedTask());
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmp);
                }
            }
        };
        this.clearStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Deletes every row; SQLite treats the lowercase name as the same table the insert
                // uses.
                return "DELETE FROM completedtaskentity";
            }
        };
    }

    @Override
    public Object insertData(final List<CompletedTaskEntity> data,
                             Continuation<? super Unit> $completion) {
        // The true flag runs the callable in Room's transaction context; the method returns the
        // result or the coroutine suspension marker and later resumes $completion.
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                database.beginTransaction();
                try {
                    // The adapter binds and executes once per list element inside this one
                    // transaction, so a list of three entities gives three rows or, if one throws,
                    // none; an empty list commits nothing. If two entries share a key, the later
                    // one wins through OR REPLACE.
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
                // The shared statement is released in finally after endTransaction, so it is
                // handed back even when the delete throws.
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
    public Flow<List<CompletedTaskEntity>> getCompletedTask(final String taskId) {
        final String _sql = "SELECT * FROM completedtaskentity WHERE taskId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null taskId binds SQL NULL, and since NULL = NULL is not true in SQL, such a flow only
        // ever emits empty lists.
        if (taskId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, taskId);
        }
        // The false flag runs the query outside a transaction; the flow queries once when
        // collected and again each time a write invalidates completedtaskentity.
        return CoroutinesRoom.createFlow(database, false, new String[]{"completedtaskentity"},
                new Callable<List<CompletedTaskEntity>>() {
            @Override
            public List<CompletedTaskEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Column positions are resolved by name each run and throw if a column is
                    // missing, rather than relying on the order of SELECT *.
                    final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
                    final int _cursorIndexOfCompletionTime = CursorUtil.getColumnIndexOrThrow(_cursor, "completionTime");
                    final int _cursorIndexOfCompletedTask = CursorUtil.getColumnIndexOrThrow(_cursor, "completedTask");
                    final List<CompletedTaskEntity> _result = new ArrayList<CompletedTaskEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final CompletedTaskEntity _item;
                        final String _tmpTaskId;
                        if (_cursor.isNull(_cursorIndexOfTaskId)) {
                            _tmpTaskId = null;
                        } else {
                            _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
                        }
                        final long _tmpCompletionTime;
                        _tmpCompletionTime = _cursor.getLong(_cursorIndexOfCompletionTime);
                        final CTaskInt _tmpCompletedTask;
                        final String _tmp;
                        if (_cursor.isNull(_cursorIndexOfCompletedTask)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getString(_cursorIndexOfCompletedTask);
                        }
                        // The raw string, possibly null, goes straight to the converter, so how a
                        // NULL column maps to a task object is decided there.
                        _tmpCompletedTask = CompletedTasksDataConverters.INSTANCE.fromString(_tmp);
                        _item = new CompletedTaskEntity(_tmpTaskId,_tmpCompletionTime,_tmpCompletedTask);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // This bound query is rerun on every emission, so it can only be released once the
            // callable itself is garbage-collected.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public List<CompletedTaskEntity> getCompletedTasks(final long completionTime) {
        // The comparison is strict and rows come newest first: with stored times 100, 200 and 300,
        // an argument of 200 returns only the 300 row, and an argument of 100 returns 300 then
        // 200.
        final String _sql = "SELECT * FROM completedtaskentity WHERE completionTime > ? ORDER BY completionTime desc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, completionTime);
        // Room's check that this thread is not inside a suspending transaction, since this query
        // blocks the caller instead of suspending.
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
            final int _cursorIndexOfCompletionTime = CursorUtil.getColumnIndexOrThrow(_cursor, "completionTime");
            final int _cursorIndexOfCompletedTask = CursorUtil.getColumnIndexOrThrow(_cursor, "completedTask");
            // Sized to the row count so the list never regrows; no matches give an empty list, not
            // null.
            final List<CompletedTaskEntity> _result = new ArrayList<CompletedTaskEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final CompletedTaskEntity _item;
                final String _tmpTaskId;
                if (_cursor.isNull(_cursorIndexOfTaskId)) {
                    _tmpTaskId = null;
                } else {
                    _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
                }
                final long _tmpCompletionTime;
                _tmpCompletionTime = _cursor.getLong(_cursorIndexOfCompletionTime);
                final CTaskInt _tmpCompletedTask;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfCompletedTask)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfCompletedTask);
                }
                _tmpCompletedTask = CompletedTasksDataConverters.INSTANCE.fromString(_tmp);
                _item = new CompletedTaskEntity(_tmpTaskId,_tmpCompletionTime,_tmpCompletedTask);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // The statement is used once here, so it is released together with the cursor in
            // finally, unlike the Flow variants that keep theirs alive.
            _statement.release();
        }
    }

    @Override
    public Flow<List<CompletedTaskEntity>> getCompletedTasksFlow(final long completionTime) {
        // Same strict, newest-first query as getCompletedTasks, but delivered as a Flow that
        // re-emits after each write to completedtaskentity.
        final String _sql = "SELECT * FROM completedtaskentity WHERE completionTime > ? ORDER BY completionTime desc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, completionTime);
        return CoroutinesRoom.createFlow(database, false, new String[]{"completedtaskentity"},
                new Callable<List<CompletedTaskEntity>>() {
            @Override
            public List<CompletedTaskEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
                    final int _cursorIndexOfCompletionTime = CursorUtil.getColumnIndexOrThrow(_cursor, "completionTime");
                    final int _cursorIndexOfCompletedTask = CursorUtil.getColumnIndexOrThrow(_cursor, "completedTask");
                    final List<CompletedTaskEntity> _result = new ArrayList<CompletedTaskEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final CompletedTaskEntity _item;
                        final String _tmpTaskId;
                        if (_cursor.isNull(_cursorIndexOfTaskId)) {
                            _tmpTaskId = null;
                        } else {
                            _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
                        }
                        final long _tmpCompletionTime;
                        _tmpCompletionTime = _cursor.getLong(_cursorIndexOfCompletionTime);
                        final CTaskInt _tmpCompletedTask;
                        final String _tmp;
                        if (_cursor.isNull(_cursorIndexOfCompletedTask)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getString(_cursorIndexOfCompletedTask);
                        }
                        _tmpCompletedTask = CompletedTasksDataConverters.INSTANCE.fromString(_tmp);
                        _item = new CompletedTaskEntity(_tmpTaskId ,_tmpCompletionTime ,_tmpCompletedTask);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Released only when the callable is garbage-collected, because every re-emission
            // reuses the same bound query.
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
