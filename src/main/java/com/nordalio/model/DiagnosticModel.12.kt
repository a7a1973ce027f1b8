package com.nordalio.model

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.nordalio.Repository
import com.nordalio.ble.BleHandler
import com.nordalio.data.ChartData
import com.nordalio.data.DiagnosticType
import com.nordalio.data.DiagramPositions
import com.nordalio.data.LoadData
import com.nordalio.data.LoadEditData
import com.nordalio.database.CurveEntity
import com.nordalio.database.PersonEntity
import com.nordalio.database.PointEntity
import com.nordalio.platform
import kotlinx.coroutines.launch

class DiagnosticModel(
    private val bleHandler: BleHandler,
    private val navController: NavHostController,
    private val repository: Repository,
    private val _state: MutableState<DiagnosticStatus>,
    private var formatter: Formatter,
    private var measure: MeasureModel
) : ViewModel(), Logger {

    // Start edit diagnostic data, e.g. load type for the next measure
    fun startSetType() {
        if (state.value.measureRunning) {
            // disallowed
            return
        }

        val chart = state.value.chart
        if (!chart.isNew()) {
            return
        }

        var load = LoadEditData(
            diagnosticType = chart.diagnostic.type
        )
        // A chart that already has a load pre-fills the editor with its sensor type, title, start
        // value and automatic flag; otherwise only the diagnostic type is set.
        chart.load?.let { chartLoad ->
            load = LoadEditData(
                diagnosticType = chart.diagnostic.type,
                sensorType = chartLoad.curve.type,
                title = chartLoad.curve.title,
                startValue = chartLoad.currentValue,
                automatic = chartLoad.automatic
            )
        }

        // Opening the editor is what shows it; it is only reached when no measurement runs and the
        // chart is not yet stored, so a stored chart's type cannot be edited here.
        _state.value = _state.value.copy(
            typeEdit = load
        )
    }

    // Change the diagnostic type while it is being edited
    fun setEditDiagnosticType(type: DiagnosticType) {
        // Does nothing if no edit is open.
        _state.value.typeEdit?.let { oldStatus ->
            val newStatus = oldStatus.copy(
                diagnosticType = type.value,
                title = ""
            )
            _state.value = _state.value.copy(typeEdit = newStatus)
        }
    }

    @Composable
    fun suggestTypeLoads(diagnosticType: Int) =
        measure.suggestTypeLoads(diagnosticType, formatter)

    fun cancelTypeEdit() {
        _state.value = _state.value.copy(
            typeEdit = null,
            loadEdit = null
        )
    }

    fun setTypeEditLoad(load: LoadEditData) {
        _state.value = _state.value.copy(
            typeEdit = load,
            loadEdit = null
        )
    }

    fun doneTypeEdit() {
        _state.value.typeEdit?.let { edit ->
            // store to chart
            var chart = state.value.chart
            val curve = CurveEntity(
                diagnosticid = chart.diagnostic.id,
                type = edit.sensorType,
                visible = true,
                color = 0xFF6A00,
                title = edit.title,
                unit = ""
            )
            val load = LoadData(
                curve = curve,
                currentValue = edit.startValue,
                automatic = edit.automatic
            )
            chart = chart.copy(
                diagnostic = chart.diagnostic.copy(
                    type = edit.diagnosticType
                ),
                load = load
            )

            // done, store in state
            _state.value = _state.value.copy(
                chart = chart,
                typeEdit = null,
                loadEdit = null
            )
        }
    }

    // start the measure after the user pressed the start button. Measure might be a new chart or an existing one
    fun onStartMeasure() {
        if (state.value.measureRunning) {
            // disallowed
            return
        }

        var chart = _state.value.chart
        val persons = _state.value.persons
        val person = persons.current
        // A stored chart is never measured again; a fresh chart is built for the current person,
        // and without a current person the start is refused.
        if (!chart.isNew()) {
            if (person == null) {
                // stored chart and no current person, disallowed
                return
            }
            // the chart exists in database. Create a new one and reuse settings (persons, lines)
            chart = createChart(person.person, autoConnectSensors = false)
        }
        var load = chart.load
        // A start load of 0 or less records no point at time 0.
        if (load != null && load.currentValue > 0) {
            // add the start value as first record
            val startvalue = load.currentValue
            load = load.copy(values = listOf(
                PointEntity(
                    curveid = load.curve.id,
                    timePositionDsec = 0,
                    value = startvalue
                )
            ))
        }
        // Each line starts with exactly one point at time 0 holding its current value, replacing
        // any earlier values.
        val lines = chart.lines.map { line ->
            val values = listOf(
                PointEntity(
                    curveid = line.curve.id,
                    timePositionDsec = 0,
                    value = line.currentValue
                )
            )
            line.copy(values = values)
        }
        chart = chart.copy(
            startTimestamp = getCurrentTimeDec(),
            lines = lines,
            load = load
        )

        // run coroutine
        viewModelScope.launch {
            runStartMeasure(person, this@DiagnosticModel, chart, persons)
        }
    }

    // collapse the load controls; a changed load is reset to 0
    fun onLoadCollapse() {
        val chart = _state.value.chart
        chart.load?.let { load ->
            try {
                // Collapsing always targets load 0, so a load already at 0 leaves the chart
                // untouched.
                val currentLoad = 0

                if (currentLoad != load.currentValue) {
                    // load changed
                    val values = load.values.toMutableList()
                    // A point is added only while measuring, stamped with the elapsed duration, so
                    // the chart shows where the load dropped.
                    if (_state.value.measureRunning) {
                        // store value to view as well
                        values.add(
                            PointEntity(
                                curveid = load.curve.id,
                                timePositionDsec = getCurrentDurationDec(),
                                value = currentLoad
                            )
                        )
                    }
                    // stop timer, if running. This alone might end the measurement
                    stopTimer()

                    // have the load controls reflect the new load value. Also set load values (view)
                    _state.value = _state.value.copy(
                        chart = chart.copy(load = load.copy(currentValue = 0, countDown = "", values = values))
                    )
                }
            } catch (exc: Exception) {
                logException("on load collapse", exc)
            }
        }

        // data being edited is not relevant anymore
        _state.value = _state.value.copy(
            typeEdit = null,
            loadEdit = null
        )
    }

    fun onDiagnosticBackHandler() {
        // Back is blocked while measuring and opens the stop question instead.
        if (_state.value.measureRunning) {
            // disallow, user needs to press button to stop a measurement
            setAskStopMeasure(true)
        } else {
            navController.navigateUp()
        }
    }

    fun setAskStopMeasure(set: Boolean) {
        // Skips the write when the flag already matches, avoiding an extra state change.
        if (state.value.askStopMeasure != set) {
            _state.value = _state.value.copy(
                askStopMeasure = set
            )
        }
    }

    fun onStopMeasure() {
        setAskStopMeasure(false)
        // The chart is read before the coroutine starts; that snapshot is what gets saved.
        val chart = _state.value.chart

        // must run in coroutine
        viewModelScope.launch {
            try {
                // if timer runs, stop it. if simulator runs, stop it
                stopTimer()
                stopSimulator()

                // allow the screen to turn off again
                platform.keepScreenOn(false)

                var persons = _state.value.persons
                val person = persons.current

                var load = chart.load
                if (load != null && load.countDown.isNotEmpty()) {
                    // clear the countdown
                    load = load.copy(countDown = "")
                }

                // Both timestamps are zeroed so the stored chart is not treated as running or
                // paused; without a current person an empty PersonEntity is passed.
                val chartStored = repository.saveDiagnostic(
                    prepareLoadsAndTransient(
                        chart.copy(
                            startTimestamp = 0,
                            pauseTimestamp = 0,
                            load = load,
                        ),
                        person = person?.person ?: PersonEntity()
                    ),
                    shouldAutoUpload(),
                    getTransferCredentials()
                )

                // The diagnostic list is reloaded only when the saved chart belongs to the person
                // currently shown.
                if (person != null && person.person.id == chartStored.diagnostic.personid) {
                    // same person, update diagnostic list
                    val diagnostics = repository.getDiagnosticsForPerson(
                        chartStored.diagnostic.personid
                    )
                    persons = persons.copy(
                        current = person.copy(diagnostics = diagnostics)
                    )
                }


                // State is updated before the sensors are told to stop; any exception up to here
                // skips the stop messages and goes to errorHandler.
                _state.value = _state.value.copy(
                    showChartHints = false,
                    persons = persons,
                    chart = chartStored
                )

                // stop receiving signals on all lines
                for (line in chartStored.lines) {
                    val address = line.sensorAddress
                    // Lines without a sensor address get no stop message.
                    if (address.isNotEmpty()) {
                        bleHandler.sendStartStop(address, false)
                    }
                }
            } catch (exc: Exception) {
                errorHandler(exc)
            }
        }
    }

    fun beepForSwitch(done: Boolean) {
        viewModelScope.launch {
            runBeepForSwitch(done)
        }
    }

    fun formatChartPositionsTime(): String {
        val chart = _state.value.chart
        val positionDsec = chart.timePositionDsec
        // Both ends are inclusive: with duration 600, position 600 is formatted and 601 gives an
        // empty string.
        if ((positionDsec !in 0..chart.duration)) {
            return ""
        }

        return formatter.formatDuration(positionDsec, chart.durationUnit)
    }

    fun setDiagramPositions(pos: DiagramPositions) {
        _state.value = _state.value.copy(diagramPositions = pos)
    }

    fun getChart() = _state.value.chart

    // true if the time position lies within the chart duration
    fun hasValidChartPosition(): Boolean {
        val chart = _state.value.chart
        return (chart.timePositionDsec in 0..chart.duration)
    }
}
