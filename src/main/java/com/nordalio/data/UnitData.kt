/*
 * Holds a sensor type's minimum and maximum values, with autoMin and hide flags.
 */
package com.nordalio.data

data class UnitData(
    val type: SensorType,
    val minValue: Int,
    val maxValue: Int,
    val autoMin: Boolean = false,
    val hide: Boolean = false
)
