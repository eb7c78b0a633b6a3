/*
 * Keeps per-task location tracking data in the LocationTrackingEntity table through Room. Each row
 * holds a taskId and a LocationTrackingModel, stored as text through
 * LocationTrackingDataConverters and rebuilt from that text on read. The constructor prepares an
 * insert-or-replace adapter and a delete-all statement over the given database. insertData and
 * clearDB run their writes in transactions, and getLocationTracking is a one-shot, cancellable
 * suspend read of every row.
 */
package com.telrinex.internal;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telrinex.sdk.internal.locationTracking.locationTrackingData.LocationTrackingDao;
import com.telrinex.sdk.internal.locationTracking.locationTrackingData.LocationTrackingDataConverters;
import com.telrinex.sdk.internal.locationTracking.locationTrackingData.LocationTrackingEntity;
import com.telrinex.sdk.internal.unreleasedInterfaces.LocationTrackingModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class LocationTrackingDaoImpl implements LocationTrackingDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<LocationTrackingEntity> insertionAdapter;

    private final SharedSQLiteStatement clearStatement;

    public LocationTrackingDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<LocationTrackingEntity>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE means a row that collides on a unique or primary key overwrites the
                // old one instead of failing.
                return "INSERT OR REPLACE INTO `LocationTrackingEntity` (`taskId`,`data`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LocationTrackingEntity value) {
                // Placeholders are 1-based and match the column order above; a null taskId is
                // bound as SQL NULL.
                if (value.getTaskId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getTaskId());
                }
                final String _tmp;
                // The model is turned into a string first, and a null result from the converter is
                // stored as SQL NULL in the data column.
                _tmp = LocationTrackingDataConverters.INSTANCE.fromLocationTrackingModel(value.getData());
                if (_tmp == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, _tmp);
                }
            }
        };
        this.clearStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // No WHERE clause, so every row is removed; SQLite treats the lowercase name as
                // the same table.
                return "DELETE FROM locationtrackingentity";
            }
        };
    }

    @Override
    public Object insertData(final LocationTrackingEntity data,
                             Continuation<? super Unit> $completion) {
        // The true flag runs the callable in Room's transaction context; the method returns the
        // result or the coroutine suspension marker and later resumes $completion.
        return CoroutinesRoom.execute(database, true,new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls
                // the write back.
                database.beginTransaction();
                try {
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
                // Acquired before the transaction and released in finally after endTransaction, so
                // the shared statement is handed back even if the delete throws.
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
    public Object getLocationTracking(
            Continuation<? super List<LocationTrackingEntity>> $completion) {
        final String _sql = "SELECT * FROM locationtrackingentity";
        // The query has no placeholders, so the statement is acquired with zero arguments.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The signal lets Room abort the running query if the calling coroutine is cancelled.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // The false flag runs the read outside a transaction; unlike a Flow, this returns a single
        // snapshot and does not re-run when the table changes.
        return CoroutinesRoom.execute(database, false, _cancellationSignal,
                new Callable<List<LocationTrackingEntity>>() {
                    @Override
                    public List<LocationTrackingEntity> call() throws Exception {
                        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                        try {
                            // Column positions are resolved by name and throw if a column is
                            // missing, rather than assuming the order of SELECT *.
                            final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
                            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                            // Sized to the row count to avoid regrowth; an empty table yields an
                            // empty list, not null.
                            final List<LocationTrackingEntity> _result = new ArrayList<LocationTrackingEntity>(_cursor.getCount());
                            while (_cursor.moveToNext()) {
                                final LocationTrackingEntity _item;
                                final String _tmpTaskId;
                                if (_cursor.isNull(_cursorIndexOfTaskId)) {
                                    _tmpTaskId = null;
                                } else {
                                    _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
                                }
                                final LocationTrackingModel _tmpData;
                                final String _tmp;
                                if (_cursor.isNull(_cursorIndexOfData)) {
                                    _tmp = null;
                                } else {
                                    _tmp = _cursor.getString(_cursorIndexOfData);
                                }
                                // The raw string, possibly null, goes straight to the converter,
                                // which decides how a NULL data column maps to a model.
                                _tmpData = LocationTrackingDataConverters.INSTANCE.fromStringLocationTrackingModel(_tmp);
                                _item = new LocationTrackingEntity(_tmpTaskId,_tmpData);
                                _result.add(_item);
                            }
                            return _result;
                        } finally {
                            _cursor.close();
                            // This read runs once, so the statement is released with the cursor in
                            // finally.
                            _statement.release();
                        }
                    }
                }, $completion);
    }

    /**
     * Returns the shared immutable empty list, so callers cannot add to it.
     */
    public static List<Class<?>> emptyClassList() {
        return Collections.emptyList();
    }
}
