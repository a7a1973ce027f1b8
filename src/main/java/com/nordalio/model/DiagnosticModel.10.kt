package com.nordalio.model

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.nordalio.Repository
import com.nordalio.data.ChartData
import com.nordalio.data.DiagnosticType
import com.nordalio.data.LineData
import com.nordalio.data.LoadCurve
import com.nordalio.data.Message
import com.nordalio.data.SensorData
import com.nordalio.data.SensorKind
import com.nordalio.data.SensorType
import com.nordalio.data.UnitData
import com.nordalio.database.CurveEntity
import com.nordalio.database.DiagnosticEntity
import com.nordalio.database.PersonEntity
import com.nordalio.database.SensorEntity
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.account_expired_no_measuring
import nordalio.composeapp.generated.resources.ergometer
import nordalio.composeapp.generated.resources.free_load
import nordalio.composeapp.generated.resources.login_expired_no_measuring
import nordalio.composeapp.generated.resources.treadmill

class DiagnosticModel(
    val navController: NavHostController,
    val repository: Repository
) : ViewModel(), Logger {
    // ----------------------------------------
    // Members

    private val _state: MutableState<DiagnosticStatus>

    private lateinit var formatter: Formatter

    fun getCurrentLoadType(): Int {
        // 0 when the chart has no load or the load has no curve.
        return _state.value.chart.load?.curve?.type ?: 0
    }

    @Composable
    fun getLoadValueText(value: Int, forceFraction: Boolean = false): String {
        if (value < 0) return ""
        // Without a load there is nothing to format, so an empty string is returned.
        val load = _state.value.chart.load ?: return ""
        return formatter.getLoadValueText(load, value, forceFraction)
    }

    @Composable
    fun getSensorUnitLongText(unitData: UnitData?): String {
        if (unitData == null) return ""
        return formatter.getSensorValueLongUnit(unitData.type.value)
    }

    @Composable
    fun getDiagnosticTypeText(type: DiagnosticType): String {
        return formatter.getDiagnosticTypeText(type.value)
    }

    @Composable
    fun getDiagnosticTypeText(type: Int): String {
        val stringResource = getDiagnosticTypeStringResource(type)
        return stringResource(stringResource)
    }

    fun getDiagnosticTypeStringResource(type: Int): StringResource {
        // Any value other than ergometer or treadmill falls back to the free-load text.
        return if (type == DiagnosticType.ERGOMETER.value) Res.string.ergometer else if (type == DiagnosticType.TREADMILL.value) Res.string.treadmill else Res.string.free_load
    }

    @Composable
    fun getSensorUnitText(type: Int): String {
        return formatter.getSensorValueUnit(type)
    }

    fun startEditSensor(sensor: SensorEntity) {
        _state.value = _state.value.copy(editSensor = sensor)
        navController.navigate("EditSensor")
    }

    fun setEditSensorName(name: String) {
        // A no-op when no sensor is being edited.
        val editSensor = _state.value.editSensor
        if (editSensor != null) {
            _state.value = _state.value.copy(editSensor = editSensor.copy(name = name))
        }
    }

    fun setEditSensorColor(color: Color) {
        val editSensor = _state.value.editSensor
        if (editSensor != null) {
            _state.value = _state.value.copy(editSensor = editSensor.copy(color = colorToInt(color)))
        }
    }

    fun saveEditSensor() {
        val editSensor = _state.value.editSensor
        if (editSensor != null) {
            // The edit is cleared before saving, so a second call does nothing. It stays cleared
            // even when the save throws and the screen is not left.
            _state.value = _state.value.copy(editSensor = null)
            // Simulator sensors are never persisted; the screen is just closed.
            if (editSensor.kind == SensorKind.SIMULATOR.value) {
                navController.navigateUp()
            }
            else {
                viewModelScope.launch {
                    try {
                        val saved = repository.saveSensor(editSensor)
                        val newList = ArrayList<SensorData>()
                        for (item in _state.value.sensors) {
                            // The saved entity replaces the list entry with the same address.
                            // Entries with other addresses are kept as they were.
                            if (item.entity.address == saved.address) {
                                newList.add(item.copy(entity = saved))
                            }
                            else {
                                newList.add(item)
                            }
                        }
                        _state.value = _state.value.copy(sensors = newList)
                        navController.navigateUp()
                    }
                    catch(e: Exception) {
                        errorHandler(e)
                    }
                }
            }
        }
    }

    /**
     * Alpha is forced to 0xFF, so the result is always fully opaque whatever alpha bits the stored
     * value carries.
     */
    fun intToColor(argb: Int): androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color(0xFF000000L or argb.toLong())

    // The upper 32 bits of a packed sRGB color hold its ARGB value
    fun colorToInt(color: Color): Int = (color.value shr 32).toInt()

    // ----------------------------------------
    // Create chart

    fun createDiagnostic() {
        // The account check comes first, so an expired account shows its own message even if the
        // login has also expired.
        if (isExpiredAccount()) {
            _state.value = _state.value.copy(message = Message(Res.string.account_expired_no_measuring, allowClose = true))
            return
        }

        if (isExpiredLogin()) {
            _state.value = _state.value.copy(message = Message(Res.string.login_expired_no_measuring, allowClose = true))
            return
        }

        val personData = _state.value.persons.current
        // With no current person nothing changes and no navigation happens. On success any earlier
        // message is cleared.
        if (personData != null) {
            _state.value = _state.value.copy(message = null, chart = createChart(personData.person, true))
            navController.navigate("Diagram")
        }
    }

    fun getDurationUnit(duration: Int): Int {
        // Thresholds are strict. Example: the default 9000 s exceeds 2400 s but not 144000 s, so
        // the unit is 600 s. Exactly 2400 s still gets 10 s.
        if (duration > DIAGRAM_LONG_DURATION_UNIT_MIN) return DIAGRAM_LONG_DURATION_UNIT_DEF
        if (duration > DIAGRAM_CALC_DURATION_UNIT_MIN) return DIAGRAM_CALC_DURATION_UNIT
        return DIAGRAM_DURATION_UNIT
    }

    fun createChart(person: PersonEntity, autoConnectSensors: Boolean): ChartData {
        val diagnostic = DiagnosticEntity(personId = person.id, creation = getCurrentTimeSec())

        val duration = DIAGRAM_DEFAULT_DURATION

        val lines = ArrayList<LineData>()
        val sensors = getStoredSensors()
        val sensorsToConnect = ArrayList<SensorData>()
        for (sensor in sensors) { //sensor: SensorData
            if (sensor.entity.selected) {
                // Only selected sensors get a line. The unconnected ones among them are connected
                // afterwards in the background.
                if (!sensor.connected) {
                    sensorsToConnect.add(sensor)
                }

                val line = LineData(
                    curve = CurveEntity(
                        diagnosticId = diagnostic.id,
                        type = sensor.entity.type,
                        hidden = false,
                        color = sensor.entity.color,
                        title = sensor.entity.title,
                        name = sensor.entity.name
                    ),
                    address = sensor.entity.address,
                    lastValue = if (sensor.connected) sensor.value else -1)

                lines.add(line)
            }
        }

        val chart = ChartData(
            diagnostic = diagnostic,
            duration = duration,
            durationUnit = getDurationUnit(duration),
            lines = lines
        )

        // The connection runs in a coroutine, so the chart is returned before any sensor has
        // connected.
        if (autoConnectSensors && sensorsToConnect.isNotEmpty()) {
            viewModelScope.launch {
                createChartCoroutine(sensorsToConnect, this@DiagnosticModel)
            }
        }

        val chart2 = prepareLoadsAndTransient(chart, person)
        return chart2
    }

    /**
     * Fails on the first point whose time passes the chart duration. Only MuscleOxygen lines are
     * range-checked (against unitL) and only HeartRate lines (against unitR). Other curve types
     * are checked for time alone. A chart with no lines or no points passes.
     */
    fun checkMinMax(chart: ChartData): Boolean {
        for (line in chart.lines) { //for smo2 and heart
            val unitPair = if (line.curve.type == SensorType.MuscleOxygen.value) {
                chart.unitL
            }
            else if (line.curve.type == SensorType.HeartRate.value) {
                chart.unitR
            }
            else {
                null
            }

            for (lineItem in line.values) { //for points
                if (lineItem.time > chart.duration) return false;
                if (unitPair != null) {
                    if (lineItem.value < unitPair.minValue) return false;
                    if (lineItem.value > unitPair.maxValue) return false;
                }
            }
        }
        return true
    }

    fun prepareLoadsAndTransient(chart: ChartData, person: PersonEntity): ChartData {
        val loadCurves0 = prepareLoadCurves(chart, person)
        val loadCurves1 = generateColorsForLoadCurves(loadCurves0)
        val loadCurves2 = generateTitleForLoadCurves(loadCurves1)

        var chartData = chart.copy(loadCurves = loadCurves2)

        chartData = prepareTransient(chartData)

        return chartData
    }

    fun prepareTransient(chart: ChartData): ChartData {
        var chartData = chart
        chartData = prepareMinMax(chartData)
        chartData = prepareMinMaxLoad(chartData)

        chartData = prepareAverages(chartData)
        chartData = prepareZones(chartData)

        return chartData
    }

    fun prepareAverages(chart: ChartData): ChartData {
        val tmpLines = ArrayList<LineData>()
        for (line in chart.lines) {
            // Averages are kept apart from the lines, which keep their raw values.
            val values2 = movingAverage(line.values, DIAGRAM_CALC_SMOOTH_DURATION)
            val line2 = line.copy(values = values2)
            tmpLines.add(line2)
        }

        val chart2 = chart.copy(averages = tmpLines)
        return chart2
    }

    /**
     * Holds at most two curves, MuscleOxygen first, then HeartRate. Each takes the person and the
     * diagnostic's type and creation time.
     */
    fun prepareLoadCurves(chart: ChartData, person: PersonEntity): List<LoadCurve> {
        val loadCurves = ArrayList<LoadCurve>()
        val loadCurve1 = loadCurve(chart, SensorType.MuscleOxygen.value)
        if (loadCurve1 != null) {
            loadCurves.add(loadCurve1.copy(person = person, type = chart.diagnostic.type, creation = chart.diagnostic.creation))
        }
        val loadCurve2 = loadCurve(chart, SensorType.HeartRate.value)
        if (loadCurve2 != null) {
            loadCurves.add(loadCurve2.copy(person = person, type = chart.diagnostic.type, creation = chart.diagnostic.creation))
        }
        return loadCurves
    }

}

const val DIAGRAM_DURATION_UNIT = 10 // 10 sec
const val DIAGRAM_CALC_DURATION_UNIT = 10 * 60 // 10 min
const val DIAGRAM_LONG_DURATION_UNIT_DEF = 10 * 60 * 60 // 10 hours
/**
 * 2400 s (40 min).
 */
const val DIAGRAM_CALC_DURATION_UNIT_MIN = DIAGRAM_CALC_DURATION_UNIT * 4
/**
 * 144000 s (40 hours).
 */
const val DIAGRAM_LONG_DURATION_UNIT_MIN = DIAGRAM_LONG_DURATION_UNIT_DEF * 4
const val DIAGRAM_DEFAULT_DURATION = 150 * 60 // 150 min

const val DIAGRAM_CALC_SMOOTH_DURATION = 150 // 2.5 min
