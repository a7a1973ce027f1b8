package com.nordalio.model

import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.nordalio.Repository
import com.nordalio.data.ChartData
import com.nordalio.data.LineData
import com.nordalio.data.LoadCurve
import com.nordalio.data.SensorType
import com.nordalio.database.DiagnosticEntity
import com.nordalio.database.PointEntity
import kotlinx.coroutines.launch
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.loading_data

class DiagnosticModel (
    private val navController: NavHostController,
    private val repository: Repository,
    private val _state: MutableState<DiagnosticStatus>
) : ViewModel(), Logger
{
    private var measure = MeasureModel(
        _state,
        this.viewModelScope,
        this::errorHandler
    )

    fun setChartPosition(x: Float)  // update the marker in the chart
    {
        val chart = _state.value.chart
        // A chart without a length has no marker position.
        if (chart.duration <= 0) {
            return
        }
        val diagramPositions = _state.value.diagramPositions
        val start = diagramPositions.leftX
        val end = diagramPositions.rightX

        // Maps the pixel x onto the plot area, e.g. leftX 100, rightX 500, x 300 gives 0.5, and
        // with a duration of 6000 the marker time is 3000.
        val chartPos = (x - start) / (end - start)
        val timeMmSec = (chartPos * chart.duration).toInt()

        // While recording or on a new chart only the marker moves; the curve values at the marker
        // are not recomputed.
        if (_state.value.measureRunning || chart.isNew) {
            _state.value = _state.value.copy (
                chart = chart.copy(timeMmSec = timeMmSec)
            )
            return
        }
        // prepare the values of the curves at the marker position
        var changed = false
        val lines = mutableListOf<LineData>()
        chart.lines.forEach { line ->
            val value = if (timeMmSec in 0..chart.duration)
                // Points are read in list order, so they must be sorted by time. Out of range
                // gives 0 for lines and -1 for the load.
                getValueAtTime(line.values, timeMmSec)
            else 0

            if (value != line.currentValue) {
                changed = true
                lines.add(line.copy(currentValue = value))
            }
            else {
                lines.add(line)
            }
        }

        // prepare the load value at the marker position
        var load = chart.load
        if (load != null) {
            val loadValue = if (timeMmSec in 0..chart.duration) {
                getCalculatedLoadAtTime(load.values, timeMmSec)
            } else {
                -1
            }

            if (loadValue != load.currentValue) {
                changed = true
                load = load.copy(currentValue = loadValue)
            }
        }

        // A new chart is only built with new lines and load when a value at the marker actually
        // changed.
        if (changed) {
            _state.value = _state.value.copy(
                chart = chart.copy(
                    lines = lines,
                    load = load,
                    timeMmSec = timeMmSec
                )
            )
        }
        else {
            _state.value = _state.value.copy(
                chart = chart.copy(
                    timeMmSec = timeMmSec
                )
            )
        }
    }

    // Returns the value of the last point at or before the time, or 0 if there is none.
    protected fun getValueAtTime(points: List<PointEntity>, timeMmSec: Int) : Int
    {
        if (timeMmSec < 0)
            return 0  // dont show the value if it is outside the chart range

        var last = 0
        for (point in points) {
            if (point.time > timeMmSec)
                break

            last = point.value
        }
        return last
    }


    protected fun getFirstValue(points: List<PointEntity>) : Int
    {
        // Returns the first point's value; an empty list gives 0.
        points.forEach {
            return it.value
        }
        return 0
    }

    protected fun getMaximumValue(points: List<PointEntity>) : Int
    {
        // An empty list gives -1, so callers can tell "no data" from a real 0.
        var max = -1
        points.forEach {
            max = kotlin.math.max (max, it.value)
        }
        return max
    }

    fun getMaximumValue(chart: ChartData, type: Int) : Int
    {
        // Stays -1 when no line has this sensor type.
        var max = -1
        chart.lines.forEach {
            if (it.curve.type == type) {
                max = kotlin.math.max(max, getMaximumValue(it.values))
            }
        }
        return max
    }

    fun getMaximumHeartRateValue(chart: ChartData) : Int
    {
        return getMaximumValue(chart, SensorType.HeartRate.value)
    }

    fun getCalculatedLoadAtTime(
        points: List<PointEntity>,
        time: Int,
        ignoreLoadCollapse: Boolean = false
    ) : Int  // interpolate the load while it rises to the last reached step
    // ignoreLoadCollapse skips the points with the value 0
    {
        if (time < 0)
            return 0  // dont show the value if it is outside the chart range

        val timeToReachLoadMmSec = measure.timeDescToReachLoad

        var previous = 0
        var point: PointEntity? = null
        for (item in points) {
            if (item.time > time)
                break

            if (ignoreLoadCollapse && item.value == 0)
                continue
            // Holds the value of the prior counted point; with ignoreLoadCollapse the zero points
            // never become the previous step.
            previous = point?.value ?: 0
            point = item
        }
        if (point != null) {
            // A zero or negative step means the load collapsed, so no ramp is shown.
            if (point!!.value <= 0) {
                return 0
            }
            else if (point!!.time + timeToReachLoadMmSec <= time) {
                return point!!.value
            }
            // Ramps linearly from the previous step to the current one. For example, previous 100,
            // a point of 150 at 1000, a ramp time of 300 and a time of 1100 give 1/3 of 50, so
            // 116.
            val percentage = (time - point!!.time).toFloat() / timeToReachLoadMmSec
            val offset = point!!.value - previous
            previous += (offset * percentage).toInt()
        }
        // With no point at or before the time, this is 0.
        return previous
    }

    val currentTimeSec: Long
        get() {
            return repository.currentTimeSec
        }

    val currentTimeDec: Int
        get() {
            // The time is in tenths of a second, e.g. 12345 ms gives 123.
            return (repository.currentTimeMs / 100).toInt()
        }

    fun getCurrentDurationDec() : Int  // get the recording length while a measurement is running
    {
        return if (_state.value.measureRunning) {
            val chart = _state.value.chart
            // This is in tenths of a second since the chart started; it is 0 when no measurement
            // is running.
            currentTimeDec - chart.startDec
        }
        else {
            0
        }
    }

    fun openDiagnostic(diagnostic: DiagnosticEntity)  // open the diagram of a diagnostic
    {
        // Opening another diagnostic is ignored while a measurement is running.
        if (_state.value.measureRunning)
            return
        val currentPerson = _state.value.persons.current
        if (currentPerson != null) {
            // The loading message is set before the background work, so it shows at once. On
            // failure, errorHandler receives the exception and no navigation happens.
            _state.value = _state.value.copy(
                message = Res.string.loading_data
            )
            viewModelScope.launch {  // the next part will take some time, so it is moved to the background
                try {
                    var chart = repository.loadChart(diagnostic.id)
                    chart = prepareLoadsAndTransient(chart, currentPerson.person)
                    _state.value = _state.value.copy(
                        message = null,
                        error = null,
                        chart = chart
                    )
                    navController.navigate("Diagram")
                }
                catch (ex: Exception) { errorHandler(ex) }
            }
        }
    }

    fun openLoadDiagram(diagnostic: DiagnosticEntity)  // open the load diagram of a diagnostic
    {
        if (_state.value.measureRunning)
            return
        val currentPerson = _state.value.persons.current
        if (currentPerson != null) {
            _state.value = _state.value.copy(
                message = Res.string.loading_data
            )
            viewModelScope.launch {  // the next part will take some time, so it is moved to the background
                try {
                    var chart = repository.loadChart(diagnostic.id)
                    chart = prepareLoadsAndTransient(chart, currentPerson.person)
                    _state.value = _state.value.copy(
                        message = null,
                        error = null,
                        chart = chart
                    )
                    navController.navigate("LoadDiagram")
                }
                catch (ex: Exception) { errorHandler(ex) }
            }
        }
    }

    fun removeLoadCurve(curve: LoadCurve)  // delete a load curve of the curves list
    {
        var chart = _state.value.chart
        val loadCurves = chart.loadCurves.toMutableList()
        loadCurves.remove(curve)

        chart = chart.copy(
            loadCurves = generateTitleForLoadCurves(loadCurves)
        )
        chart = prepareMinMaxLoad(chart)
        _state.value = _state.value.copy(
            chart = chart
        )
    }

    fun startAddLoadCurve() // open the page to add load curves, searching them first if needed
    {
        val addCurve = _state.value.addCurve
        val persons = _state.value.persons
        // The search runs only once while the list is empty; later calls reuse the found items.
        if (addCurve.items.isEmpty() && persons.current != null) {
            viewModelScope.launch {
                try {  // collect the curves with the same diagnostic type
                    val chart = _state.value.chart

                    val items = repository.findAddCurve(
                        accountId,
                        chart.diagnostic.type,
                        "",
                        persons.current!!.person
                    )

                    _state.value = _state.value.copy(
                        error = null,
                        addCurve = addCurve.copy(items, "")
                    )
                    navController.navigate("AddLoadCurve")
                } catch (ex: Exception) {
                    errorHandler(ex)
                }
            }
        }
        else {
            // open the page without searching
            _state.value = _state.value.copy(
                error = null
            )
            navController.navigate("AddLoadCurve")
        }
    }
}
