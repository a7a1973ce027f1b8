package com.nordalio.model

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.UriHandler
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordalio.Repository
import com.nordalio.data.Message
import com.nordalio.data.PersonListData
import com.nordalio.data.PersonWithDiagnostics
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.dialogs.FileKitMode
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openFilePicker
import kotlinx.coroutines.launch
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.diagnostic_already_exists
import nordalio.composeapp.generated.resources.diagnostic_was_saved
import nordalio.composeapp.generated.resources.loading_data
import nordalio.composeapp.generated.resources.no_person_data_found
import nordalio.composeapp.generated.resources.person_and_diagnostic_saved
import nordalio.composeapp.generated.resources.person_was_saved

/**
 * Holds the Compose state for diagnostics and imports CSV files into the repository.
 */
class DiagnosticModel(val repository: Repository) : ViewModel(), Logger {
    // app state, contains all used data for compose
    private val _state = mutableStateOf(value = DiagnosticStatus())

        fun showUrl(url :String,uriHandler:UriHandler){
        uriHandler.openUri(url)
    }

    // Import CSV, data we get as PersonListData or ChartData
    fun importCsv() {
        // Runs in viewModelScope, so the import is cancelled when this ViewModel is cleared.
        viewModelScope.launch {
            // The menu is closed before the picker dialog opens.
            expandMenu(expand = false)
            // These flags record what this import newly created; they only choose which message is
            // shown.
            var mSaved = false
            var dSaved = false
            try {
                // pick file or files
                FileKit.openFilePicker(
                    type = FileKitType.File("csv"),
                    mode = FileKitMode.Multiple(),
                )?.takeIf { it.isNotEmpty() }?.let { list ->
                    // file(s) picked, so go on
                    _state.value = _state.value.copy(progress = Res.string.loading_data)
                    // Credentials are read once, so the person lookup and both saves in this
                    // import use the same account.
                    val cred = transferCredentials
                    val import = ImportDiagnosticScv()
                    val sensorList = import.importDiagnostic(fileList = list) // get array of sensors
                    // create and save the person if needed
                    import.getPerson(values = sensorList)?.also { p ->
                        var person = repository.findPerson(person = p, credentials = cred)
                        // The person is saved only when no stored match exists, and takes the
                        // account id from the current credentials before saving.
                        if (person == null) {
                            person = p.copy(accountid = cred.accountid)
                            person = repository.savePerson(
                                person = person,
                                withWarning = shouldAutoUpload(),
                                cred = cred
                            )
                            mSaved = true
                        }
                        // create and save chart with person
                        import.getChart(list = sensorList, personId = person.id)
                            ?.let { ch ->
                                // get chart from db or save
                                var diagnostic = repository.findChart(
                                    personId = person.id,
                                    type = ch.diagnostic.type,
                                    creation = ch.diagnostic.creation
                                )
                                // Charts are matched on person id, type and creation time, so
                                // importing the same file again reuses the stored diagnostic
                                // instead of saving a duplicate.
                                if (diagnostic == null) {
                                    diagnostic = repository.saveDiagnostic(
                                        chartData = ch,
                                        withWarning = shouldAutoUpload(),
                                        cred = cred
                                    )
                                    dSaved = true
                                }
                                // prepare chart for show
                                val chart = prepareLoadsAndTransient(
                                    chart = diagnostic,
                                    person = person
                                )
                                // message: diagnostic imported or already in db
                                _state.value = _state.value.copy(
                                    progress = null,
                                    msg = when {
                                        // Both-saved is checked first; otherwise the single-flag
                                        // branches would hide it. If neither was saved, the
                                        // message shows the existing diagnostic's creation time.
                                        mSaved && dSaved -> Message(value = Res.string.person_and_diagnostic_saved)
                                        dSaved -> Message(value = Res.string.diagnostic_was_saved)
                                        mSaved -> Message(value = Res.string.person_was_saved)
                                        else -> Message(
                                            Res.string.diagnostic_already_exists,
                                            formatDateTime(diagnostic.diagnostic.creation),
                                            true
                                        )
                                    },
                                    personList = PersonListData(
                                        list = listOf(person),
                                        person = PersonWithDiagnostics(
                                            person = person,
                                            diagnostics = emptyList()
                                        )
                                    ),
                                    chartData = chart
                                )
                                // select Diagram View
                                navController.navigate(route = "Diagram")
                            }
                    } ?: run {
                        // Reached when the picked files yield no person; a cancelled picker or
                        // empty selection skips everything without changing state.
                        _state.value = _state.value.copy(
                            progress = null,
                            msg = Message(Res.string.no_person_data_found)
                        )
                    }
                }
            } catch (e: Exception) {
                // Any failure in picking, parsing or saving is passed to errorHandler instead of
                // ending the coroutine.
                errorHandler(e)
            }
        }
    }
}
