package com.nordalio.model

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordalio.Repository
import com.nordalio.data.LoginStatus
import com.nordalio.data.Message
import com.nordalio.database.DiagnosticEntity
import com.nordalio.database.TEST_ACCOUNT_ID
import com.nordalio.internet.InternetHandler
import com.nordalio.ui.DiagramSettings
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.resources.imageResource
import org.jetbrains.compose.resources.stringResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.load_collapse_shortcut
import nordalio.composeapp.generated.resources.logo
import nordalio.composeapp.generated.resources.no_internet_access
import nordalio.composeapp.generated.resources.synchronization_done
import nordalio.composeapp.generated.resources.synchronization_running
import nordalio.composeapp.generated.resources.uploading_data

class DiagnosticModel(
    private val internetHandler: InternetHandler,
    private val repository: Repository
): ViewModel(), Logger {
    var formatter = Formatter()
        private set

    var domain = DomainModel()
        private set

    private val _state = mutableStateOf(DiagnosticStatus())

    @Composable
    fun getZoneTypeShortcutText(type: Int) = stringResource(getZoneTypeShortcutStringResource(type))

    @Composable
    fun getDiagramSettings(forPrint: Boolean = true): DiagramSettings {
        val chartData = _state.value.chart
        val unitL = getSensorUnitLongText(chartData.unitL)
        val unitR = getSensorUnitLongText(chartData.unitR)
        val unitTime = formatter.getDurationUnitText(chartData.durationUnit)
        // Without a load curve, type 0 is used to pick the load unit text.
        val loadType = chartData.load?.curve?.type ?: 0
        val loadUnit = getSensorUnitText(loadType)
        val loadCollapseShortcut = stringResource(Res.string.load_collapse_shortcut)
        val thresholdNames = mutableMapOf<Int, String>()
        // Names are keyed by type, so a repeated type keeps one entry.
        for (t in chartData.thresholds)
            thresholdNames[t.type] = getThresholdTypeShortcutText(t.type)
        val zoneNames = mutableMapOf<Int, String>()
        for (z in domain.zoneTypes)
            zoneNames[z.value] = getZoneTypeShortcutText(z.value)
        val logo = imageResource(Res.drawable.logo)
        return DiagramSettings(
            color = if (forPrint) null else MaterialTheme.colors.background,
            unitTextL = unitL,
            unitTextR = unitR,
            unitTime = unitTime,
            loadCollapseShortcut = loadCollapseShortcut,
            loadUnitText = loadUnit,
            thresholdNames = thresholdNames,
            zoneNames = zoneNames,
            logo = logo)
    }

    fun isTestAccount() = _state.value.login.accountid == TEST_ACCOUNT_ID

    fun isExpiredAccount(): Boolean
    {
        // The test account never expires, whatever its stored validity date.
        if (isTestAccount())
            return false
        else
            return isExpiredAccount(_state.value.account.valid)
    }

    fun isExpiredLogin(): Boolean {
        return if (isTestAccount())
            false
        else
            repository.isExpiredLogin(_state.value.login)
    }

    /**
     * A missing date counts as expired, and so does any date before the current date. A date equal
     * to today is still valid.
     */
    fun isExpiredAccount(date: LocalDate?): Boolean {
        if (date == null)
            return true
        if (date < repository.getCurrentDate())
            return true
        return false
    }

    fun isSynchronizing() = _state.value.synchronizing

    fun isLoginSuccess() = _state.value.login.checkStatus == LoginStatus.Success.value

    fun startSynchronize() {
        // The test account never synchronizes, and a second start while one is running is ignored.
        // Without internet access it returns silently, with no message.
        if (isTestAccount()) return
        if (_state.value.synchronizing) return
        if (!internetHandler.hasInternetAccess()) return
        viewModelScope.launch {
            _state.value = _state.value.copy(
                status = Res.string.synchronization_running,
                synchronizing = true
            )
            try {
                var changes = repository.synchronize(getTransferCredentials())
                // synchronize returns true while changes remain, so passes repeat until one
                // reports none; credentials are fetched again for every pass.
                while (changes)
                {
                    changes = repository.synchronize(getTransferCredentials())
                }
                val login = _state.value.login
                // Account and templates are reloaded after the last pass so state matches the
                // synchronized data.
                val account = repository.getAccount(login)
                val templates = repository.getTemplates(login.accountid)

                _state.value = _state.value.copy(
                    status = null,
                    synchronizing = false,
                    account = account,
                    templates = templates
                )
            } catch (exc: Exception) {
                _state.value = _state.value.copy(
                    status = null,
                    synchronizing = false
                )
                errorHandler(exc)
            }
            _state.value = _state.value.copy(
                status = null,
                synchronizing = false,
                message = Message(Res.string.synchronization_done)
            )
        }
    }

    fun uploadDiagnostic(diagnostic: DiagnosticEntity)
    {
        if (isTestAccount()) return
        // Uploads are skipped while a synchronization runs, so the two never overlap from this
        // model.
        if (_state.value.synchronizing) return
        // Unlike synchronization, a missing connection is reported to the user here.
        if (!hasInternetAccess())
        {
            _state.value = _state.value.copy(
                message = Message(Res.string.no_internet_access)
            )
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(
                status = Res.string.uploading_data
            )
            try {
                repository.uploadDiagnostic(diagnostic, getTransferCredentials())
                // Persons are read after the upload finishes, so any change made meanwhile is
                // kept.
                val persons = _state.value.persons
                var current = persons.current
                // Diagnostics are reloaded only when a person is selected. They are reloaded for
                // the uploaded diagnostic's person, not necessarily the selected one.
                if (current != null) {
                    val diagnostics = repository.getDiagnosticsForPerson(diagnostic.personid)
                    current = current.copy(diagnostics = diagnostics)
                }
                _state.value = _state.value.copy(
                    status = null,
                    persons = persons.copy(current = current)
                )
            }
            catch (exc: Exception)
            {
                _state.value = _state.value.copy(
                    status = null
                )
                errorHandler(exc)
            }
        }
    }

}
