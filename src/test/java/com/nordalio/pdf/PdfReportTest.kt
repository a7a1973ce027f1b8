/*
 * Checks PDF reports from the Diagram screen's menu through the full model. openStoredDiagnostic
 * stores a person and a diagnostic built from the example CSV with one anaerobic threshold, then
 * opens it. menuPdf clicks a menu entry and waits for loading to end. It then finds the PDF in the
 * system temp directory by surname plus first name and reads its text with PDFBox. The tests cover
 * the built-in template, an account template inserted before start-up, and a template that cannot
 * be parsed.
 */
package com.nordalio.pdf

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.nordalio.data.TemplateType
import com.nordalio.data.ThresholdType
import com.nordalio.database.PersonEntity
import com.nordalio.database.TEST_ACCOUNT_ID
import com.nordalio.database.TemplateEntity
import com.nordalio.database.ThresholdEntity
import com.nordalio.model.ImportDiagnosticCsv
import com.nordalio.model.ModelHarness
import com.nordalio.model.withModel
import io.github.vinceglb.filekit.PlatformFile
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerializationException
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** The report from the Diagram screen's app-bar menu, written where the desktop picks it up. */
@OptIn(ExperimentalTestApi::class)
class PdfReportTest {
    @TempDir
    lateinit var dir: File

    /** A stored diagnostic (the example CSV's lines and load, one threshold) opened on Diagram. */
    private fun ModelHarness.openStoredDiagnostic(surname: String) {
        val cred = model.getTransferCredentials()
        val (person, chart) = db {
            // Date of birth, gender, height and weight are set so the report has person data to
            // print.
            val person = model.repository.savePerson(PersonEntity(accountid = cred.accountid, firstname = "Erika", surname = surname,
                dob = LocalDate(1990, 5, 17), gender = "f", height = 1725, weight = 64500), false, cred)
            val csv = ImportDiagnosticCsv()
            // ImportDiagnosticCsv parses the example file, and getChart turns its rows into a
            // chart for the new person.
            val rows = csv.importDiagnostic(listOf(PlatformFile(File(javaClass.getResource("/diagnostic.csv")!!.toURI()))))
            // Time 6000, load 175 and heart rate 152; the built-in report prints the load.
            val ians = ThresholdEntity("", ThresholdType.IndividualAnaerobicThreshold.value, 6000, 175, 152)
            person to model.repository.saveDiagnostic(csv.getChart(rows, person.id).copy(thresholds = listOf(ians)), false, cred)
        }
        open(person)
        ui { openDiagnostic(chart.diagnostic) }
        // Waits for the thresholds too, so the chart is fully loaded before the menu is used.
        until("diagram") { route == "Diagram" && state.chart.thresholds.isNotEmpty() }
    }

    /** Clicks the menu entry and returns the text of the PDF written for the person, or null. */
    private fun ModelHarness.menuPdf(label: String, surname: String): String? {
        val tmp = File(System.getProperty("java.io.tmpdir"))
        // Deletes older files for this surname, so a PDF from an earlier run is never read.
        tmp.listFiles { f -> f.name.contains(surname) }?.forEach { it.delete() }
        ui { expandMenu(true) }
        test.onNodeWithText(label).performClick()
        until("pdf") { state.loading == null }
        // Returns null when no PDF was written, as with the broken template.
        val file = tmp.listFiles { f -> f.name.contains(surname + "Erika") && f.name.endsWith(".pdf") }?.firstOrNull() ?: return null
        // use closes the document before the file is deleted.
        val text = Loader.loadPDF(file).use { PDFTextStripper().getText(it) }
        file.delete()
        return text
    }

    /**
     * The name serves as both id and name; the menu offers the template as PDF followed by its
     * name.
     */
    private fun template(name: String, content: String) =
        TemplateEntity(id = name, accountid = TEST_ACCOUNT_ID, type = TemplateType.PDF_TEMPLATE.value, name = name, content = content.toByteArray())

    @Test
    fun builtInTemplateShowsPersonThresholdAndPage() = withModel(dir) {
        openStoredDiagnostic("Pdfbuiltin")
        val text = assertNotNull(menuPdf("Create PDF", "Pdfbuiltin"))
        assertContains(text, "Erika Pdfbuiltin")
        assertContains(text, "Anaerobic threshold: 175")
        // The built-in template runs to at least two pages.
        assertContains(text, "Page 1")
        assertContains(text, "Page 2")
    }

    @Test
    fun accountTemplateIsOfferedAndUsed() = withModel(dir, prepare = {
        templateDao.insert(template("Short", """{"styles":[],"pages":[{"pageSize":{"width":"210mm","height":"297mm"},
            "content":[{"tag":"p","value":"{{person.fullname}} short report {{pagenumber}}"}]}]}"""))
    }) {
        openStoredDiagnostic("Pdfaccount")
        // The placeholders are filled with the person's full name and page number 1.
        assertContains(assertNotNull(menuPdf("PDF Short", "Pdfaccount")), "Erika Pdfaccount short report 1")
    }

    @Test
    fun unreadableTemplateReachesErrorHandling() = withModel(dir, prepare = {
        templateDao.insert(template("Broken", "{ not a template"))
    }) {
        openStoredDiagnostic("Pdfbroken")
        assertNull(menuPdf("PDF Broken", "Pdfbroken"))
        assertNotNull(state.message)
        // The parse failure is kept as the state's exception, with a message posted, and no file
        // is written.
        assertIs<SerializationException>(state.exception)
    }
}
