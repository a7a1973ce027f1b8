/*
 * Runs the CSV import end to end through the real model. The import helper starts the import,
 * waits for the AWT file picker, enters the file's path and closes the picker, then waits until
 * the model posts a new message. The tests check what a good file creates, that importing the same
 * file again is refused, and that a file without person rows is reported.
 */
package com.nordalio.model

import androidx.compose.ui.test.ExperimentalTestApi
import com.nordalio.data.Message
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.diagnostic_already_exists
import nordalio.composeapp.generated.resources.no_person_data_found
import nordalio.composeapp.generated.resources.person_and_diagnostic_saved
import org.junit.jupiter.api.io.TempDir
import java.awt.FileDialog
import java.awt.Window
import java.io.File
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The Persons menu's CSV import, with the file chosen in the picker dialog. */
@OptIn(ExperimentalTestApi::class)
class CsvImportTest {
    @TempDir
    lateinit var dir: File

    /**
     * The example file from the test resources. The second test writes a copy of it without its
     * person rows.
     */
    private val example = File(javaClass.getResource("/diagnostic.csv")!!.toURI())

    /** Starts the import and picks the file in the dialog the way a user does. */
    private fun ModelHarness.import(file: File): Message {
        val before = state.message
        // Not through ui: the picker's modal dialog holds the click until it closes.
        SwingUtilities.invokeLater { model.importCsv() }
        lateinit var dialog: FileDialog
        // Polls the open windows until a visible FileDialog appears, and keeps it for the next
        // step.
        until("picker") { Window.getWindows().firstOrNull { it is FileDialog && it.isVisible }?.also { dialog = it as FileDialog } != null }
        // Setting the file and hiding the dialog ends its modal show, so the model reads this path
        // as the user's choice. This runs on the event thread, like the dialog itself.
        SwingUtilities.invokeLater { dialog.file = file.absolutePath; dialog.isVisible = false }
        // The message is compared by identity, not equality, so an equal message posted by a
        // repeated import still ends the wait. Loading must also be cleared before the result is
        // read.
        until("import") { state.message !== before && state.loading == null }
        return state.message!!
    }

    @Test
    fun importCreatesPersonAndDiagnosticOnce() = withModel(dir) {
        assertEquals(Res.string.person_and_diagnostic_saved, import(example).textKey)
        assertEquals("Diagram", route)
        val chart = state.chart
        assertEquals("Mustermann", state.persons.current?.person?.surname)
        assertEquals(3, chart.lines.size)
        assertTrue(chart.lines.all { it.values.size == 29 })
        // The example's load steps, closed by a 0 entry.
        assertEquals(listOf(50, 75, 100, 125, 150, 175, 200, 0), chart.load?.values?.map { it.value })
        val stored = db { repository.loadChart(chart.diagnostic.id) }
        assertEquals(3, stored.lines.size)

        // Importing the same file a second time finds the stored diagnostic and is refused.
        assertEquals(Res.string.diagnostic_already_exists, import(example).textKey)
    }

    @Test
    fun fileWithoutPersonDataIsReported() = withModel(dir) {
        val noPerson = File(dir, "no-person.csv")
        // Drops the lines that start with surname or firstname and keeps every other row.
        noPerson.writeText(example.readLines().filterNot { it.startsWith("surname") || it.startsWith("firstname") }.joinToString("\n"))
        assertEquals(Res.string.no_person_data_found, import(noPerson).textKey)
    }
}
