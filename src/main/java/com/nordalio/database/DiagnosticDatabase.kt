/*
 * Builds the app database from a caller's builder, choosing the SQLite driver and query thread.
 */
package com.nordalio.database

import androidx.room.RoomDatabase
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import kotlinx.coroutines.Dispatchers

val TEST_ACCOUNT_ID: String = "0000000000"

fun getAppDatabase(builder: RoomDatabase.Builder<AppDatabase>) : AppDatabase {
    return builder
        .addMigrations()
        .fallbackToDestructiveMigrationOnDowngrade(true)
        .setDriver(BundledSQLiteDriver())
        .setQueryCoroutineContext(Dispatchers.IO)
        .build()
}
