package com.nordalio.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * The columns and their order are those PersonDao_Impl.kt binds. The birth date is optional;
 * height is in mm and weight in g.
 */
@Entity
@Serializable
data class PersonEntity(
    @PrimaryKey val id: String = "",
    val accountid: String = "",
    val deleted: Boolean = false,
    val modified: Long = 0,
    val firstname: String = "",
    val surname: String = "",
    val dob: LocalDate? = null,
    val gender: String? = null,
    val weight: Int? = null,
    val height: Int? = null,
    val needSync: Boolean = false
)
