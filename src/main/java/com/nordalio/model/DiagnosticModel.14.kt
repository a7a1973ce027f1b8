package com.nordalio.model

import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.nordalio.Repository
import com.nordalio.data.AddCurveItem
import com.nordalio.data.Message
import com.nordalio.data.PersonWithDiagnostics
import com.nordalio.database.DiagnosticEntity
import com.nordalio.database.PersonEntity
import com.nordalio.database.PointEntity
import kotlinx.coroutines.launch
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.compare_curves_added

class DiagnosticModel(private val navController: NavHostController,
                      private val repository: Repository,
                      private val _state: MutableState<DiagnosticStatus>) : ViewModel(), Logger {
    fun setAddCurveSearchText(text: String) {
        val currentAddCurve = _state.value.addCurve
        // An unchanged text starts no new search.
        if (currentAddCurve.text != text) {
            val personsCurrent = _state.value.persons.current
            // With no current person, an empty PersonEntity is passed to the search.
            val p = personsCurrent?.person ?: PersonEntity()
            viewModelScope.launch {
                val c = _state.value.chart
                try {
                    val r = getRepository()
                    val list = r.findAddCurve(getAccountId(),
                        c.diagnostic.type, text, p)
                    _state.value = _state.value.copy(error = null, message = null,
                        addCurve = currentAddCurve.copy(list = list,
                        text = text))
                } catch (e: Exception) {
                    // On failure the typed text is still stored and the previous result list is
                    // kept.
                    _state.value = _state.value.copy(addCurve = currentAddCurve.copy(text = text))
                    errorHandler(e)
                }
            }
        }
    }

    fun doAddCurve(curve: AddCurveItem) {
        val c = _state.value.chart
        viewModelScope.launch {
            try {
                val lc = getRepository().loadChart(curve.diagnostic.id)
                val person = getRepository().getPerson(getAccountId(), curve.diagnostic.personid)
                // If no person is found for the diagnostic, nothing is added and no message is
                // shown.
                person?.apply {
                    val list = prepareLoadCurves(lc, person)
                    var chartChanged = false
                    val loadCurves = c.loadCurves.toMutableList()
                    // Curves are matched by maxCurveId. A loaded curve whose id is already on the
                    // chart is skipped, so adding the same diagnostic twice changes nothing.
                    for (lc in list) {
                        val present = loadCurves.find { curve ->
                            curve.maxCurveId == lc.maxCurveId
                        }
                        if (present == null) {
                            loadCurves.add(lc)
                            chartChanged = true
                        }
                    }
                    // State is only replaced when at least one curve was new. Colors are generated
                    // over the whole list before titles, and min/max is computed last.
                    if (chartChanged) {
                        val chartColors = generateColorsForLoadCurves(loadCurves)
                        val chartTitles = generateTitleForLoadCurves(chartColors)
                        _state.value =  _state.value.copy(error = null,
                            message = Message(Res.string.compare_curves_added),
                            showMenu = false,
                            chart = prepareMinMaxLoad(c.copy(loadCurves = chartTitles)))
                    }
                }
            } catch (e: Exception) {
                errorHandler(e)
            }
        }
    }

    fun askRemoveDiagnostic(diagnostic: DiagnosticEntity) {
        val currentPersons = _state.value.persons
        _state.value = _state.value.copy(error = null, message = null, showMenu = false,
            persons = currentPersons.copy(diagnostic = diagnostic))
    }

    fun askRemoveDiagnostic() {
        // Removal requests are ignored while a measurement is running.
        if(_state.value.measureRunning)
            return

        val c = _state.value.chart
        // A new chart has nothing stored to remove, so it leaves the screen without asking.
        if (c.isNew()) {
        //on last page (ready save or remove)
            _state.value = _state.value.copy(error = null, message = null,
                showMenu = false)
            navController.navigateUp()
        } else
            askRemoveDiagnostic(c.diagnostic)
    }

    fun cancelRemoveDiagnostic() {
        val currentPersons = _state.value.persons
        _state.value = _state.value.copy(error = null, message = null,
            persons = currentPersons.copy(diagnostic = null))
    }

    @Suppress("unused")
    fun removeDiagnostic(diagnostic: DiagnosticEntity) {
        viewModelScope.launch {
            val currentPersons = _state.value.persons
            try {
                val pid = currentPersons.current
                val did =  diagnostic.personid
                getRepository().removeDiagnostic(diagnostic,
                    shouldAutoUpload(), getTransferCredentials())
                // The diagnostics list is only reloaded when the removed diagnostic belongs to the
                // person currently shown.
                if (pid != null && did == pid.person.id) {
                    val r = getRepository()
                    val list = r.getDiagnosticsForPerson(did)

                    _state.value = _state.value.copy(error = null, message = null,
                        persons = currentPersons.copy(current =
                        PersonWithDiagnostics(pid.person, list), diagnostic = null))
                    getNavController().navigate("PersonDetail")
                }
            } catch (e: Exception) {
                // The pending diagnostic is cleared even when removal fails.
                _state.value = _state.value.copy(error = null, message = null,
                    persons = currentPersons.copy(diagnostic = null))
                errorHandler(e)
            }
        }
    }

    fun expandThresholdDropdown(expanded: Boolean) {
        _state.value = _state.value.copy(error = null, message = null,
            thresholdExpanded = expanded)
    }

    /**
     * Returns the index of the first point whose time is strictly greater than time, or
     * points.size if there is none. For times [0, 5, 10], time 5 gives 2, time 20 gives 3, and an
     * empty list gives 0.
     */
    fun findIndexForTime(points: List<PointEntity>, time: Int): Int {
        var i = 0
        for (p in points)
            if (p.time > time)
                return i
            else
                i += 1
        return i
    }

    private fun movingAverage(data: List<PointEntity>, seconds: Int): List<PointEntity> {
        val result: MutableList<PointEntity> = ArrayList()
        var index = 0
        for (x in data) {
            val average = average(data, index, seconds)
            // A result of -1 from average ends the loop, so the result can be shorter than data.
            // Every point after the first -1 is dropped, even if later averages would succeed.
            if (average == -1)
                break
            result.add(x.copy(average = average))
            ++index
        }
        return result
    }
}
