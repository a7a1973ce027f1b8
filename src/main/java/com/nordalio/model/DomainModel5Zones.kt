/*
 * Keeps the threshold and training-zone rules for a five-zone model and computes zones from a
 * chart's thresholds. calculateZones walks the chart's thresholds in list order and asks
 * getZoneTypeBetweenThresholds which zone lies between each kept threshold and the previous one.
 * calculateExtraZones reacts to an IndividualAnaerobicThreshold by deriving the
 * IndividualAnaerobicBegin/End pair from the heart-rate moving average and a DevelopmentEnd from
 * the load collapse. Each derivation edits the caller's mutable threshold list in place and
 * re-sorts it by time, so zone calculation later sees it in time order.
 */
package com.nordalio.model

import com.nordalio.data.ChartData
import com.nordalio.data.LineData
import com.nordalio.data.SensorType
import com.nordalio.data.ThresholdType
import com.nordalio.data.ZoneData
import com.nordalio.data.ZoneType
import com.nordalio.database.PointEntity
import com.nordalio.database.ThresholdEntity
import kotlin.math.max
import kotlin.math.min

class DomainModel5Zones(val viewModel: DiagnosticModel) : DomainModel
{
    //****************************************** Threshold **********************************************

    override fun getThresholdTypes() : List<ThresholdType>
    {
        return listOf(
            ThresholdType.Begin,
            ThresholdType.RegenerativeRangeEnd,
            ThresholdType.BasicEnduranceStep,
            ThresholdType.IndividualAnaerobicBegin,
            ThresholdType.IndividualAnaerobicThreshold,
            ThresholdType.IndividualAnaerobicEnd,
            ThresholdType.DevelopmentEnd)
    }

    // A non-null leftType drops entries from the front while the first entry's value is below it.
    // A non-null rightType drops entries from the back while the last entry's value is above it.
    // With both bounds null, the five-entry default list comes back as is.
    override fun getThresholdTypesForDropdown(leftType: Int?, rightType: Int?): List<ThresholdType>
    {
        val defaultList = listOf(
            ThresholdType.Begin,
            ThresholdType.RegenerativeRangeEnd,
            ThresholdType.BasicEnduranceStep,
            ThresholdType.IndividualAnaerobicThreshold,
            ThresholdType.DevelopmentEnd)
        if (leftType == null && rightType == null) {
            return defaultList
        }
        val list = defaultList.toMutableList()
        leftType?.let {
            while (list.first().value < it) {
                list.removeFirst()
            }
            if (list.isEmpty()){
                return defaultList
            }
        }
        rightType?.let {
            while (list.last().value > it) {
                list.removeLast()
            }
            if (list.isEmpty()) return defaultList
        }
        return list
    }

    // Only these three types are required here; Begin, the IANS begin/end pair and DevelopmentEnd
    // are not checked.
    override fun containsAllThresholds(thresholds: List<ThresholdEntity>): Boolean
    {
        return containsThreshold(thresholds, ThresholdType.RegenerativeRangeEnd.value)
                && containsThreshold(thresholds, ThresholdType.BasicEnduranceStep.value)
                && containsThreshold(thresholds, ThresholdType.IndividualAnaerobicThreshold.value)
    }

    protected fun containsThreshold(thresholds: List<ThresholdEntity>, type: Int): Boolean
    {
        for (t in thresholds) {
            if (t.type == type) return true
        }
        return false
    }

    //****************************************** Zones **********************************************

    override fun getZoneTypes(): List<ZoneType>
    {
        return listOf(
            ZoneType.Regenerative,
            ZoneType.BasicEndurance1,
            ZoneType.BasicEndurance2,
            ZoneType.IndividualAnaerobicStep,
            ZoneType.Development)
    }
    
    // Acts only when the given threshold is the IndividualAnaerobicThreshold. It returns true
    // whenever a recalculation ran, even if that run removed old thresholds and added nothing
    // because of an early return.
    override fun calculateExtraZones(
        chart: ChartData,
        threshold: ThresholdEntity,
        thresholds: MutableList<ThresholdEntity>
    ): Boolean {
        var modified = false
        
        if (threshold.type == ThresholdType.IndividualAnaerobicThreshold.value) {
            // Calculate IANS Begin and End
            if (shouldCalculateIansBeginAndEnd(chart, threshold, thresholds)) {
                modified = true
                calculateIansBeginAndEnd(chart, threshold, thresholds)
            }
            // Calculate Development End
            if (shouldCalculateDevelopmentEnd(threshold, thresholds)) {
                modified = true
                calculateDevelopmentEnd(chart, threshold, thresholds)
            }
        }
        return modified
    }
    
    // A threshold counts only if its time is in (0, duration]. An IANS threshold directly after a
    // kept IANS begin is skipped, so the begin's zone runs on to the IANS end. For example,
    // RegenerativeRangeEnd at 300, BasicEnduranceStep at 600 and duration 900 give Regenerative
    // 0–300, BasicEndurance1 300–600 and BasicEndurance2 600–900.
    override fun calculateZones(chart: ChartData): List<ZoneData>
    {
        val thresholds = chart.thresholds
        val zones = mutableListOf<ZoneData>()
        var lastTime = 0
        var lastType = 0
        for (threshold in thresholds) {
            if (threshold.time > 0 && threshold.time <= chart.duration
                && (threshold.type != ThresholdType.IndividualAnaerobicThreshold.value
                        || lastType != ThresholdType.IndividualAnaerobicBegin.value)) {
                // A null zone type adds no zone, but the start time still moves to this threshold.
                // So the span before an unpaired IANS threshold gets no zone.
                getZoneTypeBetweenThresholds(lastType, threshold.type)?.let {
                    zones.add(ZoneData(lastTime, threshold.time, it.value))
                }
                lastType  = threshold.type
                lastTime = threshold.time
            }
        }
        // Type 0 stands for the chart's end and closes the last open span at chart.duration.
        getZoneTypeBetweenThresholds(lastType, 0)?.let {
            zones.add(ZoneData(lastTime, chart.duration, it.value))
        }
        return zones
    }

    // type2 is the threshold closing the span and mostly decides the zone alone. type1, the
    // threshold opening the span, matters only for an IANS begin or the chart end (0). Unknown
    // pairs give null.
    fun getZoneTypeBetweenThresholds(type1: Int, type2: Int): ZoneType?
    {
        return when {
            type2 == ThresholdType.RegenerativeRangeEnd.value       -> ZoneType.Regenerative
            type2 == ThresholdType.BasicEnduranceStep.value         -> ZoneType.BasicEndurance1
            type2 == ThresholdType.IndividualAnaerobicBegin.value   -> when {
                type1 == ThresholdType.RegenerativeRangeEnd.value       -> ZoneType.BasicEndurance1
                type1 == ThresholdType.BasicEnduranceStep.value         -> ZoneType.BasicEndurance2
                type1 == ThresholdType.Begin.value                      -> ZoneType.Regenerative
                else                                                    -> null
            }
            type2 == ThresholdType.IndividualAnaerobicThreshold.value   -> null
            type2 == ThresholdType.IndividualAnaerobicEnd.value         -> ZoneType.IndividualAnaerobicStep
            type2 == ThresholdType.DevelopmentEnd.value                 -> ZoneType.Development
            type2 == 0                                              -> when {
                type1 == ThresholdType.IndividualAnaerobicEnd.value     -> ZoneType.Development
                type1 == ThresholdType.IndividualAnaerobicThreshold.value   -> ZoneType.Development
                type1 == ThresholdType.BasicEnduranceStep.value         -> ZoneType.BasicEndurance2
                type1 == ThresholdType.RegenerativeRangeEnd.value       -> ZoneType.BasicEndurance1
                else                                                    -> null
            }
            else -> null
        }
    }

    //****************************************** Threshold Calculation **********************************************

    //
    //  IANS
    //

    fun shouldCalculateIansBeginAndEnd(chart: ChartData, iansThreshold: ThresholdEntity, thresholds: List<ThresholdEntity>): Boolean
    {
        var begin: ThresholdEntity? = null
        var end: ThresholdEntity? = null
        for (threshold in thresholds) {
            if (threshold.type == ThresholdType.IndividualAnaerobicBegin.value) {
                begin = threshold
            } else if (threshold.type == ThresholdType.IndividualAnaerobicEnd.value) {
                end = threshold
            }
        }
        begin?.let { beginThreshold ->
            end?.let {
                if (beginThreshold.time >= iansThreshold.time) return true
                if (it.time <= iansThreshold.time) return true

                return false
            }
        }
        return true
    }

    // Old begin/end entries are removed before any early return, so a failed calculation leaves
    // the list without them.
    fun calculateIansBeginAndEnd(chart: ChartData, iansThreshold: ThresholdEntity,  thresholds: MutableList<ThresholdEntity>)
    {
        // Remove all IANS begin and end thresholds
        thresholds.removeAll { it.type == ThresholdType.IndividualAnaerobicBegin.value || it.type == ThresholdType.IndividualAnaerobicEnd.value }

        // 1. Get IANS Heartrate
        val heartrate = iansThreshold.heartrate
        if (heartrate <= 2) return

        // 2.1 Bestimmung des gleitenden Mittels für die HF
        var movingAverage: List<PointEntity> = listOf()
        var heartrateLine: LineData? = null
        for (line in chart.movingAvgLines) {
            if (line.curve.type == SensorType.HeartRate.value) {
                heartrateLine = line
                break;
            }
        }
        if (heartrateLine == null) return
        movingAverage = heartrateLine .values

        // 2.2 Bestimmung des Zeitraums, in dem die HF nicht mehr als 1 Schlag von der IANS-schwelle abweicht
        val maxDuration = 300
        val minDuration = 150
        // The same index is the starting point for the backward search and the forward search.
        val index = viewModel.findIndexForTime(movingAverage, iansThreshold.time)

        // Start
        var startTime = iansThreshold.time
        var endTime = iansThreshold.time

        val min = max(iansThreshold.time - maxDuration, 0)
        // Walks back from the point before the IANS index. It stops at the first point older than
        // the window (never before time 0) or more than one beat below the IANS heart rate, and
        // starts there. If no point stops it, startTime stays at the IANS time.
        for (i in index - 1 downTo 0) {
            val p = movingAverage[i]

            if (p.time < min || p.value < iansThreshold.heartrate - 1) {
                startTime = p.time
                break
            }
        }
        // Keeps a span of at least minDuration: IANS at 1200 with a drop found at 1100 (span 100)
        // moves the start to 1050.
        if (iansThreshold.time - startTime < minDuration) startTime = max(iansThreshold.time - minDuration, 0)

        // End
        val max = min(iansThreshold.time + maxDuration, chart.duration)
        // Mirrors the backward search: it ends at the first point past the window (capped at
        // chart.duration) or more than one beat above the IANS heart rate.
        for (i in index + 1 until movingAverage.size) {
            val p  = movingAverage[i]
            if (p.time > max || p.value > iansThreshold.heartrate + 1) {
                endTime = p.time
                break
            }
        }
        if (endTime - iansThreshold.time < minDuration) endTime = min(iansThreshold.time + minDuration, chart.duration)

        // Sichern

        // 4.1 Begin
        val iansBegin = ThresholdEntity(chart.diagnostic.id, ThresholdType.IndividualAnaerobicBegin.value,
            startTime,
            chart.load?.let { viewModel.getCalculatedLoadAtTime(it.values, startTime) } ?: 0,
            heartrate - 2)

        // Begin carries heart rate minus 2 and the load at startTime, or 0 when the chart has no
        // load curve; the end below mirrors this with plus 2.
        thresholds.add(iansBegin)

        // 4.2 End
        val iansEnd = ThresholdEntity(chart.diagnostic.id, ThresholdType.IndividualAnaerobicEnd.value,
            endTime,
            chart.load?.let { viewModel.getCalculatedLoadAtTime(it.values, endTime) } ?: 0,
            heartrate + 2)

        thresholds.add(iansEnd)

        // Sorting by time keeps the order that calculateZones relies on.
        thresholds.sortBy { it.time }
    }

    //
    //  Development Threshold
    //

    fun shouldCalculateDevelopmentEnd(iansThreshold: ThresholdEntity, thresholds: List<ThresholdEntity>): Boolean
    {
        var end: ThresholdEntity? = null
        for (threshold in thresholds) {
            if (threshold.type == ThresholdType.DevelopmentEnd.value) {
                end = threshold
            }
        }
        return end == null
    }

    // If there is no load collapse or no load values, the old DevelopmentEnd is still removed and
    // nothing replaces it.
    fun calculateDevelopmentEnd(chart: ChartData, iansThreshold: ThresholdEntity,  thresholds: MutableList<ThresholdEntity>)
    {
        // Remove Development End
        thresholds.removeAll { it.type == ThresholdType.DevelopmentEnd.value }

        // Get load collapse
        viewModel.getLoadCollapse(chart)?.let { loadCollapse ->
            chart.load?.values?.let { loadValues ->
                val lastLoad = viewModel.getCalculatedLoadAtTime(loadValues, loadCollapse.time, true)
                // The maximum heart rate is clamped to at least 0.
                val heartRate = max(viewModel.getMaximumHeartRateValue(chart), 0)

                val devEnd = ThresholdEntity(chart.diagnostic.id, ThresholdType.DevelopmentEnd.value, loadCollapse.time, lastLoad, heartRate)
                thresholds.add(devEnd)

                thresholds.sortBy { it.time }
            }
        }
    }
}
