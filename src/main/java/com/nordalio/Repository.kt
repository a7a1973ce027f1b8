/*
 * Wraps the Room database and the server API for the model, reading and writing logins, persons,
 * diagnostics, thresholds, sensors, templates and log lines. A change to a person or diagnostic is
 * stored first, with needSync set and a new modified time. With withWarning the row is then
 * uploaded at once through autoUpload, and a failed upload is only logged, so the flag stays for a
 * later sync. Login checks go to the server and, when it cannot answer, fall back to the age of
 * the last successful check. Log lines are written on a background IO scope, so callers never
 * wait.
 */
package com.nordalio

import com.nordalio.data.AddCurveItem
import com.nordalio.data.ChartData
import com.nordalio.data.LoginStatus
import com.nordalio.data.SettingsData
import com.nordalio.data.TransferCredentials
import com.nordalio.data.TransferLoginData
import com.nordalio.data.TransferLoginResult
import com.nordalio.database.AccountEntity
import com.nordalio.database.AppDatabase
import com.nordalio.database.ClientEntity
import com.nordalio.database.DiagnosticEntity
import com.nordalio.database.LoggingEntity
import com.nordalio.database.LoginEntity
import com.nordalio.database.PersonEntity
import com.nordalio.database.SensorEntity
import com.nordalio.database.TEST_ACCOUNT_ID
import com.nordalio.database.TemplateEntity
import com.nordalio.database.ThresholdEntity
import com.nordalio.database.UserEntity
import com.nordalio.internet.ApiService
import com.nordalio.model.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.todayIn
import java.util.UUID
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * The program's access to the database and, for logins and uploads, to the server. The test
 * account never contacts the server. Times of rows (modified) are epoch ms, log times epoch s.
 */
class Repository(val database: AppDatabase, val logger: Logger) {

    /**
     * Durations in seconds, and the limits used by the log cleanup and the last-used person list.
     */
    companion object {
        /**
         * Seconds in one day: 24 × 3600.
         */
        const val DAY_SEC = 86400L
        // Without a server, a login whose last successful server check is older than this is
        // outdated: it may no longer measure.
        const val LOGIN_CHECK_VALID_SEC = 30 * DAY_SEC
        /**
         * cleanUpLogging keeps 30 × 86400 = 2,592,000 seconds of log lines.
         */
        const val LOG_KEEP_DAYS = 30
        /**
         * getLastUsedPersons looks back 30 days, which is 2,592,000,000 ms because modified times
         * are in ms. The Long DAY_SEC keeps this product from overflowing Int.
         */
        const val LAST_USED_DAYS = 30
        /**
         * getLastUsedPersons returns at most this many persons.
         */
        const val LAST_USED_COUNT = 20
    }

    // Log lines are written in the background, so log() can be called from anywhere.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // region time

    val currentTimeSec: Long
        get() = Clock.System.now().epochSeconds

    /**
     * The modified times of rows use this millisecond clock, while log lines use currentTimeSec.
     */
    val currentTimeMs: Long
        get() = Clock.System.now().toEpochMilliseconds()

    /**
     * Today's date in the machine's current time zone.
     */
    fun getCurrentDate(): LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())

    /**
     * Epoch seconds of the first moment of date in the current time zone. This matches the seconds
     * stored in log lines, for example to give getLoggings the range of one day.
     */
    fun getMidnightTimeSec(date: LocalDate): Long = date.atStartOfDayIn(TimeZone.currentSystemDefault()).epochSeconds

    /**
     * A random UUID as text; it gives new persons, new diagnostics and the client their id.
     */
    private fun newId() = UUID.randomUUID().toString()

    // endregion

    // region logging (the model's log functions end here, so these never call the logger)

    fun log(text: String) {
        // Returns at once. The time is read when the insert runs, not when log is called, and
        // concurrent lines may be stored out of call order.
        scope.launch {
            // A failed insert is printed to standard output instead of calling log, so a failing
            // database cannot start a loop of log calls.
            try { saveLogging(text) } catch (e: Exception) { println("log failed: $text: $e") }
        }
    }

    fun logException(text: String, exc: Throwable) {
        // Only the first 2048 characters of the stack trace are kept; they begin with the
        // exception and its message.
        log("$text: ${exc.stackTraceToString().take(2048)}")
    }

    /**
     * Stamps the line with the current epoch second.
     */
    suspend fun saveLogging(text: String) = database.loggingDao.insert(LoggingEntity(time = currentTimeSec, text = text))

    /**
     * Deletes lines older than now minus 2,592,000 s.
     */
    suspend fun cleanUpLogging() = database.loggingDao.deleteBefore(currentTimeSec - LOG_KEEP_DAYS * DAY_SEC)

    /**
     * start is included and stop excluded; the lines come ordered by time, then id.
     */
    suspend fun getLoggings(start: Long, stop: Long): List<LoggingEntity> = database.loggingDao.find(start, stop)

    // endregion

    // region client, login, account, settings, user

    /** The first call makes and stores this installation's id. */
    suspend fun getClient(): ClientEntity =
        database.clientDao.get() ?: ClientEntity(newId()).also { database.clientDao.insert(it) }

    /** Without a stored login the test account is used. */
    suspend fun getLogin(): LoginEntity = database.accountDao.getLogin() ?: LoginEntity()

    /**
     * Without a stored setting row, directUpload is false.
     */
    suspend fun getSettings(): SettingsData = SettingsData(database.getSettingDao().get()?.directUpload ?: false)

    /**
     * An account that is not stored yet comes back as a new, unsaved AccountEntity that carries
     * only the login's account id.
     */
    suspend fun getAccount(login: LoginEntity): AccountEntity =
        database.accountDao.getById(login.accountid) ?: AccountEntity(id = login.accountid)

    /**
     * Tries the user stored under the login's id, then the account's first user, then a default
     * UserEntity.
     */
    suspend fun getUser(login: LoginEntity): UserEntity =
        database.accountDao.getUserById(login.id) ?: database.accountDao.getFirstUser(login.accountid) ?: UserEntity()

    /**
     * Sent with version 0; the e-mail field carries login.userid.
     */
    private fun credentials(login: LoginEntity, clientId: String) =
        TransferCredentials(0, clientId, login.accountid, login.userid, login.token)

    // Stores the server's account and user. An account already stored keeps its row, with its
    // sync markers, unless storeAccount is set; synchronize brings its changes.
    private suspend fun storeLoginResult(result: TransferLoginResult, storeAccount: Boolean) {
        // An answer without an account stores nothing, not even its user.
        val account = result.account ?: return
        // checkLogin passes false, so a stored account is left for synchronize. runLogin passes
        // true and overwrites it.
        if (storeAccount || database.accountDao.getById(account.id) == null)
            // Stored with needSync false because it is the server's own copy.
            database.accountDao.insert(account.copy(needSync = false))
        // The user is tied to the stored account's id, whatever accountid the server sent.
        result.user?.let { database.accountDao.saveUser(it.copy(accountid = account.id, needSync = false)) }
    }

    /**
     * Asks the server whether the login still holds and stores the answer. A failure to reach
     * the server throws, and the caller falls back to checkLoginOffline.
     */
    suspend fun checkLogin(login: LoginEntity, clientId: String): LoginEntity {
        // The test account is returned unchanged without a server call, so its lastCheck is never
        // renewed here.
        if (login.accountid == TEST_ACCOUNT_ID)
            return login
        // A network failure throws here and leaves the stored login as it was.
        val result = ApiService.instance.checkLogin(credentials(login, clientId))
        // A refused check throws as well, before anything is stored.
        if (!result.success)
            throw Exception(result.error ?: "login check failed")
        // Only a Success answer renews lastCheck, the token and the account; an empty token keeps
        // the old one. Any other status, such as NeedPwLogin, is recorded with its error, while
        // lastCheck keeps counting from the last success.
        val checked = if (result.status == LoginStatus.Success.value) {
            storeLoginResult(result, false)
            login.copy(
                accountid = result.account?.id ?: login.accountid,
                token = result.token.ifEmpty { login.token },
                checkStatus = result.status, checkError = null, lastCheck = currentTimeSec
            )
        } else {
            login.copy(checkStatus = result.status, checkError = result.error)
        }
        // In both cases the checked login replaces the stored one.
        database.accountDao.saveLogin(checked)
        return checked
    }

    /**
     * The comparison is strict. A check exactly 2,592,000 s old still holds, a check one day older
     * (2,678,400 s) is outdated, and a never-checked login with lastCheck 0 is outdated.
     */
    private fun isOutdatedCheck(login: LoginEntity) = currentTimeSec - login.lastCheck > LOGIN_CHECK_VALID_SEC

    /** Without the server, the stored login decides: an old last check is outdated. */
    suspend fun checkLoginOffline(login: LoginEntity): LoginEntity =
        if (isOutdatedCheck(login))
            /**
             * The outdated login is returned with checkError set but is not stored; the text shows
             * the last check as an ISO instant.
             */
            login.copy(checkError = "outdated last check ${Instant.fromEpochSeconds(login.lastCheck)}")
        else
            login

    /** The same rule as checkLoginOffline. */
    fun isExpiredLogin(login: LoginEntity): Boolean = isOutdatedCheck(login)

    /**
     * Logs in at the server, stores the login, account and user, and returns the login. A refused
     * login throws with the server's reason.
     */
    suspend fun runLogin(email: String, password: String, clientId: String): LoginEntity? {
        // The request carries the client id, the e-mail and the password, with version 0.
        val result = ApiService.instance.login(TransferLoginData(0, clientId, email, password))
        val account = result.account
        // A success without an account is refused as well.
        if (!result.success || account == null)
            throw Exception(result.error ?: "login refused")
        // Overwrites any stored account and user with the server's copies.
        storeLoginResult(result, true)
        // The login id is the server's user id, or the e-mail when no user came back. lastCheck
        // starts now, which opens the offline window.
        val login = LoginEntity(
            id = result.user?.id ?: email, accountid = account.id, userid = email, token = result.token,
            checkStatus = LoginStatus.Success.value, lastCheck = currentTimeSec
        )
        // Stored before returning, so getLogin finds this login later.
        database.accountDao.saveLogin(login)
        return login
    }

    // endregion

    // region persons

    suspend fun getLastUsedPersons(accountId: String): List<PersonEntity> =
        database.personDao.findLast(accountId, currentTimeMs - LAST_USED_DAYS * DAY_SEC * 1000, LAST_USED_COUNT)

    /**
     * The text is wrapped as %text% for SQL LIKE. An empty text therefore matches every person,
     * and % or _ inside the text act as wildcards.
     */
    suspend fun getPersons(accountId: String, text: String): List<PersonEntity> =
        database.personDao.find(accountId, "%$text%")

    suspend fun getPerson(accountId: String, personId: String): PersonEntity? =
        database.personDao.getById(accountId, personId)

    /** A stored person with the same names (and birth date, when given). */
    suspend fun findPerson(person: PersonEntity, credentials: TransferCredentials): PersonEntity? {
        // Without a birth date only the names must match, so a stored person with any date is
        // found. With a birth date, the date must match too.
        val dob = person.dob
        val list = if (dob == null)
            database.personDao.findByName(credentials.accountid, person.surname, person.firstname)
        else
            database.personDao.findByNameAndDob(credentials.accountid, person.surname, person.firstname, dob)
        // When several rows match, only the first counts.
        return list.firstOrNull()
    }

    /**
     * Stores the person (a new one gets an id) flagged for sync; with withWarning it is uploaded
     * at once, and a failed upload is logged and left for the next sync.
     */
    suspend fun savePerson(person: PersonEntity, withWarning: Boolean, cred: TransferCredentials): PersonEntity {
        // An empty id marks a new person.
        val isNew = person.id.isEmpty()
        // Every save renews modified in ms and sets needSync, so the row is picked for the next
        // sync.
        val saved = person.copy(id = if (isNew) newId() else person.id, modified = currentTimeMs, needSync = true)
        // A REPLACE of a stored person would delete its diagnostics (cascade), so it is updated.
        if (isNew) database.personDao.insert(saved) else database.personDao.update(saved)
        // With withWarning, a successful upload returns the uploaded copy with needSync false; a
        // failed one returns the flagged copy.
        return if (withWarning) autoUpload(saved) { uploadPerson(saved, cred) } else saved
    }

    /** Marks the person deleted, so the removal is synchronized. */
    suspend fun removePerson(person: PersonEntity, withWarning: Boolean, cred: TransferCredentials) {
        // The row stays in the table, flagged deleted. It is updated, not removed, so its
        // diagnostics are kept.
        val removed = person.copy(deleted = true, modified = currentTimeMs, needSync = true)
        database.personDao.update(removed)
        if (withWarning) autoUpload(removed) { uploadPerson(removed, cred) }
    }

    /** Uploads the person; a failure throws and leaves the person flagged. */
    suspend fun uploadPerson(person: PersonEntity, cred: TransferCredentials): PersonEntity {
        // Nothing is sent for the test account, and its rows keep needSync.
        if (cred.accountid == TEST_ACCOUNT_ID)
            return person
        val result = ApiService.instance.uploadPerson(person, cred)
        if (!result.success)
            throw Exception(result.error ?: "upload failed")
        // The flag is cleared in the database only after a successful answer.
        database.personDao.resetForSync(person.id)
        return person.copy(needSync = false)
    }

    // Runs an upload after a save; a failure only logs, the row stays flagged for the next sync.
    private suspend fun <T> autoUpload(saved: T, upload: suspend () -> T): T =
        try {
            // On success, the upload's result, for example the person with needSync false, takes
            // the place of saved.
            upload()
        } catch (e: Exception) {
            // Any Exception, a server refusal included, ends here and is only logged.
            logException("upload", e)
            saved
        }

    // endregion

    // region diagnostics

    suspend fun getDiagnosticsForPerson(personId: String): List<DiagnosticEntity> =
        database.diagnosticDao.getForPerson(personId)

    suspend fun loadChart(id: String): ChartData = database.diagnosticDao.loadChart(id)

    /**
     * Stores the chart with its curves, points and thresholds (a new diagnostic gets an id),
     * flagged for sync; withWarning uploads it at once.
     */
    suspend fun saveDiagnostic(chartData: ChartData, withWarning: Boolean, cred: TransferCredentials): ChartData {
        // An empty id means a new diagnostic, which gets a fresh UUID.
        val d = chartData.diagnostic
        val diagnostic = d.copy(id = d.id.ifEmpty { newId() }, modified = currentTimeMs, needSync = true)
        // The DAO's result, not the input, is returned to the caller.
        val saved = database.diagnosticDao.save(chartData.copy(diagnostic = diagnostic), true)
        // The upload reloads the chart from the database by id, so it sends what was just saved;
        // its outcome is discarded.
        if (withWarning) autoUpload(Unit) { uploadDiagnostic(diagnostic, cred) }
        return saved
    }

    /**
     * Matches creation exactly, then takes the first diagnostic of the wanted type and loads its
     * whole chart. Returns null when none fits.
     */
    suspend fun findChart(personId: String, type: Int, creation: Long): ChartData? =
        database.diagnosticDao.findByPersonAndCreation(personId, creation)
            .firstOrNull { it.type == type }?.let { loadChart(it.id) }

    /** Marks the diagnostic deleted, so the removal is synchronized. */
    suspend fun removeDiagnostic(diagnostic: DiagnosticEntity, withWarning: Boolean, cred: TransferCredentials) {
        // Flagged deleted and updated in place rather than removed, so the deletion can be
        // uploaded.
        val removed = diagnostic.copy(deleted = true, modified = currentTimeMs, needSync = true)
        database.diagnosticDao.update(removed)
        if (withWarning) autoUpload(Unit) { uploadDiagnostic(removed, cred) }
    }

    /** Uploads the diagnostic's chart; a failure throws and leaves it flagged. */
    suspend fun uploadDiagnostic(diagnostic: DiagnosticEntity, cred: TransferCredentials) {
        // For the test account nothing is sent and the flag stays set.
        if (cred.accountid == TEST_ACCOUNT_ID)
            return
        // Only diagnostic.id is used: the chart is read back from the database, so the diagnostic
        // must already be stored.
        val result = ApiService.instance.uploadChart(loadChart(diagnostic.id), cred)
        if (!result.success)
            throw Exception(result.error ?: "upload failed")
        // needSync is cleared only after the server accepted the chart.
        database.diagnosticDao.resetForSync(diagnostic.id)
    }

    /**
     * Diagnostics of the given type to add as load curves: the person's own for an empty text,
     * otherwise those of the persons whose names match the text.
     */
    suspend fun findAddCurve(accountId: String, type: Int, text: String, person: PersonEntity): List<AddCurveItem> =
        if (text.isEmpty())
            /**
             * An empty text gives the person's own diagnostics of this type, each paired with that
             * person. Otherwise every matching person's list is flattened; for example, two
             * persons with 3 and 1 diagnostics give 4 items.
             */
            database.diagnosticDao.findDiagnosticsForPerson(person.id, type).map { AddCurveItem(person, it) }
        else
            database.diagnosticDao.findPersonDiagnostics(accountId, type, "%$text%")
                .flatMap { (p, diagnostics) -> diagnostics.map { AddCurveItem(p, it) } }

    // endregion

    // region thresholds (they travel inside their diagnostic's chart)

    private suspend fun uploadThresholds(diagnosticId: String, withWarning: Boolean, cred: TransferCredentials) {
        // Nothing is uploaded without withWarning or without a diagnostic id. A threshold travels
        // only inside its whole chart, which is requested through a bare DiagnosticEntity because
        // uploadDiagnostic reads only the id.
        if (withWarning && diagnosticId.isNotEmpty())
            autoUpload(Unit) { uploadDiagnostic(DiagnosticEntity(id = diagnosticId), cred) }
    }

    suspend fun saveThreshold(threshold: ThresholdEntity, withWarning: Boolean, cred: TransferCredentials): ThresholdEntity {
        // Saved before the upload, so the reloaded chart contains it.
        val saved = database.diagnosticDao.saveThresholdAndSetModified(threshold)
        uploadThresholds(threshold.diagnosticid, withWarning, cred)
        return saved
    }

    /** The list replaces the thresholds stored for the diagnostic. */
    suspend fun saveThresholds(diagnosticId: String, thresholds: List<ThresholdEntity>, withWarning: Boolean, cred: TransferCredentials): List<ThresholdEntity> {
        // Deleting first makes the list a full replacement; an empty list leaves the diagnostic
        // without thresholds.
        database.diagnosticDao.deleteDiagramThresholds(diagnosticId)
        val saved = database.diagnosticDao.saveThresholdsAndSetModified(diagnosticId, thresholds)
        uploadThresholds(diagnosticId, withWarning, cred)
        return saved
    }

    suspend fun removeThreshold(threshold: ThresholdEntity, withWarning: Boolean, cred: TransferCredentials) {
        // The upload follows the delete, so it sends the chart without this threshold.
        database.diagnosticDao.deleteThresholdAndSetModified(threshold)
        uploadThresholds(threshold.diagnosticid, withWarning, cred)
    }

    // endregion

    // region sensors

    suspend fun getStoredSensors(): List<SensorEntity> = database.sensorDao.getAll()

    /** Stores the sensor and returns it with its id. */
    suspend fun saveSensor(sensor: SensorEntity): SensorEntity = sensor.copy(id = storeSensor(sensor))

    /** Stores the sensor and returns its id. */
    suspend fun storeSensor(sensor: SensorEntity): Long = database.sensorDao.insert(sensor)

    /**
     * Removes the row for good; sensors carry no sync flag.
     */
    suspend fun removeSensor(sensor: SensorEntity) = database.sensorDao.delete(sensor)

    // endregion

    // region templates

    suspend fun getTemplates(accountId: String): List<TemplateEntity> = database.templateDao.getForAccount(accountId)

    /**
     * Only non-deleted templates count, and the first one is taken when several share a name and
     * type.
     */
    suspend fun getTemplate(accountId: String, name: String, type: Int): TemplateEntity? =
        database.templateDao.get(accountId, name, type)

    // endregion
}
