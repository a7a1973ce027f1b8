/*
 * Base for load protocols: suggestTypeLoads routes a diagnostic type value to the ergometer or
 * treadmill suggestions that subclasses override, and createAutoMap builds their timed step
 * schedules, while unknown types get an empty list.
 */
package com.nordalio.model

import androidx.compose.runtime.Composable
import com.nordalio.data.DiagnosticType
import com.nordalio.data.LoadEditData

open class MeasureModel() {

    open val timeDecToReachLoad : Int
        get() = 3000

    @Composable
    fun suggestTypeLoads(diagnosticType: Int, formatter: Formatter): List<LoadEditData> =
        when (diagnosticType) {
            DiagnosticType.ERGOMETER.value -> suggestLoadsErgometer(formatter)
            DiagnosticType.TREADMILL.value -> suggestLoadsTreadmill(formatter)
            else -> emptyList()
        }

    @Composable
    open fun suggestLoadsErgometer(formatter: Formatter): List<LoadEditData> = emptyList()

    @Composable
    open fun suggestLoadsTreadmill(formatter: Formatter): List<LoadEditData> = emptyList()

    /**
     * Keys are cumulative time and values are the load after each step, so start itself has no
     * entry. The check runs before the add, so (50, 3000, 20, 190) ends with 210 at 24000, then 0
     * at 27000.
     */
    protected fun createAutoMap(start : Int, stepDurationDec : Int, stepValue : Int, end : Int) : Map<Int, Int> {
        var value = start
        var time = 0
        val result = mutableMapOf<Int, Int>()
        while (value <= end) {
            time += stepDurationDec
            value += stepValue
            result[time] = value
        }
        // one more step with value 0 after the last load
        result[time+stepDurationDec] = 0

        return result.toMap()
    }

    fun getMmsecFromKmh(kmh : Float) : Int {
        return (kmh / 0.0036f).toInt()
    }
}
