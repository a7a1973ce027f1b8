package com.nordalio.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A stored sensor; kind is a SensorKind value, type a SensorType value, color an ARGB value.
 */
@Entity
data class SensorEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val kind: Int = 0,
    val type: Int = 0,
    val address: String = "",
    val selected: Boolean = false,
    val name: String = "",
    val displayName: String = "",
    val color: Int = 0
)
