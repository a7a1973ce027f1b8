/*
 * Tests the login screen and synchronization against a StubServer reached through the
 * `nordalio.server` property. The first test drives the UI through `withModel`: a closed port,
 * then a refused password, then a good one, and checks what is stored. The second test uses two
 * Repositories on separate database files of the same account. Changes are pushed from the first
 * and pulled into the second until `synchronize` reports nothing left. Its logger rethrows, so any
 * item sync could not handle fails the test.
 */
package com.nordalio.internet

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.nordalio.Repository
import com.nordalio.data.ChartData
import com.nordalio.data.LineData
import com.nordalio.data.LoadData
import com.nordalio.data.TransferCredentials
import com.nordalio.database.CurveEntity
import com.nordalio.database.DiagnosticEntity
import com.nordalio.database.PersonEntity
import com.nordalio.database.PointEntity
import com.nordalio.database.ThresholdEntity
import com.nordalio.model.Logger
import com.nordalio.model.withModel
import com.nordalio.newTestDatabase
import com.nordalio.synchronize
import com.nordalio.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ServerTest {
    @TempDir
    lateinit var dir: File

    private val account = "1000000001"
    private val email = "anna@example.org"

    /**
     * Clears the server address after each test so it cannot leak into other tests.
     */
    @AfterTest
    fun noServer() { System.clearProperty("nordalio.server") }

    /**
     * The Login screen's path: an unreachable server and a refused login show why; a good one
     * stores login, account (with no validity date) and user, and Synchronize on AccountDetail runs.
     */
    @Test
    fun loginMessagesStoredLoginAndSynchronizeButton() {
        val server = StubServer().start()
        server.addUser(email, "secret", account)
        // Binding port 0 picks a free port and closes it at once, so nothing listens there and the
        // first login attempt cannot connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        try {
            withModel(dir) {
                // Waits until some node contains the text as a substring, since the messages carry
                // prefixes such as "Login failed: ".
                fun shows(text: String) = until(text) { test.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
                test.runOnUiThread { nav.navigate("Login") }
                System.setProperty("nordalio.server", "http://127.0.0.1:$closedPort")
                ui { setLoginEmail(email); setLoginPassword("wrong"); doLogin() }
                shows("Login failed: server http://127.0.0.1:$closedPort not reachable")
                // The password field must show five bullets, one per character of "wrong", never
                // the text itself.
                assertTrue(test.onAllNodesWithText("\u2022".repeat(5)).fetchSemanticsNodes().isNotEmpty(), "password shown in clear")

                // Only the property changes between attempts; the email and password typed earlier
                // stay in the screen state.
                System.setProperty("nordalio.server", server.url)
                ui { doLogin() }
                shows("Login failed: wrong e-mail or password")

                ui { setLoginPassword("secret"); doLogin() }
                until("account detail") { route == "AccountDetail" }
                shows("Login successful")
                val login = db { repository.getLogin() }
                assertEquals(account, login.accountid)
                assertEquals(account, db { repository.getAccount(login) }.id)
                assertNull(db { repository.getAccount(login) }.valid)
                assertEquals(email, db { repository.getUser(login) }.email)

                test.onNodeWithText("Synchronize now").performClick()
                shows("Synchronization done")
                // A positive `lastSynchronize` shows the button's run completed and was recorded
                // on the account.
                assertTrue(db { repository.getAccount(login) }.lastSynchronize > 0)
            }
        } finally {
            server.stop()
        }
    }

    // synchronize only logs an item it could not upload or store; here that fails the test
    private val logger = object : Logger {
        override fun log(text: String) {}
        override fun logException(text: String, exc: Throwable) { throw exc }
    }

    /**
     * Logs in against the stub and wraps the returned user and token with this client's id for
     * sync calls.
     */
    private suspend fun Repository.login(): TransferCredentials {
        val client = getClient().id
        val login = runLogin(email, "secret", client)!!
        return TransferCredentials(0, client, account, login.userid, login.token)
    }

    /**
     * Calls `synchronize` until it returns false and counts every call: one call gives 1, a call
     * returning true followed by one returning false gives 2.
     */
    private suspend fun Repository.syncAll(cred: TransferCredentials): Int {
        var passes = 1
        while (synchronize(cred)) passes++
        return passes
    }

    /**
     * A changed person and diagnostic go up; a second database of the same account gets them,
     * following the more… pages (one item per page here).
     */
    @Test
    fun synchronizeUploadsAndSecondDatabaseDownloads() = runBlocking {
        // A page size of 1 forces the download to follow further pages even for two persons.
        val server = StubServer(pageSize = 1).start()
        server.addUser(email, "secret", account)
        System.setProperty("nordalio.server", server.url)
        try {
            // Separate subfolders give the two Repositories distinct database files.
            val first = Repository(newTestDatabase(File(dir, "1").apply { mkdirs() }), logger)
            val cred = first.login()
            val persons = listOf("Berg", "Cole").map {
                first.savePerson(PersonEntity(accountid = account, firstname = "Anna", surname = it), false, cred)
            }
            fun curve(type: Int, isload: Boolean) =
                CurveEntity(diagnosticid = "", type = type, isload = isload, color = 1, title = "t$type", sensor = "LEFT")
            val chart = first.saveDiagnostic(ChartData(
                diagnostic = DiagnosticEntity(personid = persons[0].id, type = 1, creation = 1000),
                lines = listOf(LineData(curve(2, false), values = listOf(PointEntity(0, 10, 120), PointEntity(0, 20, 125)))),
                load = LoadData(curve(3, true), values = listOf(PointEntity(0, 0, 100), PointEntity(0, 20, 150))),
                thresholds = listOf(ThresholdEntity("", 1, 10, 100, 120))
            ), false, cred)
            first.syncAll(cred)
            // a changed person comes back from the server and keeps its diagnostic
            first.savePerson(persons[0].copy(firstname = "Anne"), false, cred)
            first.syncAll(cred)
            assertEquals(listOf(), first.database.personDao.findForSync(account))
            assertEquals(listOf(), first.database.diagnosticDao.findForSync(account))

            val second = Repository(newTestDatabase(File(dir, "2").apply { mkdirs() }), logger)
            // The expected count of 2 means the second database needs exactly one repeated pass
            // before `synchronize` reports nothing left.
            assertEquals(2, second.syncAll(second.login()))
            // The first person arrives with the renamed first name, proving the edit was uploaded
            // after the first sync.
            assertEquals(listOf("Anne Berg", "Anna Cole"), second.database.personDao.find(account, "%").map { "${it.firstname} ${it.surname}" })
            for (repo in listOf(first, second)) {
                // Both databases must hold the same chart under the original diagnostic id,
                // comparing times and values rather than point ids.
                val got = repo.loadChart(chart.diagnostic.id)
                assertEquals(chart.lines.single().values.map { it.time to it.value }, got.lines.single().values.map { it.time to it.value })
                assertEquals(chart.load!!.values.map { it.value }, got.load!!.values.map { it.value })
                assertEquals(chart.thresholds, got.thresholds)
            }
        } finally {
            server.stop()
        }
    }
}
