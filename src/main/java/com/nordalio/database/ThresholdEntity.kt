package com.nordalio.database

import androidx.room.Entity
import kotlinx.serialization.Serializable

/**
 * A diagnostic holds at most one threshold per type, so saving one of a stored type replaces it.
 */
@Serializable
@Entity(primaryKeys = ["diagnosticid", "type"])
data class ThresholdEntity(
    val diagnosticid: String = "",
    val type: Int = 0,
    val time: Int = 0,
    val loadvalue: Int = 0,
    val heartrate: Int = 0
)
