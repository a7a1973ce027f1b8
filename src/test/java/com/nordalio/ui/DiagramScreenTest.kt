/*
 * Drives the whole DiagnosticApp through Compose UI tests, on a real DiagnosticModel backed by a
 * database in the JUnit temp directory. The app helper composes the app, waits for the model's
 * startup loading to finish, and then hands the model and the nav controller to the test body. The
 * click helper clicks a node on the UI thread and waits for idle. One test opens every Screen
 * route; the other creates a person, runs a measurement and changes its load through the dialogs.
 */
package com.nordalio.ui

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.nordalio.ble.BleHandler
import com.nordalio.internet.InternetHandler
import com.nordalio.model.DiagnosticModel
import com.nordalio.newTestDatabase
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** DiagnosticApp with the real model on a fresh database (the test account, simulator sensors). */
@OptIn(ExperimentalTestApi::class)
class DiagramScreenTest {
    @TempDir
    lateinit var dir: File

    private fun app(body: ComposeUiTest.(DiagnosticModel, NavHostController) -> Unit) = runComposeUiTest {
        val database = newTestDatabase(dir)
        lateinit var model: DiagnosticModel
        lateinit var nav: NavHostController
        setContent {
            nav = rememberNavController()
            model = remember { DiagnosticModel(database, BleHandler(), InternetHandler(), nav) }
            MaterialTheme { DiagnosticApp(model, nav) }
        }
        // The model loads on start, and until loading is null the screens and the state the test
        // bodies read are not ready, so every test first waits up to 10 s.
        waitUntil(timeoutMillis = 10_000) { model.state.value.loading == null }
        body(model, nav)
        database.close()
    }

    private fun ComposeUiTest.click(text: String) {
        val node = onNodeWithText(text)
        // The click runs on the UI thread, and waitForIdle lets recomposition settle so the next
        // text lookup sees the new screen or dialog; a text that matches no node, or several,
        // makes the click fail.
        runOnUiThread { node.performClick() }
        waitForIdle()
    }

    @Test
    fun everyRouteOpens() = app { _, nav ->
        for (screen in Screen.entries) {
            runOnUiThread { nav.navigate(screen.name) }
            waitForIdle()
            // Every enum name must be a registered route, because the destination's route is
            // compared with the name.
            assertEquals(screen.name, nav.currentDestination?.route)
        }
    }

    @Test
    fun measureWithLoadChangeDialog() = app { model, nav ->
        runOnUiThread {
            model.startAddPerson()
            model.setPersonFirstname("Ada")
            model.setPersonSurname("Test")
            model.savePerson()
        }
        waitUntil(timeoutMillis = 5_000) { nav.currentDestination?.route == "PersonDetail" }
        runOnUiThread { model.createDiagnostic() }
        waitUntil(timeoutMillis = 5_000) { nav.currentDestination?.route == "Diagram" }

        // type dialog: ergometer, free load from 50
        click("Type")
        click("Ergometer")
        click("Free load")
        click("OK")
        click("Start")
        waitUntil(timeoutMillis = 5_000) { model.state.value.measureRunning }
        // Reads the chart afresh on each call; the !! fails if the chart has no load series.
        val load = { model.state.value.chart.load!!.currentValue }
        assertEquals(50, load())

        // the load dialog: close keeps the load, a suggestion with OK changes it
        click("50 W")
        click("Close")
        assertNull(model.state.value.loadEdit)
        assertEquals(50, load())
        // Close kept the load, so the button still reads 50 W.
        click("50 W")
        click("70")
        click("OK")
        assertEquals(70, load())

        // collapse, end: the diagnostic is stored and listed for the person
        click("Load collapse")
        assertEquals(0, load())
        click("End measurement")
        waitUntil(timeoutMillis = 5_000) { !model.state.value.measureRunning }
        assertEquals(1, model.state.value.persons.current!!.diagnostics.size)
    }
}
