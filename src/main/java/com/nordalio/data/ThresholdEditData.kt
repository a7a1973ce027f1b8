/*
 * Holds a threshold being edited, with time, load and heart rate kept as text and the type as a
 * ThresholdType code defaulting to Begin.
 */
package com.nordalio.data

data class ThresholdEditData
constructor(
    val type: Int = ThresholdType.Begin.value,
    val time: String = "",
    val load: String = "",
    val heartrate: String = "",
)
