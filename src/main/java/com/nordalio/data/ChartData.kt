/*
 * Immutable chart state: a diagnostic, left and right axis units for readings and load, a time
 * range, lines, load curves, moving averages, thresholds and zones, with timePositionDsec
 * defaulting to -1.
 */
package com.nordalio.data

import com.nordalio.database.DiagnosticEntity
import com.nordalio.database.ThresholdEntity

data class ChartData(
    val diagnostic: DiagnosticEntity = DiagnosticEntity(),
    val unitL: UnitData = UnitData(SensorType.MuscleOxygen, 0, 1000),
    val unitR: UnitData = UnitData(SensorType.HeartRate, 40, 190),
    val unitLoadL: UnitData = UnitData(SensorType.MuscleOxygen, 0, 1000),
    val unitLoadR: UnitData = UnitData(SensorType.HeartRate, 40, 190),
    val startDec: Int = 0,
    val duration: Int = 0,
    val durationUnit: Int = 10,
    val lines: List<LineData> = listOf(),
    val loadCurves: List<LoadCurve> = listOf(),
    val maxLoadInCurves: Int = 0,
    val movingAvgLines: List<LineData> = listOf(),
    val load: LoadData? = null,
    val thresholds: List<ThresholdEntity> = listOf(),
    val zones: List<ZoneData> = listOf(),
    val timePositionDsec: Int = -1
) {
    /**
     * A chart counts as new while its diagnostic has an empty id.
     */
    fun isNew(): Boolean {
        return this.diagnostic.id.isEmpty()
    }

    /**
     * Each access builds a new UnitData equal to the unitL default.
     */
    val defaultUnitL: UnitData get() = UnitData(SensorType.MuscleOxygen, 0, 1000)

    val defaultUnitR: UnitData get() = UnitData(SensorType.HeartRate, 40, 190)
}
