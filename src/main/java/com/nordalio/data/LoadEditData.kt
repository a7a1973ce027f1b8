/*
 * Holds editable curve settings; both type fields default to the value of DiagnosticType.UNDEFINED
 * and SensorType.Unknown.
 */
package com.nordalio.data

data class LoadEditData(
    val diagnosticType: Int = DiagnosticType.UNDEFINED.value,
    val sensorType: Int = SensorType.Unknown.value,
    val title: String = "",
    val startValue: Int = 0,
    val automatic: Map<Int,Int> = mapOf()
)
