package com.nordalio.model

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordalio.PermissionType
import com.nordalio.PermissionsManager
import com.nordalio.Repository
import com.nordalio.ble.BleHandler
import com.nordalio.data.Message
import com.nordalio.data.PersonEditData
import com.nordalio.data.PersonWithDiagnostics
import com.nordalio.database.PersonEntity
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.ble_scan
import nordalio.composeapp.generated.resources.err_invalid_dob
import nordalio.composeapp.generated.resources.err_missing_firstname
import nordalio.composeapp.generated.resources.err_missing_surname
import nordalio.composeapp.generated.resources.person_was_saved

class DiagnosticModel(
    private val bleHandler: BleHandler,
    private val repository: Repository,
    state: DiagnosticStatus,
    private var formatter: Formatter
) : ViewModel(), Logger
{
    private val _state = mutableStateOf(state)

    /** Parses a date from a string. May throw exception.  */
    fun parseDate(text: String): LocalDate {
        return LocaleHelper.parseDate(text)
    }

    fun savePerson() {
        val personEdit = _state.value.personEdit
        var person = personEdit.person
        // Validation.
        val firstname = person.firstname.trim()
        // Checks run in order (first name, surname, birth date), and only the first failure is
        // reported.
        if (firstname.isEmpty()) {
            _state.value = _state.value.copy(message = Message(Res.string.err_missing_firstname, true))
            return
        }
        val surname = person.surname.trim()
        if (surname.isEmpty()) {
            _state.value = _state.value.copy(message = Message(Res.string.err_missing_surname, true))
            return
        }
        var dob: LocalDate? = null
        // A blank birth date is allowed and leaves dob null. Only non-empty text is parsed.
        personEdit.birthDate.trim().let { date ->
            if (date.isNotEmpty()) {
                try {
                    dob = parseDate(date)
                } catch (_: Exception) {
                    _state.value = _state.value.copy(message = Message(Res.string.err_invalid_dob, true))
                    return
                }
            }
        }

        val height = formatter.parsePersonHeight(personEdit.height)
        val weight = formatter.parsePersonWeight(personEdit.weight)

        // Prepare values.
        person = person.copy(
            accountId = getAccountId(),
            firstname = firstname,
            surname = surname,
            dob = dob,
            height = height,
            weight = weight
        )

        viewModelScope.launch {
            try {
                // The person list is read before the suspending save. State changes made during
                // the save are replaced by copies built from this snapshot.
                val state_bak = _state.value
                val personsBak = state_bak.persons
                // Save the person, uploading it if auto upload is on.
                person = repository.savePerson(person, shouldAutoUpload(), getTransferCredentials())

                val personDiagnostics = repository.getDiagnosticsForPerson(person.id)
                // Attach the stored diagnostics to the saved person.
                val personWithDiagnosticsBak = PersonWithDiagnostics(person = person, diagnostics = personDiagnostics )
                // After saving, the list holds only the saved person, and the search text becomes
                // that person's surname. A later removal reloads by that surname.
                _state.value = _state.value.copy(
                    personEdit = PersonEditData(person = person.copy(), birthDate = formatter.formatDate(person.dob)),
                    persons = personsBak.copy(items = listOf(person), text = person.surname, current = personWithDiagnosticsBak),
                    message = Message(Res.string.person_was_saved, false)
                )
                // Navigation comes after the state update, so the detail screen sees the new
                // current person.
                getNavController().navigate("PersonDetail")
            } catch (e: Exception) {
                errorHandler(e)
            }
        }
    }

    fun askRemovePerson() {
        val personsBak = _state.value.persons
        // Select current person.
        val person = personsBak.current?.person ?: return
        _state.value = _state.value.copy(
            importProgressMessage = null,
            message = null,
            isMenuExpanded = false,
            persons = personsBak.copy(selectedPerson = person)
        )
    }

    fun cancelRemovePerson() {
        val personsBak = _state.value.persons
        _state.value = _state.value.copy(
            importProgressMessage = null,
            message = null,
            persons = personsBak.copy(selectedPerson = null)
        )
    }

    /** Removes a person and refreshes the person list.  */
    fun removePerson(person: PersonEntity) {
        // Taken before launching, so the final state is built from the list as it was when removal
        // started.
        val personsBak = _state.value.persons
        val account = _state.value.account
        viewModelScope.launch {
            try {
                repository.removePerson(person, shouldAutoUpload(), getTransferCredentials())

                // Reload persons for the current search text, if there is one.
                val persons = if (personsBak.text.isNotEmpty())
                    repository.getPersons(getAccountId(), personsBak.text) else personsBak.items

                _state.value = _state.value.copy(
                    importProgressMessage = null,
                    message = null,
                    persons = personsBak.copy(items = persons, selectedPerson = null)
                )
                // Pops everything down to and including the existing Persons entry before pushing
                // it again, so Back cannot return to the removed person's detail.
                getNavController().navigate("Persons") { popUpTo("Persons") { inclusive = true } }
            } catch (e: Exception) {
                // Clears the selection even on failure, so the removal confirmation does not stay
                // open.
                _state.value = _state.value.copy(
                    importProgressMessage = null,
                    message = null,
                    persons = personsBak.copy(selectedPerson = null)
                )
                errorHandler(e)
            }
        }
    }

    /** Returns true if BLE operations are implemented.  */
    fun isBleImplemented(): Boolean {
        return bleHandler.isBleImplemented()
    }

    /** Returns whether device has a Bluetooth feature.  */
    fun hasBleFeature(): Boolean {
        return bleHandler.hasBleFeature()
    }

    /** Returns whether Bluetooth adapter is enabled.  */
    fun isBleEnabled(): Boolean {
        return bleHandler.isBleEnabled()
    }

    /** Starts Bluetooth devices scanning. If permission wasn't granted yet, launches permission request.  */
    fun startSearchDevices(blePermissionManager: PermissionsManager?) {
        // Without a Bluetooth feature, nothing happens and no message is shown.
        if (bleHandler.hasBleFeature()) {
            // Bluetooth adapter is present.
            if (blePermissionManager != null && !blePermissionManager.isPermissionGranted()) {
                // Bluetooth permission is not granted yet.
                blePermissionManager.askPermission()
            } else {
                // Bluetooth permission is granted. Start scanning.
                _state.value = _state.value.copy(
                    importProgressMessage = Res.string.ble_scan,
                    isImportProgressVisible = true
                )
                viewModelScope.launch {
                    try {
                        getBleHandler().scan()
                        // The progress indicator is hidden whether the scan succeeds or fails.
                        _state.value = _state.value.copy(importProgressMessage = null, isImportProgressVisible = false)
                    } catch (e: Exception) {
                        _state.value = _state.value.copy(importProgressMessage = null, isImportProgressVisible = false)
                        errorHandler(e)
                    }
                }
            }
        }
    }

    /** Starts searching for devices if the BLE permission was granted.  */
    fun permissionBleCallback(
        type: PermissionType, granted: Boolean
    ) {
        if (granted) {
            // Passes null so the permission check is skipped, because this callback only runs the
            // search once permission is reported granted. The permission type is not consulted.
            startSearchDevices(null)
        }
    }
}
