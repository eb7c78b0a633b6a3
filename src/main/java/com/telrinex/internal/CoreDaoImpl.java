/*
 * Implements CoreDao on Room: it writes, clears and reads rows of core_table, where each row holds
 * converted String columns for an organization, tasks, driver, recipients and destinations
 * alongside a uid. Every call returns through CoroutinesRoom.execute, suspending the caller until
 * the work finishes. Writes go through a prebuilt insertion adapter or a shared delete statement
 * inside a transaction. Reads bind the uid to a pooled query and map each cursor row back through
 * CoreDataConverters.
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

import com.telrinex.sdk.internal.repository.core.cache.CoreDao;
import com.telrinex.sdk.internal.repository.core.cache.CoreDataConverters;
import com.telrinex.sdk.internal.repository.core.cache.CoreEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO for CoreEntity. Each nested model is stored as a JSON String column through
 * CoreDataConverters, one row per uid.
 */
public final class CoreDaoImpl implements CoreDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<CoreEntity> insertionAdapter;

    private final SharedSQLiteStatement clearStatement;

    public CoreDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<CoreEntity>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE makes a conflicting insert replace the existing row instead of
                // failing, so insertData overwrites a stored snapshot rather than throwing.
                return "INSERT OR REPLACE INTO `core_table` (`org`,`tasks`,`driver`,`recipients`,`destinations`,`uid`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CoreEntity value) {
                // Index order must match the column list in createQuery, org at 1 through uid at
                // 6; each converter's String result is bound as text.
                stmt.bindString(1, CoreDataConverters.INSTANCE.fromOrganizationInt(value.getCurrentOrganization()));
                stmt.bindString(2, CoreDataConverters.INSTANCE.fromTaskInt(value.getTasks()));
                stmt.bindString(3, CoreDataConverters.INSTANCE.fromDriverInt(value.getDriver()));
                stmt.bindString(4, CoreDataConverters.INSTANCE.fromRecipientInt(value.getRecipients()));
                stmt.bindString(5, CoreDataConverters.INSTANCE.fromDestinationInt(value.getDestinations()));
                stmt.bindString(6, value.getUid());
            }
        };
        // Compiled delete shared across calls; acquire and release hand it out and take it back.
        this.clearStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM core_table";
            }
        };
    }

    @Override
    public Object insertData(final CoreEntity coreEntity, Continuation<? super Unit> $completion) {
        // The explicit begin, setTransactionSuccessful and end wrap the insert so it commits only
        // if insert returns without throwing.
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                database.beginTransaction();
                try {
                    insertionAdapter.insert(coreEntity);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    // endTransaction in finally rolls back whenever setTransactionSuccessful was
                    // not reached, for example when a converter throws during bind.
                    database.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object clearDB(Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Acquired before the transaction and released in finally, so the shared statement
                // goes back even when the delete fails.
                final SupportSQLiteStatement _stmt = clearStatement.acquire();
                database.beginTransaction();
                try {
                    // Deletes every row regardless of uid; the affected row count is discarded.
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
    public Object getCoreData(final String uid, Continuation<? super List<CoreEntity>> $completion) {
        // Pooled query with one bind slot; the finally below releases it once the cursor is
        // closed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM core_table WHERE uid = ?", 1);
        _statement.bindString(1, uid);
        // Lets cancelling the calling coroutine cancel the running query.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<CoreEntity>>() {
            @Override
            public List<CoreEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Indexes are looked up by column name once, before the loop; a missing column
                    // throws rather than reading the wrong field.
                    final int _org = CursorUtil.getColumnIndexOrThrow(_cursor, "org");
                    final int _tasks = CursorUtil.getColumnIndexOrThrow(_cursor, "tasks");
                    final int _driver = CursorUtil.getColumnIndexOrThrow(_cursor, "driver");
                    final int _recipients = CursorUtil.getColumnIndexOrThrow(_cursor, "recipients");
                    final int _destinations = CursorUtil.getColumnIndexOrThrow(_cursor, "destinations");
                    final int _uid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                    // Sized to the row count; an unknown uid yields an empty list, not null.
                    final List<CoreEntity> _result = new ArrayList<CoreEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        _result.add(new CoreEntity(
                                CoreDataConverters.INSTANCE.fromOrganizationIntString(_cursor.getString(_org)),
                                CoreDataConverters.INSTANCE.fromTaskIntString(_cursor.getString(_tasks)),
                                CoreDataConverters.INSTANCE.fromDriverIntString(_cursor.getString(_driver)),
                                CoreDataConverters.INSTANCE.fromRecipientIntString(_cursor.getString(_recipients)),
                                CoreDataConverters.INSTANCE.fromDestinationIntString(_cursor.getString(_destinations)),
                                _cursor.getString(_uid)));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }
}
