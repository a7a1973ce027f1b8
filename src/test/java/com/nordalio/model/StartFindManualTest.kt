/*
 * Checks three jobs through the full model: what start-up shows, searching for a person and
 * opening their details, and opening the manual from the Persons menu. The manual test passes a
 * recording UriHandler to withModel. Opening the manual therefore adds its URI to a list instead
 * of going to a browser.
 */
package com.nordalio.model

import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.nordalio.database.PersonEntity
import com.nordalio.database.TEST_ACCOUNT_ID
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.no_internet_access
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

/** Jobs 1, 2 and 15: the start, finding a person, and the manual. */
class StartFindManualTest {
    @TempDir
    lateinit var dir: File

    /**
     * The person is inserted before start-up with modified set to now, so start-up lists it among
     * the persons shown.
     */
    @Test
    fun startShowsOfflineMessageAndLastUsedPersons() = withModel(dir, prepare = {
        personDao.insert(PersonEntity(id = "p1", accountid = TEST_ACCOUNT_ID, surname = "Lind", firstname = "Eva",
            modified = System.currentTimeMillis()))
    }) {
        assertEquals("Persons", route)
        assertEquals(Res.string.no_internet_access, state.message?.textKey)
        assertEquals(listOf("p1"), state.persons.items.map { it.id })
    }

    @Test
    fun findPersonByNameAndOpenDetails() = withModel(dir) {
        val berg = person("Berg")
        person("Lind")
        diagnostic(berg, 1_700_000_000)
        // The search matches inside surnames, and this text matches only the first person's.
        ui { setPersonSearchText("erg") }
        until("found") { state.persons.items.map { it.surname } == listOf("Berg") }
        open(state.persons.items.single())
        assertEquals(1, state.persons.current?.diagnostics?.size)
    }

    @Test
    fun manualOpensFromPersonsMenu() {
        val opened = mutableListOf<String>()
        withModel(dir, uriHandler = object : UriHandler { override fun openUri(uri: String) { opened += uri } }) {
            ui { expandMenu(true) }
            // The menu has to be expanded before its entry is in the node tree.
            val item = test.onNode(hasText("Show manual") and hasClickAction())
            // The click runs on the UI thread, and its effect is awaited through the recording
            // handler.
            test.runOnUiThread { item.performClick() }
            until("opened") { opened.isNotEmpty() }
            assertEquals("main", opened.single().substringAfterLast('/'))
        }
    }
}
