/*
 * Adds log lines, reads them for a time range and deletes old ones.
 */
package com.nordalio.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface LoggingDao {
    @Insert
    suspend fun insert(item: LoggingEntity)

    // Times are epoch seconds; stop is not included.
    @Query("SELECT * FROM LoggingEntity WHERE time>=:start AND time<:stop ORDER BY time, id")
    suspend fun find(start: Long, stop: Long): List<LoggingEntity>

    /**
     * A line whose time equals the limit is kept.
     */
    @Query("DELETE FROM LoggingEntity WHERE time<:time")
    suspend fun deleteBefore(time: Long)
}
