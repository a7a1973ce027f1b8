/*
 * Holds the measured samples of curves, one row each, tied to CurveEntity.
 */
package com.nordalio.database

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * One value of a curve at a time in 1/10 s. Deleting the curve deletes its points; the id keeps
 * the order in which the points were stored.
 */
@Serializable
@Entity(foreignKeys = [ForeignKey(entity = CurveEntity::class,
        parentColumns = ["id"], childColumns = ["curveid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("curveid", name = "idx_point_curveid") ])
/**
 * A time of 125 means 12.5 s. The curveid index lets deleting a curve find its points without a
 * table scan.
 */
data class PointEntity(
    val curveid: Long = 0,
    val time: Int = 0,
    val value: Int = 0,
    @PrimaryKey(autoGenerate = true) val id: Long = 0
)
