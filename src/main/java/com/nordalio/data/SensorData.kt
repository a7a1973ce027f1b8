/*
 * Pairs a stored sensor entity with its live connection state and latest reading, starting
 * disconnected at zero.
 */
package com.nordalio.data

import com.nordalio.database.SensorEntity

data class SensorData constructor(
    val entity: SensorEntity,
    val connected: Boolean = false,
    val value: Int = 0
)
