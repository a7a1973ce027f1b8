/*
 * Supplies preset load lists where each list starts with a free-load entry titled from a string
 * resource, followed by automatic step protocols copied from a shared base LoadEditData. Ergometer
 * loads use the BikePower sensor with plain values, and treadmill loads use TreadmillSpeedControl
 * with speeds passed through getMmsecFromKmh. Every step lasts 3000, matching timeDecToReachLoad.
 */
package com.nordalio.model

import androidx.compose.runtime.Composable
import com.nordalio.data.DiagnosticType
import com.nordalio.data.LoadEditData
import com.nordalio.data.SensorType
import org.jetbrains.compose.resources.stringResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.free_load

class MeasureModel5Min : MeasureModel() {

    override val timeDecToReachLoad: Int
        get() = 3000

    @Composable
    override fun suggestLoadsErgometer(formatter: Formatter): List<LoadEditData> {
        val freeLoadTitle = stringResource(Res.string.free_load)
        // Empty, so titles carry no unit text, e.g. "50-190 (+20)".
        val cs = ""
        val result = ArrayList<LoadEditData>()
        val base = LoadEditData(DiagnosticType.ERGOMETER.value, SensorType.BikePower.value,
            startValue = 50)

        // Free-load entry: only the title differs from base, so startValue stays 50 and automatic
        // keeps its LoadEditData default.
        result.add(base.copy(
            title = freeLoadTitle
        ))

        // Each step lasts 25 * 120 = 3000, and copy keeps the base diagnostic type and sensor
        // while replacing only title, start and schedule.
        result.add(base.copy(
            title = "50-190${cs} (+20${cs})",
            startValue = 50,
            automatic = createAutoMap(50, 25 * 120, 20, 190)
        ))
        result.add(base.copy(
            title = "70-210${cs} (+20${cs})",
            startValue = 70,
            automatic = createAutoMap(70, 25 * 120, 20, 210)
        ))
        // Trace: 100 at 3000, rising by 25 to 250 at 21000, which still equals end, so 275 follows
        // at 24000 and 0 at 27000.
        result.add(base.copy(
            title = "75-250${cs} (+25${cs})",
            startValue = 75,
            automatic = createAutoMap(75, 25 * 120, 25, 250)
        ))
        result.add(base.copy(
            title = "100-310${cs} (+30${cs})",
            startValue = 100,
            automatic = createAutoMap(100, 25 * 120, 30, 310)
        ))
        result.add(base.copy(
            title = "130-400${cs} (+30${cs})",
            startValue = 130,
            automatic = createAutoMap(130, 25 * 120, 30, 400)
        ))
        return result
    }

    @Composable
    override fun suggestLoadsTreadmill(formatter: Formatter): List<LoadEditData> {
        return suggestLoadsTreadmillKmh(formatter)
    }

    @Composable
    fun suggestLoadsTreadmillKmh(formatter: Formatter): List<LoadEditData> {
        val freeLoadTitle = stringResource(Res.string.free_load)
        val cs = ""
        val result = ArrayList<LoadEditData>()
        // The base start speed is 4 km/h converted and truncated to 1111, matching the first
        // automatic protocol.
        val base = LoadEditData(DiagnosticType.TREADMILL.value,
            SensorType.TreadmillSpeedControl.value,
            startValue = getMmsecFromKmh(4f))

        result.add(base.copy(
            title = freeLoadTitle
        ))
        // The step is the truncated 277 rather than 277.8, so values drift below whole km/h: 1388
        // at 3000, 1665, and so on up to 2773 at 18000. Since 2773 is still within the end of
        // 2777, 3050 follows at 21000 and 0 at 24000.
        result.add(base.copy(
            title = "4-10${cs} (+1${cs})",
            startValue = getMmsecFromKmh(4f),
            automatic = createAutoMap(getMmsecFromKmh(4f), 3000, stepValue = getMmsecFromKmh(1f), getMmsecFromKmh(10f))
        ))
        result.add(base.copy(
            title = "6-12${cs} (+1${cs})",
            startValue = getMmsecFromKmh(6f),
            automatic = createAutoMap(getMmsecFromKmh(6f), 3000, stepValue = getMmsecFromKmh(1f), getMmsecFromKmh(12f))
        ))
        // The 1.5 km/h step converts to 416, because 1.5 / 0.0036 ≈ 416.7 is truncated, and the
        // title writes it with a decimal comma.
        result.add(base.copy(
            title = "6-15${cs} (+1,5${cs})",
            startValue = getMmsecFromKmh(6f),
            automatic = createAutoMap(getMmsecFromKmh(6f),3000,stepValue = getMmsecFromKmh(1.5f), getMmsecFromKmh(15f))
        ))
        result.add(base.copy(
            title = "6-18${cs} (+2${cs})",
            startValue = getMmsecFromKmh(6f),
            automatic = createAutoMap(getMmsecFromKmh(6f),3000,stepValue = getMmsecFromKmh(2f), getMmsecFromKmh(18f))
        ))
        result.add(base.copy(
            title = "8-20${cs} (+2${cs})",
            startValue = getMmsecFromKmh(8f),
            automatic = createAutoMap(getMmsecFromKmh(8f),3000,stepValue = getMmsecFromKmh(2f), getMmsecFromKmh(20f))
        ))
        return result
    }
}
