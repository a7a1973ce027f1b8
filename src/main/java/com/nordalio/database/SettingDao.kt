/*
 * Reads the first settings row, or null when none is stored.
 */
package com.nordalio.database

import androidx.room.Dao
import androidx.room.Query

@Dao
interface SettingDao {
    @Query("SELECT * FROM SettingEntity ORDER BY id LIMIT 1")
    suspend fun get(): SettingEntity?
}
