package com.nordalio.model

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordalio.ble.BleHandler
import com.nordalio.data.ChartData
import com.nordalio.data.LineData
import com.nordalio.data.LoadCurve
import com.nordalio.data.LoadData
import com.nordalio.data.SensorType
import com.nordalio.database.PersonEntity
import com.nordalio.database.PointEntity
import kotlin.random.Random
import kotlinx.coroutines.launch

class DiagnosticModel : ViewModel(), Logger {
    private val bleHandler = BleHandler(this)

    internal val _state = mutableStateOf(DiagnosticStatus())

    private var formatter = Formatter()
    private var domain = DomainModel(formatter)

    fun randomColorComponent(maxStep: Int): Int {
        return when (Random.nextInt(0, maxStep)) {
            0 -> 0x00
            1 -> 0x7F
            2 -> 0xFF
            3 -> 0x3F
            else -> 0xCF
        }
    }

    fun randomColor(preferRed: Boolean, usedColors: Set<Int>): Color {
        // Above 10 used colours the component choice widens from 3 to 5 values.
        val maxStep = if (usedColors.size > 10) 5 else 3
        var r: Int
        var g: Int
        var b: Int
        // retry until the components differ and the colour leans to the wanted hue
        do {
            r = randomColorComponent(maxStep)
            g = randomColorComponent(maxStep)
            b = randomColorComponent(maxStep)
            // Requires r != g and g != b plus a strong red, or a strong green or blue, component.
            // A valid combination always exists, so the loop ends with probability 1.
            val valid = ((preferRed && r >= 0x7F) || (!preferRed && (b >= 0x7F || g >= 0x7F))) && r != g && g != b
        } while (!valid)
        return Color(r, g, b)
    }

    fun suggestColor(preferRed: Boolean, usedColors: Set<Int>): Color? {
        val colors = if (preferRed) listOf(
            0xFF0000,
            0xFF6A00,
            0xFF006E,
            0x7F0000,
            0x7F3300,
            0xFF7F7F,
            0xB200FF
        ) else listOf(
            0x0000FF,
            0x007F00,
            0x00FFFF,
            0x004A7F,
            0x7F92FF,
            0x7FC9FF,
            0xB200FF
        )
        for (color in colors) {
            val suggestion = intToColor(color)
            if (!usedColors.contains(suggestion.toArgb())) return suggestion
        }
        // Returned when every palette colour is already taken.
        return null
    }

    fun generateColorsForLoadCurves(list: List<LoadCurve>): List<LoadCurve> {
        val res = arrayListOf<LoadCurve>()
        val usedColors = mutableSetOf<Int>()

        for (i in list.indices) {
            val curve = list[i]
            var color = curve.color
            // The first curve with a colour keeps it. Later duplicates get the first free palette
            // colour, or else random colours until one is unused.
            if (usedColors.contains(color)) {
                val preferRed = curve.type == SensorType.HeartRate.value
                suggestColor(preferRed, usedColors)?.let {
                    color = it.toArgb()
                } ?: run {
                    while (usedColors.contains(color)) color = randomColor(
                        preferRed,
                        usedColors
                    ).toArgb()
                }
                res.add(curve.copy(color = color))
            } else {
                res.add(curve)
            }
            usedColors.add(color)
        }

        return res
    }

    fun generateTitleForLoadCurves(list: List<LoadCurve>): List<LoadCurve> {
        val res = arrayListOf<LoadCurve>()
        var previousId = ""
        var sameUser = true
        var previousCreation = 0L
        var sameCreation = true
        var previousType = 0
        var sameType = true
        var firstname = true

        val persons = mutableSetOf<PersonEntity>()
        _state.value.persons.current?.let {
            previousId = it.person.id
            persons.add(it.person)
        }

        val names = mutableMapOf<String, String>()

        for (i in list.indices) {
            val curve = list[i]
            if (curve.person != null) persons.add(curve.person)
            // These flags only turn false once two curves differ. A creation time or type of 0
            // counts as "not seen yet". Seeding with the current person means a single curve of
            // another person still differs.
            if (previousId.isNotEmpty() && curve.person != null && previousId != curve.person.id) sameUser =
                false
            if (previousCreation > 0 && previousCreation != curve.creation) sameCreation = false
            if (previousType != 0 && previousType != curve.type) sameType = false
            previousCreation = curve.creation
            previousType = curve.type
            if (curve.person != null) previousId = curve.person.id
        }

        // First names alone are enough unless two different ids share a first name; then every
        // title also gets the surname.
        for (i in persons.indices) {
            val lastId = names[persons.elementAt(i).firstname]
            if (lastId === null) {
                names[persons.elementAt(i).firstname] = persons.elementAt(i).id
            } else if (lastId != persons.elementAt(i).id) {
                firstname = false
                break
            }
        }

        for (i in list.indices) {
            val curve = list[i]
            var title = ""
            if (!sameUser && curve.person != null) {
                title += curve.person.firstname
                if (!firstname) title += " " + curve.person.surname
            }
            if (!sameCreation) title += " " + formatDate(curve.creation)
            // trim drops the leading space when a date is added without a name.
            res.add(curve.copy(title = title.trim(), showIcon = !sameType))
        }

        return res
    }

    fun prepareZones(chart: ChartData): ChartData {
        return chart.copy(zones = domain.calculateZones(chart))
    }

    fun prepareMinMax(chart: ChartData): ChartData {
        var ml_max = chart.duration
        // autoMin stays true only on an axis that receives no line of its type.
        var left = chart.unitL.copy(autoMin = true)
        var right = chart.unitR.copy(autoMin = true)
        for (idx in chart.lines.indices) {
            val line = chart.lines[idx]
            // Other sensor types start at 0..100, but their result is never stored. Oxygen and
            // heart-rate lines start from the axis' current range, so each line can only widen
            // what earlier lines of that type set.
            var min = 0
            var max = 100
            if (line.curve.type == SensorType.MuscleOxygen.value) {
                left = left.copy(autoMin = false)
                min = left.minValue
                max = left.maxValue
            }
            if (line.curve.type == SensorType.HeartRate.value) {
                right = right.copy(autoMin = false)
                min = right.minValue
                max = right.maxValue
            }
            for (jdx in line.values.indices) {
                val point = line.values[jdx]
                if (point.time > ml_max) ml_max = point.time
                // Values of zero or below are skipped, so they never pull the minimum down.
                if (point.value > 0) {
                    if (point.value < min) min = point.value
                    if (point.value > max) max = point.value
                }
            }
            // Oxygen axis snaps outward to multiples of 10: 43..87 becomes 40..90, and a maximum
            // already on 90 stays 90.
            if (line.curve.type == SensorType.MuscleOxygen.value) {
                min = (min / 10) * 10
                max = ((max - 1) / 10 + 1) * 10
                left = left.copy(minValue = min, maxValue = max)
            }
            // Heart-rate axis: the minimum is floored to a multiple of 10, then the span is
            // widened to at least 150, else to 200, else the maximum is rounded up to 10. For
            // example, 62..180 gives 60..210, 62..250 gives 60..260 and 62..301 gives 60..310.
            if (line.curve.type == SensorType.HeartRate.value) {
                min = (min / 10) * 10
                if (min + 150 >= max) max = min + 150
                else if (min + 200 >= max) max = min + 200
                else max = ((max - 1) / 10 + 1) * 10
                right = right.copy(minValue = min, maxValue = max)
            }
        }
        // The unit comes from the unrounded maximum; the duration is only rounded up when the data
        // run past the chart's own duration.
        val durationUnit = getDurationUnit(ml_max)
        if (ml_max > chart.duration) ml_max = roundUpDuration(ml_max, true)
        return chart.copy(duration = ml_max, durationUnit = durationUnit, unitL = left, unitR = right)
    }

    fun prepareMinMaxLoad(chart: ChartData): ChartData {
        var ltMax = 0
        // Unlike prepareMinMax, the axes are reset to fixed defaults first, so every call
        // recomputes the ranges from scratch.
        var left = chart.unitLoadL.copy(minValue = 0, maxValue = 1000, autoMin = true)
        var right = chart.unitLoadR.copy(minValue = 40, maxValue = 190, autoMin = true)
        for (idx in chart.loadCurves.indices) {
            val line = chart.loadCurves[idx]
            var min = 0
            var max = 100
            if (line.type == SensorType.MuscleOxygen.value) {
                left = left.copy(autoMin = false)
                min = left.minValue
                max = left.maxValue
            }
            if (line.type == SensorType.HeartRate.value) {
                right = right.copy(autoMin = false)
                min = right.minValue
                max = right.maxValue
            }
            for (jdx in line.values.indices) {
                val point = line.values[jdx]
                if (point.load > ltMax) ltMax = point.load
                if (point.value > 0) {
                    if (point.value < min) min = point.value
                    if (point.value > max) max = point.value
                }
            }
            if (line.type == SensorType.MuscleOxygen.value) {
                min = (min / 10) * 10
                max = ((max - 1) / 10 + 1) * 10
                left = left.copy(minValue = min, maxValue = max)
            }
            if (line.type == SensorType.HeartRate.value) {
                min = (min / 10) * 10
                if (min + 150 >= max) max = min + 150
                else if (min + 200 >= max) max = min + 200
                else max = ((max - 1) / 10 + 1) * 10
                right = right.copy(minValue = min, maxValue = max)
            }
        }

        return chart.copy(loadMax = ltMax, unitLoadL = left, unitLoadR = right)
    }

    fun roundUpDuration(duration: Int, prep: Boolean): Int {
        val durationUnit = getDurationUnit(duration)
        val oneValue = if (prep) when (durationUnit) {
            600 -> 5 * durationUnit
            36000 -> durationUnit
            else -> 10 * durationUnit
        } else durationUnit
        // Rounds up to a whole number of steps: with a step of 3000, 3100 becomes 6000 and 3000
        // stays 3000. Zero also becomes one step, because -1 / step truncates to 0.
        return ((duration - 1) / oneValue + 1) * oneValue
    }

    fun onLineChipClicked(line: LineData) {
        // Connects only when the curve has a sensor and the line shows no live value (-1).
        // Connection errors go to errorHandler instead of escaping the coroutine.
        if (line.curve.sensor.isEmpty() || line.currentValue != -1) return
        getSensorData(line.sensorAddress)?.let { sensor ->
            if (!sensor.connected) viewModelScope.launch {
                try {
                    getBleHandler().connect(line.sensorAddress)
                } catch (e: Exception) {
                    errorHandler(e)
                }
            }
        }
    }

    fun onLoadClicked(load: LoadData) {
        // Editing opens only while measuring or on a new chart, and never replaces an edit already
        // open.
        if ((_state.value.measureRunning || _state.value.chart.isNew()) && _state.value.loadEdit == null) {
            _state.value = _state.value.copy(
                loadEdit = formatter.formatLoadValue(load, load.currentValue)
            )
        }
    }

    fun cancelLoadEdit() {
        _state.value = _state.value.copy(loadEditError = null, loadEdit = null)
    }

    fun setLoadEditValue(text: String) {
        if (_state.value.loadEdit != null) {
            _state.value = _state.value.copy(loadEdit = text)
        }
    }

    fun suggestLoadValues(): List<String> {
        if (_state.value.loadEdit != null) {
            val load = _state.value.chart.load ?: return emptyList()
            return when (load.curve.type) {
                SensorType.BikePower.value -> suggestPowerLoadValues(load.currentValue)

                SensorType.TreadmillSpeedControl.value -> suggestTreadmillSpeedLoadValues(load.currentValue)

                else -> listOf()
            }
        }
        return listOf()
    }

    /**
     * Offers current + 20, + 25 and + 30; for example, 200 gives 220, 225 and 230.
     */
    fun suggestPowerLoadValues(currentValue: Int): List<String> {
        val res = arrayListOf<String>()
        res.add(
            formatter.formatSensorValue(
                type = SensorType.BikePower.value,
                value = currentValue + 20
            )
        )
        res.add(
            formatter.formatSensorValue(
                type = SensorType.BikePower.value,
                value = currentValue + 25
            )
        )
        res.add(
            formatter.formatSensorValue(
                type = SensorType.BikePower.value,
                value = currentValue + 30
            )
        )
        return res
    }

    fun suggestTreadmillSpeedLoadValues(currentValue: Int): List<String> {
        return formatter.suggestTreadmillSpeedLoadValuesKmh(currentValue)
    }

    fun doneLoadEdit() {
        if (_state.value.loadEdit != null) {
            val curChart = _state.value.chart
            val load = curChart.load
            if (load != null) {
                try {
                    val value = formatter.parseLoadEditValue(
                        type = load.curve.type,
                        value = _state.value.loadEdit!!
                    )
                    // Negative or unchanged values are ignored. A point is stored only while
                    // measuring, at the current duration, and a load of 0 stops the timer.
                    if (value >= 0 && value != load.currentValue) {
                        val values = load.values.toMutableList()
                        if (_state.value.measureRunning) values.add(
                            PointEntity(
                                load.curve.id,
                                getCurrentDurationDec(),
                                value
                            )
                        )
                        if (value == 0) stopTimer()
                        _state.value = _state.value.copy(
                            chart = curChart.copy(
                                load = load.copy(
                                    currentValue = value,
                                    values = values
                                )
                            )
                        )
                    }
                } catch (e: Exception) {
                }
            }
        }
        // The editor closes in every case, including when parsing throws and the load is left
        // unchanged.
        _state.value = _state.value.copy(loadEditError = null, loadEdit = null)
    }

}
