/*
 * Builds the whole program for one test. withModel makes a fresh database in the given directory
 * and lets the caller fill it. It then composes DiagnosticApp around a real DiagnosticModel and
 * waits for start-up before running the body inside a ModelHarness. The harness gives the body the
 * current state and route, runs model calls on the UI thread, polls for conditions and runs
 * repository calls blocking. Its person and diagnostic helpers store fixtures straight through the
 * repository. After the body, the timer and simulator are stopped so no job outlives the test.
 */
package com.nordalio.model

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.nordalio.ble.BleHandler
import com.nordalio.data.ChartData
import com.nordalio.data.DiagnosticType
import com.nordalio.data.LineData
import com.nordalio.data.LoadData
import com.nordalio.data.SensorType
import com.nordalio.database.AppDatabase
import com.nordalio.database.CurveEntity
import com.nordalio.database.DiagnosticEntity
import com.nordalio.database.PersonEntity
import com.nordalio.database.PointEntity
import com.nordalio.internet.InternetHandler
import com.nordalio.newTestDatabase
import com.nordalio.ui.DiagnosticApp
import kotlinx.coroutines.runBlocking
import java.io.File

/** The program as main joins it: a real model on a temp database, shown in DiagnosticApp. */
@OptIn(ExperimentalTestApi::class)
class ModelHarness(val test: ComposeUiTest, val model: DiagnosticModel, val nav: NavHostController) {
    /**
     * Read fresh on every access, so a value copied into a local keeps its old contents while the
     * model moves on.
     */
    val state get() = model.state.value
    val route get() = nav.currentDestination?.route
    val repository get() = model.repository

    /** Runs a model call on the UI thread, as a click does. */
    fun ui(action: DiagnosticModel.() -> Unit) = test.runOnUiThread { model.action() }
    /**
     * A state change made synchronously by a ui call can be asserted at once. Anything a model job
     * finishes later needs this poll, which fails after 10 000 ms with what as the name of the
     * wait.
     */
    fun until(what: String, cond: () -> Boolean) = test.waitUntil(what, 10_000) { cond() }
    /**
     * Blocks the calling thread until the suspending repository call returns its value.
     */
    fun <T> db(block: suspend () -> T): T = runBlocking { block() }

    fun person(surname: String): PersonEntity = db {
        repository.savePerson(PersonEntity(accountid = model.getAccountId(), firstname = "Anna", surname = surname),
            false, model.getTransferCredentials())
    }

    /** A stored ergometer diagnostic of 15 min: two sensor lines and a load of 100 W, from 7.5 min 150 W. */
    fun diagnostic(person: PersonEntity, creation: Long): DiagnosticEntity = db {
        fun curve(type: SensorType, isload: Boolean, sensor: String) =
            CurveEntity(diagnosticid = "", type = type.value, isload = isload, color = 0x0000FF, title = sensor, sensor = sensor)
        // Times 0, 10, …, 9000 give 901 points per line. Muscle oxygen falls from 700 to 700 − 450
        // = 250, and heart rate rises from 100 to 100 + 150 = 250.
        val times = 0..9000 step 10
        val chart = ChartData(
            diagnostic = DiagnosticEntity(personid = person.id, type = DiagnosticType.ERGOMETER.value, creation = creation),
            duration = 9000,
            lines = listOf(
                LineData(curve(SensorType.MuscleOxygen, false, "LEFT"), values = times.map { PointEntity(0, it, 700 - it / 20) }),
                LineData(curve(SensorType.HeartRate, false, "HR"), values = times.map { PointEntity(0, it, 100 + it / 60) })),
            load = LoadData(curve(SensorType.BikePower, true, ""), values = listOf(PointEntity(0, 0, 100), PointEntity(0, 4500, 150)))
        )
        // Returns only the stored diagnostic entity, which the tests pass to openDiagnostic and
        // whose id they give to loadChart.
        repository.saveDiagnostic(chart, false, model.getTransferCredentials()).diagnostic
    }

    /** Shows the person's details, as a click in the person list does. */
    fun open(person: PersonEntity) {
        ui { openPersonDetails(person) }
        // Checks the person id as well as the route, so a detail screen still showing another
        // person does not end the wait.
        until("person details") { route == "PersonDetail" && state.persons.current?.person?.id == person.id }
    }
}

@OptIn(ExperimentalTestApi::class)
fun withModel(dir: File, prepare: suspend AppDatabase.() -> Unit = {}, uriHandler: UriHandler? = null, body: ModelHarness.() -> Unit) = runComposeUiTest {
    val database = newTestDatabase(dir)
    // prepare runs on the bare database before the model exists, so any rows it inserts are there
    // at start-up.
    runBlocking { database.prepare() }
    lateinit var model: DiagnosticModel
    lateinit var nav: NavHostController
    setContent {
        nav = rememberNavController()
        // remember keeps a single model across recompositions. nav is assigned on each
        // composition, but rememberNavController returns the same remembered controller.
        model = remember { DiagnosticModel(database, BleHandler(), InternetHandler(), nav) }
        if (uriHandler == null) MaterialTheme { DiagnosticApp(model, nav) }
        else CompositionLocalProvider(LocalUriHandler provides uriHandler) { MaterialTheme { DiagnosticApp(model, nav) } }
    }
    // model and nav are lateinit and are only set during composition, so reading them here needs
    // setContent to have composed once.
    val h = ModelHarness(this, model, nav)
    // Start-up counts as done once loading is cleared and the simulators are listed. New
    // diagnostics take their lines from these simulators.
    h.until("start-up") { h.state.loading == null && h.state.simulators.isNotEmpty() }
    h.body()
    // Stops the timer and simulator on the UI thread, then lets pending work settle before the
    // compose test ends.
    runOnUiThread { model.stopTimer(); model.stopSimulator() }
    waitForIdle()
}
