/*
 * Lists, stores and deletes the sensors known to this installation, in id order.
 */
package com.nordalio.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SensorDao {
    @Query("SELECT * FROM SensorEntity ORDER BY id")
    suspend fun getAll(): List<SensorEntity>

    /**
     * A new sensor (id 0) gets a new id; a stored one is replaced. Returns the id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: SensorEntity): Long

    /**
     * Room matches the row by its primary key id.
     */
    @Delete
    suspend fun delete(item: SensorEntity)
}
