/*
 * Reads an account's templates by name, skipping deleted ones, and serves syncing, where
 * findForSync lists flagged rows with the oldest change first.
 */
package com.nordalio.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TemplateDao {
    /**
     * A template whose id is already stored replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: TemplateEntity)

    @Query("SELECT * FROM TemplateEntity WHERE accountid=:accountId AND deleted=false ORDER BY name")
    suspend fun getForAccount(accountId: String): List<TemplateEntity>

    /**
     * If several rows share a name and type, one of them is returned.
     */
    @Query("SELECT * FROM TemplateEntity WHERE accountid=:accountId AND deleted=false AND name=:name AND type=:type LIMIT 1")
    suspend fun get(accountId: String, name: String, type: Int): TemplateEntity?

    // Sync routines
    @Query("SELECT * FROM TemplateEntity WHERE accountid=:accountId AND needSync=true ORDER BY modified")
    suspend fun findForSync(accountId: String): List<TemplateEntity>

    /**
     * Clears only needSync; deleted stays set, so a synced deletion stays hidden.
     */
    @Query("UPDATE TemplateEntity SET needSync=false WHERE id=:id")
    suspend fun resetForSync(id: String)
}
