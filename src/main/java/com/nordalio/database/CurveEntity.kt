/*
 * Room row for a curve owned by a diagnostic; deleting that DiagnosticEntity also deletes its
 * curves through the cascading foreign key.
 */
package com.nordalio.database

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Serializable
@Entity(foreignKeys = [ForeignKey(entity = DiagnosticEntity::class,
        parentColumns = ["id"], childColumns = ["diagnosticid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("diagnosticid", name = "idx_curve_diagnosticid") ])
data class CurveEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val diagnosticid: String,
    val type: Int,
    val isload: Boolean,
    val color: Int,
    val title: String,
    val sensor: String
)
