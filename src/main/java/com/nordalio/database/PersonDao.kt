/*
 * Reads and writes PersonEntity rows, always scoped to one account. The search queries skip rows
 * flagged deleted, while the sync queries include them. findForSync returns the pending rows
 * oldest-modified first, and resetForSync clears the needSync flag on one row.
 */
package com.nordalio.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.datetime.LocalDate

@Dao
interface PersonDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: PersonEntity)

    @Update
    suspend fun update(item: PersonEntity)

    @Delete
    suspend fun delete(item: PersonEntity)

    /**
     * Returns null if the person is missing, flagged deleted, or belongs to another account.
     */
    @Query("SELECT * FROM PersonEntity WHERE deleted=false AND accountid=:accountId AND id=:personId")
    suspend fun getById(accountId: String, personId: String): PersonEntity?

    @Query("SELECT * FROM PersonEntity WHERE deleted=false AND accountid=:accountId AND (firstname like :text OR surname like :text) ORDER BY surname, firstname, dob")
    suspend fun find(accountId: String, text: String?): List<PersonEntity>

    /**
     * Matches exact names only, unlike find, which uses like patterns.
     */
    @Query("SELECT * FROM PersonEntity WHERE deleted=false AND accountid=:accountId AND (firstname=:firstname AND surname=:surname) ORDER BY surname, firstname, dob")
    suspend fun findByName(accountId: String, surname: String, firstname: String): List<PersonEntity>

    @Query("SELECT * FROM PersonEntity WHERE deleted=false AND accountid=:accountId AND (firstname=:firstname AND surname=:surname AND dob=:dob) ORDER BY surname, firstname, dob")
    suspend fun findByNameAndDob(accountId: String, surname: String, firstname: String, dob: LocalDate): List<PersonEntity>

    /**
     * The LEFT JOIN keeps people who have no diagnostics, and GROUP BY turns repeated joined rows
     * into one per person. For example, with a threshold of 200, a person modified at 100 with a
     * diagnostic at 300 is returned. Diagnostics flagged deleted still count, and LIMIT counts
     * people, not diagnostics.
     */
    @Query(
        "SELECT p.* FROM PersonEntity p LEFT JOIN DiagnosticEntity d ON d.personid=p.id " +
        "WHERE p.deleted=false AND p.accountid=:accountId AND (p.modified>:modified OR d.modified>:modified) " +
        "GROUP BY p.id ORDER BY surname, firstname, dob LIMIT :count"
    )
    suspend fun findLast(accountId: String, modified: Long, count: Int): List<PersonEntity>

    // Sync routines
    @Query("SELECT * FROM PersonEntity WHERE accountid=:accountId AND (firstname like :text OR surname like :text)")
    suspend fun findAll(accountId: String, text: String?): List<PersonEntity>
    /**
     * Includes rows flagged deleted.
     */
    @Query("SELECT * FROM PersonEntity WHERE accountid=:accountId AND needSync=true ORDER BY modified")
    suspend fun findForSync(accountId: String): List<PersonEntity>
    /**
     * Matches by id alone and does not check the account.
     */
    @Query("UPDATE PersonEntity SET needSync=false WHERE id=:id")
    suspend fun resetForSync(id: String)
}
