/*
 * Room entity and JSON shape of a user in one class; every field has a default, and id is the key.
 */
package com.nordalio.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Entity
@Serializable
data class UserEntity(
    @PrimaryKey val id: String = "",
    val accountid: String = TEST_ACCOUNT_ID,
    val modified: Long = 0,
    val name: String = "",
    val email: String = "",
    val needSync: Boolean = false
)
