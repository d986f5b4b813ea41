/*
 * An SQLite log store with one table, live_monitor_logs: an autoincrement _id and non-null log
 * text. The constructor opens the file writable through a version-1 helper. A new database gets
 * incremental auto-vacuum, then its table through the upgrade path. The size check compares the
 * database file against ten times the configured maximum.
 */
package com.localytics.androidx;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

class MonitorLogStore extends Database {

    MonitorLogStore(AppContext context,
                    String uri,
                    Logger logger) {
        super(context, uri, logger);
        SqliteHelper databaseHelper = new LogDatabaseHelper(databasePath, 1, context, logger);
        // Opening the database writable creates the file and triggers onCreate the first time.
        database = databaseHelper.getWritableDatabase();
    }

    @Override
    boolean isBelowMaxSize() {
        // Measures only the main database file. File.length returns 0 if the file is absent.
        File file = new File(database.getPath());
        long size = file.length();

        return size < getMaxSize();
    }

    @Override
    long getMaxSize() {
        // The 10L operand makes the multiply run in long, so a large setting cannot overflow int.
        return SdkConfig.maxFileSizeBytes * 10L;
    }

    static class LogDatabaseHelper extends SqliteHelper {

        LogDatabaseHelper(String path,
                          int version,
                          AppContext context,
                          Logger logger) {
            super(path, version, context, logger);
        }

        protected void createTable(SQLiteDatabase db) {
            final String tableFormat = "CREATE TABLE " +
                    "%s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL);";
            db.execSQL(String.format(tableFormat, "live_monitor_logs", "_id", "log"));
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            if (db == null) {
                throw new IllegalArgumentException("db cannot be null");
            }

            // SQLite applies auto_vacuum only if it is set before any table exists, so this must
            // come before the table is created.
            db.execSQL("PRAGMA auto_vacuum = INCREMENTAL;");

            // Creating through onUpgrade from version 0 makes a fresh database and an upgrade from
            // 0 take the same steps.
            onUpgrade(db, 0, 1);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);

            String sqliteLibraryVersionString = DatabaseUtils.stringForQuery(db, "select sqlite_version()", null);
            String message = String.format("SQLite library version is: %s", sqliteLibraryVersionString);
            logger.log(Logger.LogLevel.VERBOSE, message);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db,
                              int oldVersion,
                              final int newVersion) {
            // Only databases below version 1 get the table. Any later version passes through
            // unchanged.
            if (oldVersion < 1) {
                createTable(db);
            }
        }
    }
}
