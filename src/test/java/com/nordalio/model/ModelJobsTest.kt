/*
 * Runs the model's everyday jobs in full through ModelHarness: editing persons, measuring with the
 * simulators, opening a stored diagnostic and moving its marker, thresholds, removing a
 * diagnostic, comparing curves, sensors, and the log and error screens. Each test calls the model
 * methods the screens call. It asserts at once on what a call sets synchronously and polls with
 * until for what a job finishes later. Where data is stored, it checks the repository as well as
 * the state.
 */
package com.nordalio.model

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.nordalio.data.DiagnosticType
import com.nordalio.data.LoadEditData
import com.nordalio.data.SensorKind
import com.nordalio.data.SensorType
import com.nordalio.data.ThresholdType
import com.nordalio.database.SensorEntity
import kotlinx.datetime.LocalDate
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.compare_curves_added
import nordalio.composeapp.generated.resources.err_invalid_dob
import nordalio.composeapp.generated.resources.err_missing_firstname
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The jobs DiagnosticModel drives, each as the screens call it. */
class ModelJobsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun addEditAndRemovePerson() = withModel(dir) {
        ui { startAddPerson() }
        until("edit form") { route == "EditPerson" }
        // Saving without a first name stops at validation: the message is set synchronously and
        // the form stays open.
        ui { setPersonSurname("Berg"); savePerson() }
        assertEquals(Res.string.err_missing_firstname, state.message?.textKey)
        // Day 31 of month 31 is not a date, so savePerson posts the date-of-birth error.
        ui { setPersonFirstname("Anna"); setPersonDateOfBirth("31.31.1990"); savePerson() }
        assertEquals(Res.string.err_invalid_dob, state.message?.textKey)
        // LocaleHelper.formatDate writes the date in the form the form parses, and a valid date
        // clears the message right away.
        ui { setPersonDateOfBirth(LocaleHelper.formatDate(LocalDate(1990, 5, 17))) }
        assertNull(state.message)
        // Height is given with a decimal comma and weight with a point; both are accepted.
        ui { setPersonGender("f"); setPersonHeight("180,5"); setPersonWeight("72.5"); savePerson() }
        until("saved") { route == "PersonDetail" }
        val saved = db { repository.getPersons(model.getAccountId(), "Berg") }.single()
        assertEquals(LocalDate(1990, 5, 17), saved.dob)
        // Both are stored as whole numbers: 180,5 becomes 1805 and 72.5 becomes 72500.
        assertEquals(1805 to 72500, saved.height to saved.weight)
        // EditPerson stays below: Back and Save again keeps height and weight.
        assertEquals("180.5" to "72.5", state.personEdit.height to state.personEdit.weight)

        ui { startEditPerson() }
        // Waits for the form to be filled from the saved person; the height is shown again with a
        // decimal point.
        until("edit form") { route == "EditPerson" && state.personEdit.height == "180.5" }
        ui { setPersonSurname("Bergmann"); savePerson() }
        until("edited") { route == "PersonDetail" && state.persons.current?.person?.surname == "Bergmann" }
        // Editing updates the same row, so the id found under the new surname is the saved one.
        assertEquals(saved.id, db { repository.getPersons(model.getAccountId(), "Bergmann") }.single().id)

        ui { askRemovePerson() }
        // askRemovePerson only marks the current person for removal; removePerson does the delete.
        val toRemove = assertNotNull(state.persons.personToRemove)
        ui { removePerson(toRemove) }
        // After removal the model returns to the person list and clears the mark.
        until("removed") { route == "Persons" && state.persons.personToRemove == null }
        assertTrue(db { repository.getPersons(model.getAccountId(), "Berg") }.isEmpty())
    }

    @Test
    fun measureNewDiagnosticWithSimulators() = withModel(dir) {
        // A new diagnostic takes its lines from the two simulators that start-up listed.
        open(person("Berg"))
        ui { createDiagnostic() }
        until("diagram") { route == "Diagram" }
        assertEquals(listOf("LEFT", "RIGHT"), state.chart.lines.map { it.sensorAddress })
        ui { startSetType() }
        assertNotNull(state.typeEdit)
        // Sets the ergometer type with a bike power load of 100 before measuring.
        ui {
            setTypeEditLoad(LoadEditData(DiagnosticType.ERGOMETER.value, SensorType.BikePower.value, "Test", 100))
            doneTypeEdit()
        }
        assertEquals(100, state.chart.load?.currentValue)

        ui { onStartMeasure() }
        // Waits until every line holds at least three points, so the stored chart has data to
        // check.
        until("points recorded") { state.measureRunning && state.chart.lines.all { it.values.size >= 3 } }
        // The first suggested value after 100 is 120, as the next assertion shows, and
        // doneLoadEdit makes it the current load.
        ui { onLoadClicked(state.value.chart.load!!); setLoadEditValue(suggestLoadValues().first()); doneLoadEdit() }
        assertEquals(120, state.chart.load?.currentValue)
        ui { onLoadCollapse(); onStopMeasure() }
        // Waits until the measurement has stopped and the chart is no longer new, that is, until
        // it is stored.
        until("stored") { !state.measureRunning && !state.chart.isNew() }

        val stored = state.persons.current!!.diagnostics.single()
        val chart = db { repository.loadChart(stored.id) }
        assertEquals(DiagnosticType.ERGOMETER.value, chart.diagnostic.type)
        // The stored load is 100, then 120, closed by a 0 entry.
        assertEquals(listOf(100, 120, 0), chart.load!!.values.map { it.value })
        // Every simulated value lies within 100..1000.
        assertTrue(chart.lines.all { line -> line.values.size >= 3 && line.values.all { it.value in 100..1000 } })
    }

    @Test
    fun openStoredDiagnosticAndMoveMarker() = withModel(dir) {
        val anna = person("Berg")
        // The fixture chart is 9000 dsec long, with a load of 100 that switches to 150 at 4500.
        val d = diagnostic(anna, 1_700_000_000)
        open(anna)
        assertEquals(listOf(d.id), state.persons.current!!.diagnostics.map { it.id })
        ui { openDiagnostic(d) }
        // rightX above 0 means the diagram has been laid out, so x positions can map to times.
        until("diagram drawn") { route == "Diagram" && state.chart.diagnostic.id == d.id && state.diagramPositions.rightX > 0f }
        assertEquals(2, state.chart.movingAvgLines.size)

        val pos = state.diagramPositions
        // Ninety percent of the plot width is 0.9 × 9000 = 8100 dsec. The 8090..8110 window allows
        // for rounding to pixels.
        ui { setChartPosition(pos.leftX + (pos.rightX - pos.leftX) * 0.9f) }
        val t = state.chart.timePositionDsec
        assertTrue(t in 8090..8110, "marker at $t")
        // 8100 is past the switch at 4500, so the load reads 150.
        assertEquals(150, state.chart.load?.currentValue)
        // The expected value comes from the point at or before the marker on the 10-dsec grid. For
        // t = 8095 that point is 8090, giving 700 − 8090 / 20 = 700 − 404 = 296.
        assertEquals(700 - t / 10 * 10 / 20, state.chart.lines.first { it.curve.type == SensorType.MuscleOxygen.value }.currentValue)
        // The time label shows the same marker time, formatted in the chart's duration unit.
        assertEquals(model.formatter.formatDuration(t, state.chart.durationUnit), model.formatChartPositionsTime())
    }

    @Test
    fun setEditAndRemoveThresholds() = withModel(dir) {
        val anna = person("Berg")
        val d = diagnostic(anna, 1_700_000_000)
        open(anna)
        ui { openDiagnostic(d) }
        until("diagram drawn") { route == "Diagram" && state.chart.diagnostic.id == d.id && state.diagramPositions.rightX > 0f }
        val pos = state.diagramPositions
        // At 40 % the marker is near 3600 dsec, before the switch at 4500, so the threshold takes
        // load 100.
        ui { setChartPosition(pos.leftX + (pos.rightX - pos.leftX) * 0.4f); readCurrentToThreshold(ThresholdType.RegenerativeRangeEnd) }
        // Polls both state and database, since the threshold reaches the database only after this
        // call returns.
        until("threshold stored") { state.chart.thresholds.size == 1 && db { repository.loadChart(d.id) }.thresholds.size == 1 }
        val set = state.chart.thresholds.single()
        assertEquals(100, set.loadvalue)
        assertEquals(ThresholdType.RegenerativeRangeEnd.value, set.type)
        // With a threshold set, the chart has at least one zone.
        assertTrue(state.chart.zones.isNotEmpty())

        ui { onShowRanges() }
        until("ranges") { route == "Ranges" }
        // 2:00 is 120 s, kept as 1200 dsec, and load 150 replaces 100.
        ui { startEditThreshold(set); setThresholdEditTime("2:00"); setThresholdEditLoad("150"); doneEditThreshold() }
        until("edited") { state.chart.thresholds.singleOrNull()?.time == 1200 && db { repository.loadChart(d.id) }.thresholds.singleOrNull()?.time == 1200 }
        assertEquals(150, state.chart.thresholds.single().loadvalue)

        ui { removeThreshold(state.value.chart.thresholds.single()) }
        until("removed") { state.chart.thresholds.isEmpty() && db { repository.loadChart(d.id) }.thresholds.isEmpty() }
        // addThresholds fills in every type, which containsAllThresholds confirms. resetThresholds
        // then clears the thresholds and the zones again.
        ui { addThresholds() }
        assertTrue(model.containsAllThresholds())
        ui { resetThresholds() }
        until("reset") { state.chart.thresholds.isEmpty() && state.chart.zones.isEmpty() }
    }

    @Test
    fun removeDiagnostic() = withModel(dir) {
        val anna = person("Berg")
        val d = diagnostic(anna, 1_700_000_000)
        open(anna)
        ui { openDiagnostic(d) }
        until("diagram") { route == "Diagram" && state.chart.diagnostic.id == d.id }
        ui { askRemoveDiagnostic() }
        assertEquals(d.id, state.persons.diagnosticToRemove?.id)
        // Removing the diagnostic returns to PersonDetail and takes Diagram off the back stack, so
        // Back cannot reach the deleted chart.
        ui { removeDiagnostic(state.value.persons.diagnosticToRemove!!) }
        until("removed") { route == "PersonDetail" && state.persons.current!!.diagnostics.isEmpty() }
        assertNull(state.persons.diagnosticToRemove)
        assertTrue(nav.previousBackStackEntry?.destination?.route != "Diagram")
        // The diagnostic is gone from the repository too.
        assertTrue(db { repository.getDiagnosticsForPerson(anna.id) }.isEmpty())
    }

    @Test
    fun loadDiagramWithAddedAndRemovedCurves() = withModel(dir) {
        val anna = person("Berg")
        val first = diagnostic(anna, 1_700_000_000)
        // A second diagnostic of the same person gives the curve search something to offer.
        val second = diagnostic(anna, 1_700_100_000)
        open(anna)
        ui { openLoadDiagram(first) }
        until("load diagram") { route == "LoadDiagram" && state.chart.diagnostic.id == first.id }
        val own = state.chart.loadCurves
        // The load curves are the two sensor lines, in line order; the bike power load line is not
        // among them.
        assertEquals(listOf(SensorType.MuscleOxygen.value, SensorType.HeartRate.value), own.map { it.type })
        assertTrue(own.all { it.chartType == DiagnosticType.ERGOMETER.value && it.values.isNotEmpty() })

        ui { startAddLoadCurve() }
        // The search lists both diagnostics of the person, the one already open included.
        until("curve search") { route == "AddLoadCurve" && state.addCurve.items.size == 2 }
        ui { doAddCurve(state.value.addCurve.items.first { it.diagnostic.id == second.id }) }
        // Adding the second diagnostic brings its two curves: 2 + 2 = 4.
        until("curves added") { state.chart.loadCurves.size == 4 }
        assertEquals(Res.string.compare_curves_added, state.message?.textKey)
        ui { removeLoadCurve(state.value.chart.loadCurves.last()) }
        // Removal is synchronous: 4 − 1 = 3 as soon as ui returns.
        assertEquals(3, state.chart.loadCurves.size)
    }

    @Test
    fun sensorsListSelectEditAndRemove() = withModel(dir) {
        ui { nav.navigate("Sensors") }
        // The model's sensor list starts with the two simulators. After one device is added, both
        // state.sensors and the repository hold that device alone.
        assertEquals(listOf("LEFT", "RIGHT"), model.getStoredSensors().map { it.entity.address })

        val device = SensorEntity(kind = SensorKind.BLUETOOTHLE.value, type = SensorType.HeartRate.value, address = "C0:FF:EE")
        // A found device waits in devices until addSensor stores it, which moves it to sensors.
        ui { sensorFound(device) }
        assertEquals(listOf(device), state.devices)
        ui { addSensor(device) }
        until("sensor stored") { state.sensors.size == 1 && state.devices.isEmpty() }
        val sensor = state.sensors.single()
        // A newly added sensor is selected and coloured red.
        assertTrue(sensor.entity.selected)
        assertEquals(Color.Red.value, model.intToColor(sensor.entity.color).value)

        ui { setSensorSelected(sensor, false) }
        // The deselection must reach the stored row as well as the state.
        until("deselected") { !state.sensors.single().entity.selected && db { repository.getStoredSensors() }.single().selected == false }
        ui { startEditSensor(state.value.sensors.single().entity) }
        until("edit sensor") { route == "EditSensor" }
        ui { setEditSensorName("Chest belt"); setEditSensorColor(Color.Blue); saveEditSensor() }
        until("saved") { route == "Sensors" && state.sensors.single().entity.name == "Chest belt" }
        assertEquals("Chest belt", db { repository.getStoredSensors() }.single().name)

        ui { startEditSensor(state.value.sensors.single().entity) }
        until("edit sensor") { route == "EditSensor" }
        // askRemoveSensor marks the sensor open in the edit form; removeSensor deletes it and
        // returns to Sensors.
        ui { askRemoveSensor() }
        ui { removeSensor(state.value.sensorToRemove!!) }
        until("removed") { route == "Sensors" && state.sensors.isEmpty() }
        assertTrue(db { repository.getStoredSensors() }.isEmpty())
    }

    @Test
    fun settingsLogFileAndLastError() = withModel(dir) {
        ui { nav.navigate("Settings") }
        // Start-up writes an init application log entry, which is polled for because it may not be
        // stored yet.
        until("start logged") { db { repository.getLoggings(0, Long.MAX_VALUE) }.any { it.text == "init application" } }
        ui { showLogfile() }
        until("log file") { route == "Logfile" && state.logs.entries.isNotEmpty() }
        val today = state.logs.date
        val entry = state.logs.entries.first { it.text == "init application" }
        ui { stepLogs(false) }
        // stepLogs(false) moves one day back, where today's entry is not listed; stepLogs(true)
        // returns to today.
        until("day before") { state.logs.date < today }
        assertTrue(state.logs.entries.none { it.id == entry.id })
        ui { stepLogs(true) }
        until("today") { state.logs.date == today && state.logs.entries.any { it.id == entry.id } }
        ui { showLogEntry(entry) }
        until("log entry") { route == "LogEntry" }
        assertEquals(entry, state.logs.details)

        // A fake clipboard that only records the text it is given.
        val clipboard = object : ClipboardManager {
            var copied: AnnotatedString? = null
            override fun getText() = copied
            override fun setText(annotatedString: AnnotatedString) { copied = annotatedString }
        }
        ui { copyToClipboard(clipboard, entry.text) }
        until("copied") { clipboard.copied?.text == "init application" }

        // errorHandler keeps the exception for the LastError screen and posts an error-type
        // message.
        ui { errorHandler(IllegalStateException("boom")); showLastError() }
        until("last error") { route == "LastError" }
        assertEquals("boom", state.exception?.message)
        assertTrue(state.message!!.typeError)
    }
}
