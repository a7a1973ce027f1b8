/*
 * Stores diagnostic rows that each belong to one PersonEntity row through personid. The class is
 * serializable and has defaults, so it can be built with no arguments.
 */
package com.nordalio.database

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Serializable
@Entity(
    foreignKeys = [
        ForeignKey(
            entity = PersonEntity::class,
            parentColumns = ["id"], childColumns = ["personid"],
            onDelete = ForeignKey.Companion.CASCADE
        )
    ],
    indices = [
        Index(value = ["personid"], name = "idx_diagnostic_personid"),
    ]
)
/**
 * Deleting the parent person row deletes its diagnostics through the cascade. Setting deleted to
 * true is only a flag and does not trigger the cascade.
 */
data class DiagnosticEntity(
    @PrimaryKey val id: String = "",
    val deleted: Boolean = false,
    val modified: Long = 0L,
    val personid: String = "",

    val type: Int = 0,
    val creation: Long = 0L,
    val needSync: Boolean = false
)
