/*
 * Reads the installation's client row, taking the lowest id, and adds one.
 */
package com.nordalio.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ClientDao {
    @Query("SELECT * FROM ClientEntity ORDER BY id LIMIT 1")
    suspend fun get(): ClientEntity?

    @Insert
    suspend fun insert(item: ClientEntity)
}
