package com.nordalio.model

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordalio.Repository
import com.nordalio.ble.BleHandler
import com.nordalio.data.ChartData
import com.nordalio.data.LineData
import com.nordalio.data.LoadCurve
import com.nordalio.data.LoadData
import com.nordalio.data.SensorData
import com.nordalio.data.SensorKind
import com.nordalio.data.SensorType
import com.nordalio.database.PointEntity
import kotlinx.coroutines.launch

// This file shows part of the DiagnosticModel class. It covers sensor selection and
// connection state, sensor and line value checks and updates, auto-switching of loads,
// and the formatted value lookups used by the screen.
// Members of the class used here, declared elsewhere in the class:
//   fun errorHandler(e: Throwable, ...)
//   fun checkMinMax(chart: ChartData): Boolean
//   fun prepareMinMax(chart: ChartData): ChartData
//   fun beepForSwitch(done: Boolean)
//   fun getCurrentDurationDec(): Int
class DiagnosticModel(bleHandler: BleHandler, repository: Repository) : ViewModel(), Logger {

    val bleHandler: BleHandler = bleHandler
    val repository: Repository = repository

    /**
     * Must be assigned before any of the text lookups below run; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var formatter: Formatter

    internal val _state: MutableState<DiagnosticStatus> = mutableStateOf(DiagnosticStatus())

    fun setSensorSelected(sensor: SensorData, selected: Boolean) {
        // Simulator sensors are never saved, connected or disconnected from here.
        if (sensor.entity.kind == SensorKind.SIMULATOR.value) {
            return
        }
        val sensors = _state.value.sensors.toMutableList()
        var index = sensors.indexOfFirst { it.entity.address == sensor.entity.address }
        val updated = sensor.copy(
            entity = sensor.entity.copy(selected = selected)
        )
        // An address not found in the list is still saved, but the state list is left unchanged.
        if (index >= 0) sensors[index] = updated
        viewModelScope.launch {
            try {
                repository.saveSensor(updated.entity)
                if (sensor.connected && !selected)
                    bleHandler.disconnect(sensor.entity.address)
                else if (!sensor.connected && selected)
                    bleHandler.connect(sensor.entity.address)
                // The state list is replaced only after the save and the connect or disconnect
                // call succeed. On an exception the shown selection stays as it was.
                _state.value = _state.value.copy(sensors = sensors)
            } catch (e: Exception) {
                errorHandler(e)
            }
        }
    }

    protected fun getSensorData(address: String): SensorData? {
        return _state.value.sensors.firstOrNull {
            it.entity.address == address
        }
    }

    /**
     * Informs the model, that the sensor is connected or disconnected.
     * Adjusts current value in model and measurement
     */
    fun sensorConnected(address: String, connected: Boolean) {
        val sensors = _state.value.sensors
        val list = mutableListOf<SensorData>()
        var changed = false
        var currentValue = 0

        for (s in sensors) {
            if (s.entity.address == address && s.connected != connected) {
                currentValue = s.value
                changed = true
                list += s.copy(connected = connected)
            } else list += s
        }
        // Nothing is written when the sensor was absent or already in the requested state.
        if (changed) {
            var chart = _state.value.chart
            // Lines are updated only while measuring or while the chart is still new. The sensor
            // list is updated in any case.
            if (_state.value.measureRunning || chart.isNew()) {
                val lines = mutableListOf<LineData>()
                for (line in chart.lines) {
                    if (line.sensorAddress.isNotEmpty() && line.sensorAddress == address) {
                        var line2 = line.copy(
                            currentValue = if (connected) currentValue else -1
                        )
                        lines.add(line2)
                    } else lines.add(line)
                }
                chart = chart.copy(lines = lines)
            }
            _state.value = _state.value.copy(
                sensors = list,
                chart = chart
            )
        }
    }

    protected fun checkSensorValue(type: Int, value: Int): Boolean {
        return when (type) {
            SensorType.BikePower.value -> checkPowerValue(value)
            SensorType.HeartRate.value -> checkHeartRateValue(value)
            SensorType.MuscleOxygen.value -> checkMuscleOxygenValue(value)
            SensorType.TreadmillSpeedControl.value -> checkTreadmillSpeedControlValue(value)
            else -> true
        }
    }

    protected fun checkPowerValue(value: Int): Boolean {
        // Bounds are inclusive, so 500 passes and 501 fails.
        return value in 0..500
    }

    protected fun checkMuscleOxygenValue(value: Int): Boolean {
        return value in 0..1000
    }

    protected fun checkHeartRateValue(value: Int): Boolean {
        return value in 0..300
    }

    protected fun checkTreadmillSpeedControlValue(value: Int): Boolean {
        return value in 0..50
    }

    /**
     * Informs the model, that the sensor value has changed
     */
    fun sensorValueChanged(address: String, value: Int) {
        val sensors = _state.value.sensors
        val list = mutableListOf<SensorData>()
        var changed = false

        for (s in sensors) {
            if (s.entity.address == address && s.value != value) {
                // One out-of-range reading for the matching sensor drops the whole update,
                // including the chart lines, and no state is written.
                if (!checkSensorValue(s.entity.type, value)) return
                changed = true
                list += s.copy(value = value)
            } else list += s
        }

        var chart = _state.value.chart
        val running = _state.value.measureRunning
        if (running || chart.isNew()) {
            val lines = mutableListOf<LineData>()
            for (line in chart.lines) {
                // A matching line marks the state as changed even when the sensor value itself is
                // unchanged.
                if (line.sensorAddress.isNotEmpty() && line.sensorAddress == address) {
                    if (running) {
                        val cd = getCurrentDurationDec()
                        val p = line.values.toMutableList()
                        // While measuring, each accepted reading is also appended as a point at
                        // the current duration.
                        p.add(PointEntity(line.curve.id, cd, value))
                        lines += line.copy(currentValue = value, values = p)
                    }
                    else lines += line.copy(currentValue = value)
                    changed = true
                } else lines.add(line)

                if (changed) {
                    chart = chart.copy(lines = lines)
                    if (!checkMinMax(chart)) {
                        chart = prepareMinMax(chart)
                    }
                }
            }
        }
        if (changed) {
            _state.value = _state.value.copy(sensors = list, chart = chart)
        }
    }

    @Composable
    fun getSensorValue(sensor: SensorData): String {
        return formatter.getSensorValueText(
            sensor.entity.type, sensor.value, false
        )
    }

    @Composable
    fun getLoadCurveValue(loadCurve: LoadCurve): String {
        return formatter.getSensorValueText(
            loadCurve.type, loadCurve.currentValue, false
        )
    }

    @Composable
    fun getLineValue(line: LineData): String {
        return getLineValue(line, line.currentValue)
    }

    @Composable
    fun getLineValue(line: LineData, value: Int): String {
        return formatter.getSensorValueText(
            line.curve.type, value, true
        )
    }

    @Composable
    fun getHeartrateValueText(value: Int): String {
        return formatter.getHeartRateText(value)
    }

    /**
     * Get current auto time base, if there is a time loader should switch next
     * @param load
     * @return remaining time to next switch
     */
    fun getNextAutoTime(load: LoadData): Int {
        val currentDuration = getCurrentDurationDec()
        for (entry in load.automatic.entries) {
            val time = entry.key.toInt()
            val value = entry.value.toInt()
            // Takes the first entry, in map order, that lies after the current duration and holds
            // a different value. Example: duration 120, entries 100→5 and 180→6, current value 5,
            // gives 180 − 120 = 60. Returns -1 when no such entry exists.
            if (time > currentDuration && value != load.currentValue) {
                return time - currentDuration
            }
        }
        return -1
    }

    /**
     * Get the next auto switch condition, if needed
     * @param load
     * @return Pair(time,value) if switch is needed, null otherwise
     */
    fun getAutoSwitch(load: LoadData): Pair<Int, Int>? {
        val currentDuration = getCurrentDurationDec()
        val last = load.values.lastOrNull()
        // With no recorded load points yet, the search window reaches back 20 units from the
        // current duration.
        val past = last?.time ?: (currentDuration - 20)

        // check if we have something to do
        if (past > currentDuration) return null

        // search switch
        for (entry in load.automatic.entries) {
            val time = entry.key.toInt()
            val value = entry.value.toInt()
            // The window is (past, currentDuration]. Example: last point at 100, duration 115,
            // entry at 110 gives Pair(110, value).
            if (time > past && time <= currentDuration) {
                // The first entry in the window decides the result; later entries in the same
                // window are not looked at.
                if (value == load.currentValue) {
                    // Value already set, do nothing
                    return null
                }
                return Pair(time, value)
            }
        }

        return null
    }

    /**
     * Auto switch automatic loader, if needed
     * @param load
     */
    fun autoSwitchLoad(load: LoadData, pair: Pair<Int, Int>) {
        // Switches happen only during a running measurement, and the beep sounds before the state
        // is written.
        if (_state.value.measureRunning) {
            var chart = _state.value.chart
            val time = pair.first
            val value = pair.second
            if (value != load.currentValue) {
                beepForSwitch(true)
                val loads = load.values.toMutableList()
                if (_state.value.measureRunning) {
                    // The point is stored at the scheduled switch time, not at the current
                    // duration.
                    loads += PointEntity(load.curve.id, time, value)
                }
                _state.value = _state.value.copy(
                    chart = chart.copy(load = load.copy(currentValue = value, values = loads))
                )
            }
        }
    }

    @Composable
    fun getLoadValueText(load: LoadData, forceFraction: Boolean = false): String {
        return formatter.getLoadValueText(load, load.currentValue, forceFraction)
    }
}
