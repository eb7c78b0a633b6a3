/*
 * Room database implementation that creates four tables, keeps one lazily built DAO for each, and
 * wires the invalidation tracker to the same table list. createOpenHelper hands Room a delegate
 * whose callbacks create, drop and open the schema. The tracker, the drop loop and clearAllTables
 * all walk TABLES, so a table added to the CREATE statements must also be listed there, or DAO
 * flows will not see its changes and clears will not empty it.
 */
package com.telrinex.sdk.internal.repository;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.telrinex.internal.AnalyticsDaoImpl;
import com.telrinex.internal.CompletedTaskDaoImpl;
import com.telrinex.internal.CoreDaoImpl;
import com.telrinex.internal.LocationTrackingDaoImpl;
import com.telrinex.sdk.internal.locationTracking.locationTrackingData.LocationTrackingDao;
import com.telrinex.sdk.internal.repository.analytics.cache.AnalyticsDao;
import com.telrinex.sdk.internal.repository.completedTasks.cache.CompletedTaskDao;
import com.telrinex.sdk.internal.repository.core.cache.CoreDao;

/**
 * The implementation that Room.databaseBuilder looks up by name. Each table is created under the name
 * that its DAO implementation's SQL uses, and those names are the ones the DAO flows observe.
 */
public final class TelrinexRoomDatabase_Impl extends TelrinexRoomDatabase {
    private static final String[] TABLES = {"core_table", "analyticsentity", "locationtrackingentity", "completedtaskentity"};

    private volatile CoreDao coreDao;

    private volatile AnalyticsDao analyticsDao;

    private volatile LocationTrackingDao locationTrackingDao;

    private volatile CompletedTaskDao completedTaskDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
        // 6 is the schema version Room compares with the one stored on disk when it opens the
        // database.
        final RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(6) {
            @Override
            public void createAllTables(final SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `core_table` (`org` TEXT NOT NULL, `tasks` TEXT NOT NULL, `driver` TEXT NOT NULL, `recipients` TEXT NOT NULL, `destinations` TEXT NOT NULL, `uid` TEXT NOT NULL, PRIMARY KEY(`uid`))");
                // The key is the pair (period, from), so a second row for "week" starting at 1
                // collides even if its to differs; from and to are quoted because both are SQL
                // keywords.
                db.execSQL("CREATE TABLE IF NOT EXISTS `analyticsentity` (`period` TEXT NOT NULL, `from` INTEGER NOT NULL, `to` INTEGER NOT NULL, `data` TEXT NOT NULL, PRIMARY KEY(`period`, `from`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `locationtrackingentity` (`taskId` TEXT NOT NULL, `data` TEXT NOT NULL, PRIMARY KEY(`taskId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `completedtaskentity` (`taskId` TEXT NOT NULL, `completionTime` INTEGER NOT NULL, `completedTask` TEXT NOT NULL, PRIMARY KEY(`taskId`))");
            }

            @Override
            public void dropAllTables(final SupportSQLiteDatabase db) {
                for (String table : TABLES) {
                    // IF EXISTS lets the drop run on a database that lacks some of the tables.
                    db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
                }
            }

            @Override
            public void onCreate(final SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(final SupportSQLiteDatabase db) {
                // Storing the open database and setting up the tracker on it lets the tracker
                // observe writes to the listed tables, which is what makes DAO flows emit again.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
                // The schema is reported valid without inspecting the tables, so this check never
                // rejects an existing database.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        };
        final SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration
                .builder(config.context)
                .name(config.name)
                .callback(new RoomOpenHelper(config, delegate, "telrinex-6"))
                .build();
        return config.sqliteOpenHelperFactory.create(configuration);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, TABLES);
    }

    @Override
    public void clearAllTables() {
        final SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // The deletes share one transaction: if any throws, endTransaction without
        // setTransactionSuccessful rolls all of them back, so the tables are emptied together or
        // not at all. Tables stay; only rows go.
        db.beginTransaction();
        try {
            for (String table : TABLES) {
                db.execSQL("DELETE FROM `" + table + "`");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public CoreDao getCoreDao() {
        // Each DAO is built on first request and then reused; the volatile field lets other
        // threads see the published instance.
        if (coreDao == null) {
            coreDao = new CoreDaoImpl(this);
        }
        return coreDao;
    }

    @Override
    public AnalyticsDao getAnalyticsDao() {
        if (analyticsDao == null) {
            analyticsDao = new AnalyticsDaoImpl(this);
        }
        return analyticsDao;
    }

    @Override
    public LocationTrackingDao getLocationTrackingDao() {
        if (locationTrackingDao == null) {
            locationTrackingDao = new LocationTrackingDaoImpl(this);
        }
        return locationTrackingDao;
    }

    @Override
    public CompletedTaskDao getCompletedTaskDao() {
        if (completedTaskDao == null) {
            completedTaskDao = new CompletedTaskDaoImpl(this);
        }
        return completedTaskDao;
    }
}
