/*
 * Clicks the bottom bar's tabs in the composed app and checks the route after each click. click
 * runs the click on the UI thread and waits for idle, so the route can be read right after.
 * Setting measureRunning straight in the state locks the bar without starting a measurement.
 */
package com.nordalio.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.nordalio.model.ModelHarness
import com.nordalio.model.withModel
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

/** The bottom bar of DiagnosticApp with the real model: it switches screens, but not while a measurement runs. */
@OptIn(ExperimentalTestApi::class)
class BottomBarTest {
    @TempDir
    lateinit var dir: File

    private fun ModelHarness.tab(text: String) = test.onNode(hasText(text) and hasClickAction())

    private fun ModelHarness.click(text: String) {
        val node = tab(text)
        test.runOnUiThread { node.performClick() }
        test.waitForIdle()
    }

    @Test
    fun switchesScreensAndLocksWhileMeasuring() = withModel(dir) {
        assertEquals("Persons", route)
        click("Sensors")
        assertEquals("Sensors", route)
        click("Settings")
        assertEquals("Settings", route)
        // Only Persons stays below the chosen screen.
        assertEquals("Persons", nav.previousBackStackEntry?.destination?.route)
        click("Persons")
        assertEquals("Persons", route)

        click("Sensors")
        // While measureRunning is true the other tabs are disabled, so the clicks below leave the
        // route on Sensors.
        ui { _state.value = _state.value.copy(measureRunning = true) }
        test.waitForIdle()
        tab("Settings").assertIsNotEnabled()
        click("Settings")
        click("Persons")
        assertEquals("Sensors", route)

        // Clearing the flag unlocks the bar again.
        ui { _state.value = _state.value.copy(measureRunning = false) }
        test.waitForIdle()
        click("Persons")
        assertEquals("Persons", route)
    }
}
