/*
 * Room data access for account, login and user rows, all suspending. Accounts and users carry a
 * needSync flag: the find queries return flagged rows and the reset queries clear the flag once a
 * row is handled. Login storage is held to a single row by saveLogin. saveUser inserts or updates
 * a user inside one transaction.
 */
package com.nordalio.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface AccountDao {
    /**
     * REPLACE overwrites any existing account with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: AccountEntity)

    /**
     * Only changes a row whose primary key matches; if no such row exists, nothing is written.
     */
    @Update
    suspend fun update(item: AccountEntity)

    @Query("SELECT * FROM AccountEntity ORDER BY id")
    suspend fun get(): List<AccountEntity>

    @Query("SELECT * FROM AccountEntity WHERE id=:id")
    suspend fun getById(id: String): AccountEntity?

    @Query("UPDATE AccountEntity SET needSync=false WHERE id=:id")
    suspend fun resetForSync(id: String)

    // LoginEntity
    @Query("SELECT * FROM LoginEntity ORDER BY id LIMIT 1")
    suspend fun getLogin(): LoginEntity?

    // Keeps only the given login: all other logins are removed before it is stored.
    @Transaction
    suspend fun saveLogin(item: LoginEntity) {
        deleteOtherLogin(item.id)
        // Because of REPLACE, a stored login with the same id is overwritten rather than causing a
        // conflict.
        insertLogin(item)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLogin(item: LoginEntity)

    @Query("DELETE FROM LoginEntity WHERE id<>:id")
    suspend fun deleteOtherLogin(id: String)

    // UserEntity
    @Query("SELECT * FROM UserEntity WHERE id=:id")
    suspend fun getUserById(id: String): UserEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUser(item: UserEntity)

    @Update
    suspend fun updateUser(item: UserEntity)

    /**
     * The existence check and the write run in one transaction, so no other write can slip in
     * between them.
     */
    @Transaction
    suspend fun saveUser(item: UserEntity) {
        val u = getUserById(item.id)
        if (u != null) updateUser(item) else insertUser(item)
    }

    /**
     * Returns the user with the lowest id for the account, or null when it has none.
     */
    @Query("SELECT * FROM UserEntity WHERE accountid=:accountId ORDER BY id LIMIT 1")
    suspend fun getFirstUser(accountId: String): UserEntity?

    @Query("SELECT * FROM UserEntity WHERE accountid=:accountId AND needSync=true ORDER BY modified") // yes, ascending order !!!
    suspend fun findUsersForSync(accountId: String): List<UserEntity>

    /**
     * Once cleared, findUsersForSync stops returning this user until needSync is set again.
     */
    @Query("UPDATE UserEntity SET needSync=false WHERE id=:id")
    suspend fun resetUserForSync(id: String)
}
