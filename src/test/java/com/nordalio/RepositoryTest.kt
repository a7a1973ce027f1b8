/*
 * Tests the Repository against a real database file in a per-test temporary folder. Each test
 * builds a fresh Repository, writes people, diagnostics, sensors, logins and loggings through it
 * or its DAOs, then reads them back. Most writes pass false for upload with the `offline`
 * credentials. The tests therefore check the sync flags rather than server traffic. Only
 * `loginCheckAndUploadAgainstServer` sets the `nordalio.server` property to a StubServer, and
 * `noServer` clears it after every test so no address carries over.
 */
package com.nordalio

import com.nordalio.data.ChartData
import com.nordalio.data.LineData
import com.nordalio.data.LoadData
import com.nordalio.data.LoginStatus
import com.nordalio.data.TransferCredentials
import com.nordalio.database.AccountEntity
import com.nordalio.database.CurveEntity
import com.nordalio.database.DiagnosticEntity
import com.nordalio.database.LoggingEntity
import com.nordalio.database.LoginEntity
import com.nordalio.database.PersonEntity
import com.nordalio.database.PointEntity
import com.nordalio.database.SensorEntity
import com.nordalio.database.TEST_ACCOUNT_ID
import com.nordalio.database.TemplateEntity
import com.nordalio.database.ThresholdEntity
import com.nordalio.model.Logger
import com.nordalio.stubs.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RepositoryTest {
    /**
     * JUnit injects a new empty folder per test, so each test starts from an empty `test.db`.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Discards all log output, so failures surface only through assertions and thrown exceptions.
     */
    private val logger = object : Logger {
        override fun log(text: String) {}
        override fun logException(text: String, exc: Throwable) {}
    }
    private val account = "1000000001"
    /**
     * The same credentials serve every local save; with no server property set, any upload
     * attempted with them fails.
     */
    private val offline = TransferCredentials(0, "client", account, "anna@example.org", "token")

    /**
     * Runs after each test so a server address set by one test never reaches the next.
     */
    @AfterTest
    fun noServer() { System.clearProperty("nordalio.server") }

    /**
     * The diagnostic id is left empty; `saveDiagnostic` returns the chart whose rows tests compare
     * against what `loadChart` reads back.
     */
    private fun curve(type: Int, isload: Boolean) =
        CurveEntity(diagnosticid = "", type = type, isload = isload, color = 1, title = "t$type", sensor = "LEFT")

    /**
     * A minimal chart has one line of two points, a load curve of two points and one threshold
     * whose diagnostic id is empty until saved.
     */
    private fun chart(personId: String, creation: Long) = ChartData(
        diagnostic = DiagnosticEntity(personid = personId, type = 1, creation = creation),
        lines = listOf(LineData(curve(2, false), values = listOf(PointEntity(0, 10, 120), PointEntity(0, 20, 125)))),
        load = LoadData(curve(3, true), values = listOf(PointEntity(0, 0, 100), PointEntity(0, 20, 150))),
        thresholds = listOf(ThresholdEntity("", 1, 10, 100, 120))
    )

    /**
     * Every person shares the first name "Anna" and the test account, so searches and ordering
     * depend only on surname and date of birth.
     */
    private suspend fun Repository.person(surname: String, dob: LocalDate? = null) =
        savePerson(PersonEntity(accountid = account, firstname = "Anna", surname = surname, dob = dob), false, offline)

    @Test
    fun storedRowsReadBackAfterRestart() = runBlocking {
        // Closing `db` and reopening the same file simulates a restart; every assertion after that
        // reads only what was persisted.
        var db = newTestDatabase(dir)
        var repo = Repository(db, logger)
        val noDob = repo.person("Berg")
        val withDob = repo.person("Alm", LocalDate(1990, 5, 17))
        val saved = repo.saveDiagnostic(chart(withDob.id, 1000), false, offline)
        val sensor = repo.saveSensor(SensorEntity(kind = 1, type = 2, address = "AA:BB", selected = true, name = "HR", color = 7))
        // These rows go straight through the DAOs because the test only needs them stored, not any
        // Repository logic around them.
        db.accountDao.insert(AccountEntity(id = account, name = "Club"))
        db.accountDao.saveLogin(LoginEntity(id = "u1", accountid = account, userid = "anna@example.org", token = "t", lastCheck = 5))
        db.templateDao.insert(TemplateEntity(id = "tp", accountid = account, name = "logo", type = 2, content = byteArrayOf(1, 2, 3)))
        repo.saveLogging("started")
        // The client record is read before closing, so the check after reopening proves it
        // persists rather than being recreated.
        val client = repo.getClient()
        db.close()

        db = newTestDatabase(dir)
        repo = Repository(db, logger)
        // The test expects surname order, Alm before Berg, and a person without a date of birth to
        // survive the reload with a null `dob`.
        assertEquals(listOf(withDob, noDob), repo.getPersons(account, ""))
        assertNull(repo.getPerson(account, noDob.id)!!.dob)
        val loaded = repo.loadChart(saved.diagnostic.id)
        assertEquals(saved.diagnostic, loaded.diagnostic)
        assertEquals(saved.lines.map { it.curve }, loaded.lines.map { it.curve })
        // Point ids are set to 0 on both sides because stored ids need not match the ids in the
        // returned chart; only the other fields must match.
        assertEquals(saved.lines.map { it.values.map { p -> p.copy(id = 0) } }, loaded.lines.map { it.values.map { p -> p.copy(id = 0) } })
        assertEquals(saved.load!!.values.map { it.copy(id = 0) }, loaded.load!!.values.map { it.copy(id = 0) })
        // The threshold was built with an empty diagnostic id; loading it shows that saving filled
        // in the new diagnostic's id.
        assertEquals(listOf(ThresholdEntity(saved.diagnostic.id, 1, 10, 100, 120)), loaded.thresholds)
        assertEquals(listOf(sensor), repo.getStoredSensors())
        val login = repo.getLogin()
        assertEquals("u1", login.id)
        assertNull(repo.getAccount(login).valid)
        assertContentEquals(byteArrayOf(1, 2, 3), repo.getTemplate(account, "logo", 2)!!.content)
        // Today's midnight through one `DAY_SEC` later brackets the "started" entry written before
        // the restart.
        val today = repo.getMidnightTimeSec(repo.getCurrentDate())
        assertEquals(listOf("started"), repo.getLoggings(today, today + Repository.DAY_SEC).map { it.text })
        assertEquals(client, repo.getClient())
        db.close()
    }

    @Test
    fun newRowsGetIdsAndEditsKeepDiagnostics() = runBlocking {
        val repo = Repository(newTestDatabase(dir), logger)
        val person = repo.person("Berg")
        // Two saves for the same person differ only in creation time (1000 and 2000) and must get
        // distinct ids.
        val first = repo.saveDiagnostic(chart(person.id, 1000), false, offline)
        val second = repo.saveDiagnostic(chart(person.id, 2000), false, offline)
        assertTrue(person.id.isNotEmpty())
        assertNotEquals(first.diagnostic.id, second.diagnostic.id)
        // editing the person must not drop its diagnostics
        repo.savePerson(person.copy(height = 1800), false, offline)
        // The test expects the newest diagnostic first: 2000 before 1000.
        assertEquals(listOf(second.diagnostic.id, first.diagnostic.id), repo.getDiagnosticsForPerson(person.id).map { it.id })
        // saving a chart again replaces its curves and points
        repo.saveDiagnostic(first, false, offline)
        assertEquals(first.lines.map { it.values.map { p -> p.value } }, repo.loadChart(first.diagnostic.id).lines.map { it.values.map { p -> p.value } })
        // `findChart` matches on person, diagnostic type and creation time: type 1 at 1000 finds
        // `first`, while type 2 at the same time finds nothing.
        assertEquals(first.diagnostic.id, repo.findChart(person.id, 1, 1000)!!.diagnostic.id)
        assertNull(repo.findChart(person.id, 2, 1000))
        // The lookup uses only first name and surname, without account or id, and still finds the
        // stored person.
        assertEquals(person.id, repo.findPerson(PersonEntity(firstname = "Anna", surname = "Berg"), offline)!!.id)
    }

    @Test
    fun softDeleteSearchAndJoin() = runBlocking {
        val repo = Repository(newTestDatabase(dir), logger)
        val anna = repo.person("Berg")
        val other = repo.person("Lind", LocalDate(1980, 1, 2))
        val d1 = repo.saveDiagnostic(chart(anna.id, 1000), false, offline).diagnostic
        val d2 = repo.saveDiagnostic(chart(other.id, 1000), false, offline).diagnostic
        // The search term "in" matches Lind but not Berg, so it works on part of the surname.
        assertEquals(listOf(other.id), repo.getPersons(account, "in").map { it.id })
        // With "Lin", only the other person's diagnostic of type 1 is offered. With an empty term,
        // only Anna's own d1 appears.
        assertEquals(listOf(other.id to d2.id), repo.findAddCurve(account, 1, "Lin", anna).map { it.person.id to it.diagnostic.id })
        assertEquals(listOf(d1.id), repo.findAddCurve(account, 1, "", anna).map { it.diagnostic.id })

        // Both removals are soft: the rows stay in the database, as the sync checks below show.
        repo.removeDiagnostic(d1, false, offline)
        repo.removePerson(other, false, offline)
        assertEquals(listOf(), repo.getDiagnosticsForPerson(anna.id))
        assertEquals(listOf(anna.id), repo.getPersons(account, "").map { it.id })
        assertEquals(listOf(), repo.findAddCurve(account, 1, "Lin", anna))
        // deletions are flagged to be synchronized
        assertEquals(setOf(anna.id, other.id), repo.database.personDao.findForSync(account).map { it.id }.toSet())
        assertEquals(setOf(d1.id, d2.id), repo.database.diagnosticDao.findForSync(account).map { it.id }.toSet())
        assertEquals(listOf(anna.id), repo.getLastUsedPersons(account).map { it.id })
    }

    @Test
    fun thresholdsReplaceByTypeAndList() = runBlocking {
        val repo = Repository(newTestDatabase(dir), logger)
        val person = repo.person("Berg")
        val id = repo.saveDiagnostic(chart(person.id, 1000), false, offline).diagnostic.id
        // Clearing the flag first lets the check below prove that `saveThreshold` sets `needSync`
        // on the owning diagnostic again.
        repo.database.diagnosticDao.resetForSync(id)
        // The new type-1 threshold replaces the type-1 threshold saved with the chart, so exactly
        // one remains.
        repo.saveThreshold(ThresholdEntity(id, 1, 50, 200, 150), false, offline)
        assertEquals(listOf(ThresholdEntity(id, 1, 50, 200, 150)), repo.loadChart(id).thresholds)
        assertTrue(repo.database.diagnosticDao.readDiagnostic(id).needSync)

        val list = listOf(ThresholdEntity(id, 2, 30, 150, 140), ThresholdEntity(id, 3, 60, 250, 170))
        // `saveThresholds` returns the stored list; removing the type-2 entry then leaves only
        // type 3.
        assertEquals(list, repo.saveThresholds(id, list, false, offline))
        repo.removeThreshold(list[0], false, offline)
        assertEquals(listOf(list[1]), repo.loadChart(id).thresholds)
    }

    @Test
    fun failedUploadKeepsFlagAndTestAccountStaysLocal() = runBlocking {
        val repo = Repository(newTestDatabase(dir), logger)
        // no server address: the upload fails, the person stays saved and flagged
        val person = repo.savePerson(PersonEntity(accountid = account, firstname = "Anna", surname = "Berg"), true, offline)
        assertTrue(person.needSync)
        assertEquals(listOf(person.id), repo.database.personDao.findForSync(account).map { it.id })
        // Without a server address, a direct upload throws rather than failing silently.
        assertFailsWith<Exception> { repo.uploadPerson(person, offline) }

        val test = TransferCredentials(0, "client", TEST_ACCOUNT_ID, "", "")
        // With no login stored, `getLogin` yields a login for `TEST_ACCOUNT_ID`, and `checkLogin`
        // returns it unchanged.
        val testLogin = repo.getLogin()
        assertEquals(TEST_ACCOUNT_ID, testLogin.accountid)
        assertEquals(testLogin, repo.checkLogin(testLogin, "client"))
        val testPerson = repo.savePerson(PersonEntity(accountid = TEST_ACCOUNT_ID, surname = "Test"), true, test)
        repo.uploadDiagnostic(repo.saveDiagnostic(chart(testPerson.id, 1), true, test).diagnostic, test)
        // Even with upload requested, a test-account diagnostic keeps `needSync`, because nothing
        // is sent for that account.
        assertTrue(repo.database.diagnosticDao.getForPerson(testPerson.id).single().needSync)
    }

    @Test
    fun offlineLoginRule() = runBlocking {
        val repo = Repository(newTestDatabase(dir), logger)
        // A successful check one day old is still valid offline: no error, not expired.
        val recent = LoginEntity(accountid = account, checkStatus = LoginStatus.Success.value, lastCheck = repo.currentTimeSec - Repository.DAY_SEC)
        assertNull(repo.checkLoginOffline(recent).checkError)
        assertFalse(repo.isExpiredLogin(recent))
        // A check older than `LOGIN_CHECK_VALID_SEC` by 60 seconds is reported as an outdated last
        // check and counts as expired.
        val old = recent.copy(lastCheck = repo.currentTimeSec - Repository.LOGIN_CHECK_VALID_SEC - 60)
        assertTrue(repo.checkLoginOffline(old).checkError!!.startsWith("outdated last check"))
        assertTrue(repo.isExpiredLogin(old))
    }

    @Test
    fun loginCheckAndUploadAgainstServer() = runBlocking {
        val server = StubServer().start()
        try {
            server.addUser("anna@example.org", "secret", account)
            // The property must be set before any request, because the Repository reads the server
            // address from it.
            System.setProperty("nordalio.server", server.url)
            val repo = Repository(newTestDatabase(dir), logger)
            val client = repo.getClient().id
            // With a wrong password, the stub's refusal surfaces as an exception with this exact
            // message.
            assertEquals("wrong e-mail or password",
                assertFailsWith<Exception> { repo.runLogin("anna@example.org", "wrong", client) }.message)

            val login = repo.runLogin("anna@example.org", "secret", client)!!
            assertEquals(login, repo.getLogin())
            assertEquals(account, repo.getAccount(login).id)
            assertNull(repo.getAccount(login).valid)
            assertEquals("anna@example.org", repo.getUser(login).email)
            // A `lastCheck` of 0 makes the login look long unchecked; checking it against the stub
            // still gives `Success`.
            val checked = repo.checkLogin(login.copy(lastCheck = 0), client)
            assertEquals(LoginStatus.Success.value, checked.checkStatus)
            assertFalse(repo.isExpiredLogin(checked))
            // An unknown token downgrades the status to `NeedPwLogin` instead of throwing.
            assertEquals(LoginStatus.NeedPwLogin.value, repo.checkLogin(login.copy(token = "x"), client).checkStatus)

            val cred = TransferCredentials(0, client, account, login.userid, login.token)
            val person = repo.savePerson(PersonEntity(accountid = account, firstname = "Anna", surname = "Berg"), true, cred)
            repo.saveDiagnostic(chart(person.id, 1000), true, cred)
            // With working credentials and upload requested, nothing stays flagged for either
            // persons or diagnostics.
            assertFalse(person.needSync)
            assertEquals(listOf(), repo.database.personDao.findForSync(account))
            assertEquals(listOf(), repo.database.diagnosticDao.findForSync(account))
        } finally {
            server.stop()
        }
    }

    @Test
    fun loggingWindowAndCleanUp() = runBlocking {
        val repo = Repository(newTestDatabase(dir), logger)
        val now = repo.currentTimeSec
        // One entry is just past `LOG_KEEP_DAYS` and one is a day old; cleanup must remove only
        // the first.
        repo.database.loggingDao.insert(LoggingEntity(time = now - (Repository.LOG_KEEP_DAYS + 1) * Repository.DAY_SEC, text = "old"))
        repo.database.loggingDao.insert(LoggingEntity(time = now - Repository.DAY_SEC, text = "yesterday"))
        repo.cleanUpLogging()
        assertEquals(listOf("yesterday"), repo.getLoggings(0, now).map { it.text })
        // The window starts one second after the "yesterday" entry, so it is excluded; this shows
        // the entry's time lies on the window start.
        assertEquals(listOf(), repo.getLoggings(now - Repository.DAY_SEC + 1, now + 1))
    }
}
